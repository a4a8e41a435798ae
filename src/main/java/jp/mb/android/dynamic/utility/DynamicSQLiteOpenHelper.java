/*
 * Opens the app's SQLite database, whose only table is draw_image, which holds image rows with
 * flags, timestamps, bitmap blobs and a keyword. Any version upgrade drops that table and
 * recreates it empty.
 */
package jp.mb.android.dynamic.utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import jp.mb.android.dynamic.Const;
import jp.mb.android.dynamic.Global;

public class DynamicSQLiteOpenHelper extends SQLiteOpenHelper {
	private static final String TAG = "DynamicSQLiteOpenHelper";

	Context mContext;

	public DynamicSQLiteOpenHelper(Context context) {
		// Name and version come from Const; opening an existing database with a higher
		// DATABASE_VERSION runs onUpgrade.
		super(context, Const.DATABASE_NAME, null, Const.DATABASE_VERSION);
		if (Global.DBG_DB) Log.d(TAG, "DynamicSQLiteOpenHelper() start");
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (Global.DBG_DB) Log.d(TAG, "onCreate() start");
		db.beginTransaction();
		try {
			// Because uri is UNIQUE ON CONFLICT IGNORE, inserting a URI already present silently
			// skips the row rather than failing. The column named f_thumnail must be spelled that
			// way in queries.
			db.execSQL("CREATE TABLE IF NOT EXISTS draw_image ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "uri TEXT UNIQUE ON CONFLICT IGNORE,"
				+ "dl_time INTEGER DEFAULT 0,"
				+ "f_delete INTEGER DEFAULT 0,"
				+ "f_image INTEGER DEFAULT 0,"
				+ "f_deco INTEGER DEFAULT 0,"
				+ "f_thumnail INTEGER DEFAULT 0,"
				+ "f_favorite INTEGER DEFAULT 0,"
				+ "image BLOB DEFAULT NULL,"
				+ "deco BLOB DEFAULT NULL,"
				+ "thumbnail BLOB DEFAULT NULL,"
				+ "keyword TEXT DEFAULT NULL"
				+ ");");
			db.setTransactionSuccessful();
			}
			finally {
			db.endTransaction();
		}
	}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (Global.DBG_DB) Log.d(TAG, "onUpgrade(" + oldVersion + " to " + newVersion + ") start");
		// Every stored row and blob is discarded on upgrade, then onCreate rebuilds the empty
		// table.
		db.execSQL("DROP TABLE IF EXISTS draw_image;");
		onCreate(db);
	}
 
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (Global.DBG_DB) Log.d(TAG, "onOpen() start");
	}
}

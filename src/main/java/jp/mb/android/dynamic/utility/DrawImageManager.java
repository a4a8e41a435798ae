/*
 * Keeps downloaded web images in the draw_image SQLite table, one row per source URL, and keeps
 * the app's settings in the default SharedPreferences. Each row holds the full image, a thumbnail
 * and an optional decorated copy as blobs, plus 0/1 flags for deleted, image, thumbnail,
 * decoration and favorite. Callers must call open() before any query or write and close()
 * afterwards. Download methods fetch over HTTP and pass the stream to private insert-or-update
 * routines, which use selectUrl to pick a new row, an update or a refusal. saveImageSD writes a
 * row to external storage, and restoreImageSD reads such a set back through importInsertImage.
 */
package jp.mb.android.dynamic.utility;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import jp.mb.android.dynamic.Const;
import jp.mb.android.dynamic.Global;

public class DrawImageManager {
	private static final String TAG = "DynaDrawImageManager";

	/**
	 * Used to build the database helper and the preference handle, and in isNetworkAlive to reach
	 * the connectivity service.
	 */
	private final Context context;

	private DynamicSQLiteOpenHelper dbHelper;
	/**
	 * Writable handle used by every delete, update and insert; it stays null until open()
	 * succeeds, so write methods reached before open() fail on the null handle.
	 */
	private SQLiteDatabase db = null;
	/**
	 * Readable handle used by every select; like db, only open() sets it.
	 */
	private SQLiteDatabase dbr = null;

	/**
	 * Default preferences for the context; every setter below commits its single key at once.
	 */
	private SharedPreferences sharedPreferences;

	/**
	 * Creates the helper and the preference handle but opens no database, so open() must follow
	 * before any table method is called.
	 */
	public DrawImageManager(Context context) {
		if (Global.DBG_DB)
			Log.d(TAG, "DrawImageManager() start");
		this.context = context;
		this.dbHelper = new DynamicSQLiteOpenHelper(this.context);
		this.sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this.context);

	}

	// ---開く---
	public boolean open() {
		if (Global.DBG_DB)
			Log.d(TAG, "open() start");

		// Takes the writable handle first, then the readable one from the same helper; any
		// exception logs and reports false, so callers can skip database work when open() fails.
		try {
			db = dbHelper.getWritableDatabase();
			dbr = dbHelper.getReadableDatabase();
		} catch (SQLException e) {
			Log.e(TAG, "error open(SQLException)");
			// 例外発生時にエラーログ出力
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			Log.e(TAG, "error open(Exception)");
			// 例外発生時にエラーログ出力
			e.printStackTrace();
			return false;
		}
		// Covers a helper that returns null instead of throwing; both handles are required because
		// reads and writes go through different fields.
		if (db == null || dbr == null) {
			if(Global.DBG)
				Log.d(TAG, "error open(null)");
			return false;
		}
		return true;
	}

	// ---閉じる---
	public void close() {
		if (Global.DBG_DB)
			Log.d(TAG, "close() start");
		// Closes the helper's database while db and dbr keep their references, so open() must be
		// called again before this manager is reused.
		dbHelper.close();
	}

	public void beginTransaction() {
		if (Global.DBG_DB)
			Log.d(TAG, "beginTransaction(none) start");
	}

	public void endTransaction() {
		if (Global.DBG_DB)
			Log.d(TAG, "endTransaction(none) start");
	}

	public synchronized boolean deleteAllImage() {
		if (Global.DBG_DB)
			Log.d(TAG, "deleteAllImage() start");
		// A null where clause deletes every row, favorites and soft-deleted rows included; the
		// result is true only if at least one row went, so an already empty table reports false.
		int ret = db.delete(Const.DRAW_IMAGE_TABLE, null, null);
		if (Global.DBG_DB)
			Log.d(TAG, "ret=" + ret);
		if (ret > 0)
			return true;

		return false;
	}

	/**
	 * Soft-deletes a row by setting f_delete to 1 instead of removing it. The row stays, so
	 * selectUrl later classifies its URL as deleted (3) and the download and restore paths refuse
	 * to bring it back. True only when exactly one row matched the id.
	 */
	public synchronized boolean deleteUpdateImage(int dbid) {
		if (Global.DBG_DB)
			Log.d(TAG, "deleteUpdateImage(" + dbid + ") start");
		try {
			// 値をセットする
			ContentValues values = new ContentValues();
			values.put(Const.DB_F_DELETE, "1"); // 削除フラグ

			// 条件を指定する
			String whereClause = "_id = ?";
			String[] whereArgs = { "" + dbid };
			int ret = db.update(Const.DRAW_IMAGE_TABLE, values, whereClause, whereArgs);
			if (ret == 1) {
				if(Global.DBG_DB)
					Log.d(TAG, "deleteUpdateImage() update success " + ret);
				return true;
			} else {
				if(Global.DBG_DB)
					Log.d(TAG, "deleteUpdateImage() update fail " + ret);
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG, "deleteUpdateImage() Exception");
			// 例外発生時にエラーログ出力
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Drops the decorated copy of one row: the null array stores SQL NULL in the deco column and
	 * f_deco goes to 0, so getAutoImage falls back to the original image. True only when exactly
	 * one row was updated.
	 */
	public synchronized boolean deleteUpdateDecoImage(int dbid) {
		if (Global.DBG_DB)
			Log.d(TAG, "deleteUpdateDecoImage(" + dbid + ") start");
		try {
			// 値をセットする
			ContentValues values = new ContentValues();
			byte[] byteIcon = null;
			values.put(Const.DB_DECO, byteIcon);
			values.put(Const.DB_F_DECO, 0);

			// 条件を指定する
			String whereClause = "_id = ?";
			String[] whereArgs = { "" + dbid };
			int ret = db.update(Const.DRAW_IMAGE_TABLE, values, whereClause, whereArgs);
			if (ret == 1) {
				if(Global.DBG_DB)
					Log.d(TAG, "deleteUpdateDecoImage() update success " + ret);
				return true;
			} else {
				if(Global.DBG_DB)
					Log.d(TAG, "deleteUpdateDecoImage() update fail " + ret);
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG, "deleteUpdateDecoImage() Exception");
			// 例外発生時にエラーログ出力
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Removes rows that lack either the full image or the thumbnail, such as a row whose thumbnail
	 * arrived but whose image never did; it returns true whenever the delete runs, even if nothing
	 * matched.
	 */
	public synchronized boolean deleteImageThumbnailNull() {
		if (Global.DBG_DB)
			Log.d(TAG, "deleteImageThumbnailNull() start");
		try {
			// 条件を指定する
			String whereClause = "f_image = 0 or f_thumnail = 0";
			int ret = db.delete(Const.DRAW_IMAGE_TABLE, whereClause, null);
			if (Global.DBG_DB)
				Log.d(TAG, "deleteImageThumbnailNull() delete " + ret);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "deleteImageThumbnailNull() Exception");
			// 例外発生時にエラーログ出力
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns every row and column, blobs included; the caller owns the cursor and must close it.
	 */
	public Cursor getAllImage() {
		if (Global.DBG_DB)
			Log.d(TAG, "getAllImage() start");
		return dbr.query(Const.DRAW_IMAGE_TABLE, null, null, null, null,
				null, null);
	}

	public void showAllImage() {
		if (Global.DBG_DB)
			Log.d(TAG, "showAllImage() start");

		// The cursor indices in the log line follow the order of this array (0 is _id, 1 is uri, 2
		// is dl_time and so on), so reordering it means changing every getInt/getString position
		// below.
		String[] columns = new String[] { Const.DB_ID, Const.DB_URI, Const.DB_TIME,
				Const.DB_F_DELETE, Const.DB_F_IMAGE, Const.DB_F_DECO, Const.DB_F_THUMBNAIL, Const.DB_F_FAVORITE,
				Const.DB_KEYWORD };
		Cursor cursor = dbr.query(Const.DRAW_IMAGE_TABLE, columns, null, null, null,
				null, null);
		if (cursor == null) {
			Log.e(TAG, "showAllImage() error:db.query(TABLE=draw_image) is null");
		} else {
			if (Global.DBG_DB)
				Log.d(TAG, "showAllImage cursor.getCount(1)="
						+ cursor.getCount());
			// moveToFirst followed by moveToNext until it returns false visits each row once; the
			// count check keeps an empty result from entering the loop.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (true) {
					if (Global.DBG_DB)
						Log.d(TAG,
								"_id:"
										+ cursor.getInt(0)
										+ ", dl_time:"
										+ cursor.getInt(2)
										+ ", f_delete:"
										+ cursor.getInt(3)
										+ ", f_image:"
										+ cursor.getInt(4)
										+ ", f_deco:"
										+ cursor.getInt(5)
										+ ", f_thumnail:"
										+ cursor.getInt(6)
										+ ", f_favorite:"
										+ cursor.getInt(7)
										+ ", uri:"
										+ cursor.getString(1)
										+ ", keyword:"
										+ cursor.getString(8));
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
			cursor.close();
		}
	}

	/**
	 * Deletes the rows whose dl_time equals the smallest dl_time among rows that are neither
	 * favorites nor soft-deleted, so the oldest ordinary download goes first.
	 */
	public synchronized int deleteOldest() {
		if (Global.DBG_DB)
			Log.d(TAG, "deleteOldest() start");
		String sqlstr = "delete from draw_image where dl_time=(select min(dl_time) from draw_image"
				+ " where f_favorite=0 and f_delete=0)";

		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(23)=" + sqlstr);
		// The delete goes through rawQuery, and its statement runs only when the cursor is first
		// stepped; getCount does that stepping, so it has to come before close. The value returned
		// is the row count of this cursor.
		Cursor cursor = db.rawQuery(sqlstr, null);

		if (cursor == null) {
			Log.e(TAG, "deleteOldest() error:db.query(TABLE=draw_image) is null");
			return 0;
		} else {
			if (Global.DBG_DB)
				Log.d(TAG, "deleteOldest cursor.getCount(23)="
						+ cursor.getCount());
			int ret = cursor.getCount();
			cursor.close();
			return ret;
		}
	}

	/**
	 * Counts complete, undeleted rows for one keyword by selecting their ids and taking the
	 * cursor's row count.
	 */
	public int getCountbyKeywordwoDele(String keyword) {
		if (Global.DBG_DB)
			Log.d(TAG, "getCountbyKeywordwoDele() start");
		String sqlstr = "select _id from draw_image where f_delete = 0 and f_image = 1"
				+ " and f_thumnail = 1 and keyword = ?";
		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(22)=" + sqlstr);
		// String.valueOf turns a null keyword into the text "null", so a null argument matches
		// only rows stored with that literal keyword.
		Cursor cursor = dbr.rawQuery(sqlstr,
				new String[] { String.valueOf(keyword) });
		if (cursor == null) {
			Log.e(TAG, "getCountbyKeywordwoDele() error:db.query(TABLE=draw_image) is null");
			return 0;
		} else {
			if (Global.DBG_DB)
				Log.d(TAG, "getCountbyKeywordwoDele cursor.getCount(21)="
						+ cursor.getCount());
			int ret = cursor.getCount();
			cursor.close();
			return ret;
		}
	}

	/**
	 * Unlike getCountbyKeywordwoDele, counts every row with the keyword, including soft-deleted
	 * rows and rows missing their image or thumbnail.
	 */
	public int getCountbyKeyword(String keyword) {
		if (Global.DBG_DB)
			Log.d(TAG, "getCountbyKeyword() start");
		String sqlstr = "select _id from draw_image where keyword = ?";
		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(21)=" + sqlstr);
		Cursor cursor = dbr.rawQuery(sqlstr,
				new String[] { String.valueOf(keyword) });
		if (cursor == null) {
			Log.e(TAG, "getCountbyKeyword() error:db.query(TABLE=draw_image) is null");
			return 0;
		} else {
			if (Global.DBG_DB)
				Log.d(TAG, "getCountbyKeyword cursor.getCount(22)="
						+ cursor.getCount());
			int ret = cursor.getCount();
			cursor.close();
			return ret;
		}
	}

	/**
	 * Builds display labels from complete, undeleted rows grouped by keyword; for example, 12 such
	 * rows under rose give "rose (12)". A null cursor or an empty table yields an empty list,
	 * never null.
	 */
	public ArrayList<String> getdbKeywords() {
		if (Global.DBG_DB)
			Log.d(TAG, "getdbKeywords() start");
		ArrayList<String> list = new ArrayList<String>();
		String sqlstr = "select keyword, count(_id) from draw_image where f_delete = 0"
				+ " and f_image = 1 and f_thumnail = 1 group by keyword";

		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(18)=" + sqlstr);
		Cursor cursor = dbr.rawQuery(sqlstr, null);

		if (cursor == null) {
			Log.e(TAG, "getdbKeywords() error:db.query(TABLE=draw_image) is null");
		} else {
			if (Global.DBG_DB)
				Log.d(TAG, "getdbKeywords cursor.getCount(18)="
						+ cursor.getCount());
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (true) {
					String k = cursor.getString(0) + " (" + cursor.getInt(1)
							+ ")";
					list.add(k);
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
			cursor.close();
			if (Global.DBG_DB)
				Log.d(TAG, "array.size()=" + list.size());
		}
		return list;
	}

	/**
	 * Returns a live cursor for one keyword, with the thumbnail blob in column 0 and _id in column
	 * 1, newest dl_time first; the caller must close it.
	 */
	public Cursor getThumbnailImageCursor(String keyword) {
		if (Global.DBG_DB)
			Log.d(TAG, "getThumbnailImageCursor(" + keyword + ") start");
		String sqlstr = "select thumbnail, _id from draw_image where f_delete = 0"
				+ " and f_image = 1 and f_thumnail = 1 and keyword = ?"
				+ " order by dl_time desc ";

		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(20)=" + sqlstr);
		return dbr.rawQuery(sqlstr,
				new String[] { String.valueOf(keyword) });
	}

	/**
	 * Counts undeleted rows that have a full image, whether or not a thumbnail exists.
	 */
	public int getImageCount() {
		if (Global.DBG_DB)
			Log.d(TAG, "getImageCount() start");
		String sqlstr = "select _id from draw_image where f_delete = 0 and f_image = 1";

		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(19)=" + sqlstr);
		Cursor cursor = dbr.rawQuery(sqlstr, null);
		if (cursor == null) {
			Log.e(TAG, "getImageCount() error:db.query(TABLE=draw_image) is null");
			return 0;
		} else {
			if (Global.DBG_DB)
				Log.d(TAG, "getImageCount cursor.getCount(19)="
						+ cursor.getCount());
			int ret = cursor.getCount();
			cursor.close();
			return ret;
		}
	}

	/**
	 * Counts undeleted rows that have a full image and also carry a decorated copy.
	 */
	public int getTrimingImageCount() {
		if (Global.DBG_DB)
			Log.d(TAG, "getTrimingImageCount() start");
		String sqlstr = "select _id from draw_image where f_delete = 0 and f_image = 1"
				+ " and f_deco = 1";

		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(2)=" + sqlstr);
		Cursor cursor = dbr.rawQuery(sqlstr, null);
		if (cursor == null) {
			Log.e(TAG, "getTrimingImageCount() error:db.query(TABLE=draw_image) is null");
			return 0;
		} else {
			if (Global.DBG_DB)
				Log.d(TAG, "getTrimingImageCount cursor.getCount(2)="
						+ cursor.getCount());
			int ret = cursor.getCount();
			cursor.close();
			return ret;
		}
	}

	/**
	 * Counts undeleted rows that have a full image and are marked as favorites.
	 */
	public int getFavoriteImageCount() {
		if (Global.DBG_DB)
			Log.d(TAG, "getFavoriteImageCount() start");
		String sqlstr = "select _id from draw_image where f_delete = 0 and f_image = 1"
				+ " and f_favorite = 1";

		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(3)=" + sqlstr);
		Cursor cursor = dbr.rawQuery(sqlstr, null);
		if (cursor == null) {
			Log.e(TAG, "getFavoriteImageCount() error:db.query(TABLE=draw_image) is null");
			return 0;
		} else {
			if (Global.DBG_DB)
				Log.d(TAG, "getFavoriteImageCount cursor.getCount(3)="
						+ cursor.getCount());
			int ret = cursor.getCount();
			cursor.close();
			return ret;
		}
	}

	/**
	 * Lists ids of complete, undeleted rows newest first, with the same filter and ordering as
	 * getThumbnailImageCursor(); a null cursor leaves the list empty.
	 */
	public ArrayList<Integer> getImageIds() {
		if (Global.DBG_DB)
			Log.d(TAG, "getImageIds() start");
		ArrayList<Integer> list = new ArrayList<Integer>();
		String sqlstr = "select _id from draw_image where f_delete = 0 and f_image = 1"
				+ " and f_thumnail = 1 order by dl_time desc ";

		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(4)=" + sqlstr);
		Cursor cursor = dbr.rawQuery(sqlstr, null);
		if (cursor == null) {
			Log.e(TAG, "getImageIds() error:db.query(TABLE=draw_image) is null");
		} else {
			if (Global.DBG_DB)
				Log.d(TAG, "getImageIds cursor.getCount(4)="
						+ cursor.getCount());
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (true) {
					list.add(cursor.getInt(0));
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
			cursor.close();
			if (Global.DBG_DB)
				Log.d(TAG, "array.size()=" + list.size());
		}
		return list;
	}

	/**
	 * Returns the decorated copy when the row's f_deco is 1, otherwise the original. getDeco needs
	 * f_image 1 and f_delete 0, so a soft-deleted id goes to getImage, which finds nothing and
	 * returns null.
	 */
	public InputStream getAutoImage(int id) {
		if (Global.DBG_DB)
			Log.d(TAG, "getAutoImage(" + id + ") start");
		if (getDeco(id)) {
			return getDecoImage(id);
		} else {
			return getImage(id);
		}

	}

	/**
	 * The int id is concatenated into the SQL. A soft-deleted row, a row without the full image,
	 * or a null cursor all give null.
	 */
	public String getUrl(int id) {
		if (Global.DBG_DB)
			Log.d(TAG, "getUrl(" + id + ") start");
		String sqlstr = "select uri from draw_image where _id = " + id
				+ " and f_image = 1 and f_delete = 0";
		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(6)=" + sqlstr);
		Cursor cursor = dbr.rawQuery(sqlstr, null);
		if (cursor == null) {
			Log.e(TAG, "getKeyword() error:db.query(TABLE=draw_image) is null");
		} else {
			if (Global.DBG_DB)
				Log.d(TAG, "getKeyword cursor.getCount(6)=" + cursor.getCount());
			String strUrl = null;
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				strUrl = cursor.getString(0);
				if (Global.DBG_DB)
					Log.d(TAG, "url=" + strUrl);
			}
			cursor.close();
			return strUrl;
		}
		return null;
	}

	/**
	 * Writes f_favorite as "1" or "0"; rows marked 1 are left out of deleteOldest's minimum
	 * search. True only when exactly one row matched the id.
	 */
	public synchronized boolean setFavorite(int db_id, boolean favorite) {
		if (Global.DBG_DB)
			Log.d(TAG, "setFavorite(" + db_id + "," + favorite + ") start");
		try {
			// 値をセットする
			ContentValues values = new ContentValues();
			if (favorite) {
				values.put(Const.DB_F_FAVORITE, "1");
			} else {
				values.put(Const.DB_F_FAVORITE, "0");
			}

			// 条件を指定する
			String whereClause = "_id = ?";
			String[] whereArgs = { "" + db_id };
			int ret = db.update(Const.DRAW_IMAGE_TABLE, values, whereClause, whereArgs);
			if (ret == 1) {
				if(Global.DBG_DB)
					Log.d(TAG, "setFavorite(" + db_id + "," + favorite + ")"
							+ " update success " + ret);
				return true;
			} else {
				if(Global.DBG_DB)
					Log.d(TAG, "setFavorite(" + db_id + "," + favorite + ")"
							+ " update fail " + ret);
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG, "setFavorite() Exception");
			// 例外発生時にエラーログ出力
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads f_favorite of a live row that has a full image; a missing, deleted or incomplete row
	 * reads as 0 and returns false.
	 */
	public boolean getFavorite(int id) {
		if (Global.DBG_DB)
			Log.d(TAG, "getFavorite(" + id + ") start");
		String sqlstr = "select f_favorite from draw_image where _id = " + id
				+ " and f_image = 1 and f_delete = 0";
		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(26)=" + sqlstr);
		Cursor cursor = dbr.rawQuery(sqlstr, null);
		if (cursor == null) {
			Log.e(TAG, "getFavorite() error:db.query(TABLE=draw_image) is null");
		} else {
			if (Global.DBG_DB)
				Log.d(TAG, "getKeyword cursor.getCount(26)=" + cursor.getCount());
			int favorite = 0;
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				favorite = cursor.getInt(0);
				if (Global.DBG_DB)
					Log.d(TAG, "favorite=" + favorite);
			}
			cursor.close();
			if (favorite == 1)
				return true;
			else
				return false;
		}
		return false;
	}

	/**
	 * Reads f_deco with the same live-row filter as getFavorite; it returns true only for the
	 * value 1, and a missing row gives false.
	 */
	public boolean getDeco(int id) {
		if (Global.DBG_DB)
			Log.d(TAG, "getDeco(" + id + ") start");
		String sqlstr = "select f_deco from draw_image where _id = " + id
				+ " and f_image = 1 and f_delete = 0";
		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(27)=" + sqlstr);
		Cursor cursor = dbr.rawQuery(sqlstr, null);
		if (cursor == null) {
			Log.e(TAG, "getDeco() error:db.query(TABLE=draw_image) is null");
		} else {
			if (Global.DBG_DB)
				Log.d(TAG, "getDeco cursor.getCount(27)=" + cursor.getCount());
			int deco = 0;
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				deco = cursor.getInt(0);
				if (Global.DBG_DB)
					Log.d(TAG, "getDeco=" + deco);
			}
			cursor.close();
			if (deco == 1)
				return true;
			else
				return false;
		}
		return false;
	}

	/**
	 * Returns the stored keyword of a live row that has a full image, or null when no such row
	 * exists or the cursor is null.
	 */
	public String getKeyword(int id) {
		if (Global.DBG_DB)
			Log.d(TAG, "getKeyword(" + id + ") start");
		String sqlstr = "select keyword from draw_image where _id = " + id
				+ " and f_image = 1 and f_delete = 0";
		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(24)=" + sqlstr);
		Cursor cursor = dbr.rawQuery(sqlstr, null);
		if (cursor == null) {
			Log.e(TAG, "getKeyword() error:db.query(TABLE=draw_image) is null");
		} else {
			if (Global.DBG_DB)
				Log.d(TAG, "getKeyword cursor.getCount(24)=" + cursor.getCount());
			String keyword = null;
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				keyword = cursor.getString(0);
				if (Global.DBG_DB)
					Log.d(TAG, "keyword=" + keyword);
			}
			cursor.close();
			return keyword;
		}
		return null;
	}

	/**
	 * Wraps the image blob in an in-memory stream. Closing the cursor first is fine because
	 * getBlob hands back its own byte array. Null when no live row with f_image 1 exists.
	 */
	public InputStream getImage(int id) {
		if (Global.DBG_DB)
			Log.d(TAG, "getImage(" + id + ") start");
		String sqlstr = "select image from draw_image where _id = " + id
				+ " and f_image = 1 and f_delete = 0";
		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(25)=" + sqlstr);
		Cursor cursor = dbr.rawQuery(sqlstr, null);
		if (cursor == null) {
			Log.e(TAG, "selectImage() error:db.query(TABLE=draw_image) is null");
		} else {
			if (Global.DBG_DB)
				Log.d(TAG, "getImage cursor.getCount(25)=" + cursor.getCount());
			ByteArrayInputStream bais = null;
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				bais = new ByteArrayInputStream(cursor.getBlob(0));
			}
			cursor.close();
			return bais;
		}
		return null;
	}

	/**
	 * Checks f_thumnail instead of f_image, so it also finds rows that so far hold only a
	 * thumbnail.
	 */
	public InputStream getThumbnailImage(int id) {
		if (Global.DBG_DB)
			Log.d(TAG, "getThumbnailImage(" + id + ") start");
		String sqlstr = "select thumbnail from draw_image where _id = " + id
				+ " and f_thumnail = 1 and f_delete = 0";
		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(7)=" + sqlstr);
		Cursor cursor = dbr.rawQuery(sqlstr, null);
		if (cursor == null) {
			Log.e(TAG, "selectImage() error:db.query(TABLE=draw_image) is null");
		} else {
			if (Global.DBG_DB)
				Log.d(TAG, "getThumbnailImage cursor.getCount(7)="
						+ cursor.getCount());
			ByteArrayInputStream bais = null;
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				bais = new ByteArrayInputStream(cursor.getBlob(0));
			}
			cursor.close();
			return bais;
		}
		return null;
	}

	/**
	 * Live cursor of thumbnail (column 0) and _id (column 1) over all complete, undeleted rows,
	 * newest first; the caller closes it.
	 */
	public Cursor getThumbnailImageCursor() {
		if (Global.DBG_DB)
			Log.d(TAG, "getThumbnailImage() start");
		String sqlstr = "select thumbnail, _id from draw_image where f_delete = 0"
				+ " and f_image = 1 and f_thumnail = 1 order by dl_time desc ";

		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(8)=" + sqlstr);
		return dbr.rawQuery(sqlstr, null);
	}

	/**
	 * Same columns and order as getThumbnailImageCursor(), limited to favorites; the caller closes
	 * it.
	 */
	public Cursor getThumbnailImageFavoriteCursor() {
		if (Global.DBG_DB)
			Log.d(TAG, "getThumbnailImageFavoriteCursor() start");
		String sqlstr = "select thumbnail, _id from draw_image where f_delete = 0"
				+ " and f_image = 1 and f_thumnail = 1 and f_favorite = 1"
				+ " order by dl_time desc ";

		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(16)=" + sqlstr);
		return dbr.rawQuery(sqlstr, null);
	}

	/**
	 * Returns the thumbnail blobs of decorated rows, not their deco blobs, in the same two-column
	 * layout; the caller closes it.
	 */
	public Cursor getThumbnailImageDecoCursor() {
		if (Global.DBG_DB)
			Log.d(TAG, "getThumbnailImageFavoriteCursor() start");
		String sqlstr = "select thumbnail, _id from draw_image where f_delete = 0"
				+ " and f_image = 1 and f_thumnail = 1 and f_deco = 1"
				+ " order by dl_time desc ";

		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(17)=" + sqlstr);
		return dbr.rawQuery(sqlstr, null);
	}

	/**
	 * Decodes every complete, undeleted thumbnail into a Bitmap at once, newest first, so memory
	 * use grows with the row count. A blob that BitmapFactory cannot decode leaves data.image null
	 * while its id is still listed. Null is returned only for a null cursor.
	 */
	public ArrayList<DrawImageThumbnailDB> getThumbnailImage() {
		if (Global.DBG_DB)
			Log.d(TAG, "getThumbnailImage() start");
		Cursor cursor = getThumbnailImageCursor();
		if (cursor == null) {
			Log.e(TAG, "selectImage() error:db.query(TABLE=draw_image) is null");
		} else {
			ArrayList<DrawImageThumbnailDB> list = new ArrayList<DrawImageThumbnailDB>();
			if (Global.DBG_DB)
				Log.d(TAG, "getThumbnailImage cursor.getCount(8)="
						+ cursor.getCount());
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (true) {
					DrawImageThumbnailDB data = new DrawImageThumbnailDB();
					ByteArrayInputStream bais = new ByteArrayInputStream(
							cursor.getBlob(0));
					data.image = BitmapFactory.decodeStream(bais);
					data.id = cursor.getInt(1);
					list.add(data);
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
			cursor.close();
			if (Global.DBG_DB)
				Log.d(TAG, "list.size()=" + list.size());
			return list;
		}
		return null;
	}

	/**
	 * Requires f_deco 1 and f_delete 0 but not f_image; null when the row has no decorated copy.
	 */
	public InputStream getDecoImage(int id) {
		if (Global.DBG_DB)
			Log.d(TAG, "getDecoImage(" + id + ") start");
		String sqlstr = "select deco from draw_image where _id = " + id
				+ " and f_deco = 1 and f_delete = 0";
		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(9)=" + sqlstr);
		Cursor cursor = dbr.rawQuery(sqlstr, null);
		if (cursor == null) {
			Log.e(TAG, "selectImage() error:db.query(TABLE=draw_image) is null");
		} else {
			if (Global.DBG_DB)
				Log.d(TAG, "getDecoImage cursor.getCount(9)=" + cursor.getCount());
			ByteArrayInputStream bais = null;
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				bais = new ByteArrayInputStream(cursor.getBlob(0));
			}
			cursor.close();
			return bais;
		}
		return null;
	}

	/**
	 * Looks the row up by source URL, bound as a parameter. A null or empty URL logs and returns
	 * null without querying; when several rows share the URL, only the first is read.
	 */
	public InputStream selectDecoImage(String strUrl) {
		if (Global.DBG_DB)
			Log.d(TAG, "selectDecoImage(" + strUrl + ") start");
		if (strUrl != null && strUrl.length() > 0) {
			String sqlstr = "select deco from draw_image where uri = ?"
					+ " and f_deco = 1 and f_delete = 0";
			if (Global.DBG_DB)
				Log.d(TAG, "sqlstr(10)=" + sqlstr);
			Cursor cursor = dbr.rawQuery(sqlstr, new String[] { strUrl });
			if (cursor == null) {
				Log.e(TAG, "selectDecoImage() error:db.query(TABLE=draw_image) is null");
			} else {
				if (Global.DBG_DB)
					Log.d(TAG,
							"selectDecoImage cursor.getCount(10)="
									+ cursor.getCount());
				ByteArrayInputStream bais = null;
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					bais = new ByteArrayInputStream(cursor.getBlob(0));
				}
				cursor.close();
				return bais;
			}
		} else {
			Log.e(TAG, "selectDecoImage() error:strUrl is null");
		}
		return null;
	}

	/**
	 * Same lookup as selectDecoImage, but returns the full image blob of a live row with f_image
	 * 1.
	 */
	public InputStream selectImage(String strUrl) {
		if (Global.DBG_DB)
			Log.d(TAG, "selectImage(" + strUrl + ") start");
		if (strUrl != null && strUrl.length() > 0) {
			String sqlstr = "select image from draw_image where uri = ?"
					+ " and f_image = 1 and f_delete = 0";
			if (Global.DBG_DB)
				Log.d(TAG, "sqlstr(11)=" + sqlstr);
			Cursor cursor = dbr.rawQuery(sqlstr, new String[] { strUrl });
			if (cursor == null) {
				Log.e(TAG,
						"selectImage() error:db.query(TABLE=draw_image) is null");
			} else {
				if (Global.DBG_DB)
					Log.d(TAG, "selectImage cursor.getCount(11)="
							+ cursor.getCount());
				ByteArrayInputStream bais = null;
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					bais = new ByteArrayInputStream(cursor.getBlob(0));
				}
				cursor.close();
				return bais;
			}
		} else {
			Log.e(TAG, "selectImage() error:strUrl is null");
		}
		return null;
	}

	/**
	 * Unlike the other URL lookups, ignores f_delete, so a soft-deleted row's thumbnail is still
	 * returned.
	 */
	public InputStream selectThumbnailImage(String strUrl) {
		if (Global.DBG_DB)
			Log.d(TAG, "selectThumbnailImage(" + strUrl + ") start");
		if (strUrl != null && strUrl.length() > 0) {
			String sqlstr = "select thumbnail from draw_image where uri = ?"
					+ " and f_thumnail = 1";
			if (Global.DBG_DB)
				Log.d(TAG, "sqlstr(12)=" + sqlstr);
			Cursor cursor = dbr.rawQuery(sqlstr, new String[] { strUrl });
			if (cursor == null) {
				Log.e(TAG, "selectThumbnailImage() error:db.query(TABLE=draw_image) is null");
			} else {
				if (Global.DBG_DB)
					Log.d(TAG, "selectThumbnailImage cursor.getCount(12)="
							+ cursor.getCount());
				ByteArrayInputStream bais = null;
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					bais = new ByteArrayInputStream(cursor.getBlob(0));
				}
				cursor.close();
				return bais;
			}
		} else {
			Log.e(TAG, "selectThumbnailImage() error:strUrl is null");
		}
		return null;
	}

	/**
	 * True only when the first row for the URL has f_delete 1; an unknown URL, an empty argument
	 * or a null cursor give false.
	 */
	public boolean selectDeleteUrl(String strUrl) {
		if (Global.DBG_DB)
			Log.d(TAG, "selectDeleteUrl(" + strUrl + ") start");
		if (strUrl != null && strUrl.length() > 0) {
			String sqlstr = "select f_delete from draw_image where uri = ?";
			if (Global.DBG_DB)
				Log.d(TAG, "sqlstr(13)=" + sqlstr);
			Cursor cursor = dbr.rawQuery(sqlstr, new String[] { strUrl });
			if (cursor == null) {
				Log.e(TAG, "selectDeleteUrl(null) error:db.query(TABLE=draw_image) is null");
			} else {
				if (Global.DBG_DB)
					Log.d(TAG, "selectDeleteUrl cursor.getCount(13)="
							+ cursor.getCount());
				int delete = 0;
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					delete = cursor.getInt(0);
				}
				cursor.close();
				if (Global.DBG_DB)
					Log.d(TAG, "delete=" + delete);
				if (delete == 1)
					return true;
				else
					return false;
			}
		} else {
			Log.e(TAG, "selectDeleteUrl(null) error:strUrl is null");
		}
		return false;
	}

	/**
	 * Classifies a URL for the insert paths: 0 when no row matches or the argument is null or
	 * empty, 2 when the first matching row has f_delete other than 1, and 3 when it is 1.
	 * Downloads insert on 0 and update on 2; import and restore reject anything above 1.
	 */
	public int selectUrl(String strUrl) {
		if (Global.DBG_DB)
			Log.d(TAG, "selectUrl(" + strUrl + ") start");
		if (strUrl != null && strUrl.length() > 0) {
			String sqlstr = "select uri, f_delete from draw_image where uri = ?";
			if (Global.DBG_DB)
				Log.d(TAG, "sqlstr(14)=" + sqlstr);
			Cursor cursor = dbr.rawQuery(sqlstr, new String[] { strUrl });
			if (cursor == null) {
				Log.e(TAG, "selectUrl(null) error:db.query(TABLE=draw_image) is null");
			} else {
				if (Global.DBG_DB)
					Log.d(TAG, "selectUrl cursor.getCount(14)="
							+ cursor.getCount());
				String url = null;
				int delete = 0;
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					url = cursor.getString(0);
					delete = cursor.getInt(1);
				}
				cursor.close();
				if (url == null) {
					if (delete == 1)
						return 1;
					else
						return 0;
				} else {
					if (delete == 1)
						return 3;
					else
						return 2;
				}
			}
		} else {
			Log.e(TAG, "selectUrl(null) error:strUrl is null");
		}
		return 0;
	}

	/**
	 * max(_id) yields one row even on an empty table, holding NULL, which the Android SQLite
	 * cursor's getInt reads as 0; so an empty table and a null cursor both give 0.
	 */
	public int getMaxDBid() {
		if (Global.DBG_DB)
			Log.d(TAG, "getMaxDBid() start");
		String sqlstr = "select max(_id) from draw_image";
		if (Global.DBG_DB)
			Log.d(TAG, "sqlstr(15)=" + sqlstr);
		Cursor cursor = dbr.rawQuery(sqlstr, null);
		if (cursor == null) {
			Log.e(TAG, "getMaxDBid() error:db.query(TABLE=draw_image) is null");
		} else {
			if (Global.DBG_DB)
				Log.d(TAG, "getMaxDBid cursor.getCount(15)="
						+ cursor.getCount());
			int id = 0;
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				id = cursor.getInt(0);
			}
			cursor.close();
			if (Global.DBG_DB)
				Log.d(TAG, "getMaxDBid(" + id + ") end");
			return id;
		}
		return 0;
	}

	/**
	 * Fetches the URL with a plain GET and stores the raw bytes, undecoded, under that same URL.
	 * The stream is closed in finally whatever the insert does, and any network or database
	 * exception ends as false.
	 */
	public boolean downloadInsertImage(String strUrl, String keyword) {
		if (Global.DBG_HTTP)
			Log.d(TAG, "downloadInsertImage() start");
		try {
			if (Global.DBG_HTTP)
				Log.d(TAG, "strUrl=" + strUrl);
			URL url = new URL(strUrl);
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("GET");
			http.connect();
			if (Global.DBG_HTTP)
				Log.d(TAG, "http.connect() success");

			InputStream isImage = http.getInputStream();
			try {
				return insertUpdateImage(strUrl, keyword, isImage);
			} finally {
				isImage.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "downloadInsertImage() Exception");
			// 例外発生時にエラーログ出力
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Downloads from strThumbnailUrl but files the bytes under strUrl, the full image's address,
	 * so the thumbnail and the image share one row.
	 */
	public boolean downloadInsertThumbnailImage(String strUrl,
			String strThumbnailUrl, String keyword) {
		if (Global.DBG_HTTP)
			Log.d(TAG, "downloadInsertThumbnailImage() start");
		try {
			if (Global.DBG_HTTP)
				Log.d(TAG, "strThumbnailUrl=" + strThumbnailUrl);
			URL url = new URL(strThumbnailUrl);
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("GET");
			http.connect();
			if (Global.DBG_HTTP)
				Log.d(TAG, "http.connect() success");

			InputStream isImage = http.getInputStream();
			try {
				return insertUpdateThumbnailImage(strUrl, keyword, isImage);
			} finally {
				isImage.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "downloadInsertThumbnailImage() Exception");
			// 例外発生時にエラーログ出力
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Like the string variant, but the search result carries its own width and height, which lets
	 * the private overload downscale the image before storing it.
	 */
	public boolean downloadInsertImage(DrawImageYahoo yahoo, String keyword) {
		if (Global.DBG_HTTP)
			Log.d(TAG, "downloadInsertImage() start");
		try {
			if (Global.DBG_HTTP)
				Log.d(TAG, "yahoo.url=" + yahoo.url);
			URL url = new URL(yahoo.url);
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("GET");
			http.connect();
			if (Global.DBG_HTTP)
				Log.d(TAG, "http.connect() success");

			InputStream isImage = http.getInputStream();
			try {
				return insertUpdateImage(yahoo, keyword, isImage);
			} finally {
				isImage.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "downloadInsertImage() Exception");
			// 例外発生時にエラーログ出力
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Decodes the image with a sample size chosen from the reported size and the screen size, then
	 * re-encodes it as JPEG at quality 100. It shrinks the image once more if the result is over a
	 * million bytes, then inserts or updates the row for yahoo.url.
	 */
	private synchronized boolean insertUpdateImage(DrawImageYahoo yahoo,
			String keyword, InputStream isImage) {
		if (Global.DBG_DB)
			Log.d(TAG, "insertUpdateImage() start");
		ContentValues values = new ContentValues();

		ByteArrayOutputStream out = null;
		try {
			long id = -1;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			// The sample size is the ceiling of the larger image side over the larger screen side.
			// For example, a 1600x1200 image on an 800x480 screen gives (1600-1)/800 = 1, so
			// inSampleSize is 2, while an 800-pixel side gives 0 and so 1. A 0 by 0 screen throws
			// ArithmeticException, which the catch turns into false.
			int scale = (Math.max(yahoo.width, yahoo.height) - 1)
					/ Math.max(Global.height, Global.width);
			options.inSampleSize = scale + 1;

			if (Global.DBG_DB)
				Log.d(TAG, "options.inSampleSize=" + options.inSampleSize
						+ ", yahoo.width=" + yahoo.width + ", yahoo.height="
						+ yahoo.height + ", Global.width=" + Global.width
						+ ", Global.height=" + Global.height);
			// decodeStream returns null for data it cannot decode; the bitmap calls that follow
			// then throw NullPointerException, which the catch reports as false.
			Bitmap bitmap = BitmapFactory.decodeStream(isImage, null, options);
			if (Global.DBG_DB)
				Log.d(TAG,
						"Bitmap bitmap = BitmapFactory.decodeStream(isImage,null,options)");
			if (Global.DBG_DB)
				Log.d(TAG, "bitmap.getWidth()=" + bitmap.getWidth()
						+ ", bitmap.getHeight()=" + bitmap.getHeight());

			out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			byte[] byteIcon = out.toByteArray();
			if (byteIcon == null)
			{
				if (Global.DBG_DB)
					Log.d(TAG, "insertUpdateImage() fail = byteIcon is null");
				return false;
			}
			if (byteIcon.length > 0) {
				if (Global.DBG_DB)
					Log.d(TAG, "byte success = " + byteIcon.length);
				if (Global.DBG)
					Log.d(TAG, "Global.width=" + Global.width
							+ ", Global.height=" + Global.height + ", scale="
							+ scale + ", yahoo.width=" + yahoo.width
							+ ", yahoo.height=" + yahoo.height
							+ ", bitmap.getWidth()=" + bitmap.getWidth()
							+ ", bitmap.getHeight()=" + bitmap.getHeight()
							+ ",byte success=" + byteIcon.length + ", "
							+ yahoo.url);

				if (byteIcon.length > 1000000) {// １００万バイト超える場合縮小する
					Log.e(TAG, "byteIcon.length>1000000");
					// Scales both sides by the byte ratio: 2,000,000 bytes gives 0.5, and a
					// 1200x900 bitmap becomes 600x450. The result is re-encoded once and its size
					// is not checked again.
					float fscale = 1000000.0f / byteIcon.length;
					bitmap = Bitmap.createScaledBitmap(bitmap,
							(int) (bitmap.getWidth() * fscale),
							(int) (bitmap.getHeight() * fscale), false);
					out = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					byteIcon = out.toByteArray();

					if (Global.DBG)
						Log.d(TAG, "Global.width=" + Global.width
								+ ", Global.height=" + Global.height
								+ ", fscale=" + fscale + ", scale=" + scale
								+ ", yahoo.width=" + yahoo.width
								+ ", yahoo.height=" + yahoo.height
								+ ", bitmap.getWidth()=" + bitmap.getWidth()
								+ ", bitmap.getHeight()=" + bitmap.getHeight()
								+ ",byte success=" + byteIcon.length + ", "
								+ yahoo.url);
				}

				// Inserts only for an unknown URL (0). A live row (2) gets its image, time and
				// flags replaced, and a soft-deleted URL (3) is refused, so deleted images stay
				// deleted.
				int ret = selectUrl(yahoo.url);
				if (ret == 0) {
					if (Global.DBG_DB)
						Log.d(TAG, "Insert:URI=" + yahoo.url);
					if (Global.DBG_DB)
						Log.d(TAG, "Insert:TIME="
								+ Calendar.getInstance().getTimeInMillis());
					values.put(Const.DB_URI, yahoo.url); // URI
					values.put(Const.DB_KEYWORD, keyword); // Keyword
					values.put(Const.DB_TIME,
							Calendar.getInstance().getTimeInMillis()); // ダウンロード時間
					values.put(Const.DB_F_DELETE, 0); // 削除フラグ
					values.put(Const.DB_F_IMAGE, 1); // 画像ダウロードフラグ
					values.put(Const.DB_IMAGE, byteIcon); // 画像データ
					// insertOrThrow signals failure by throwing SQLException rather than returning
					// -1; here the catch turns that into false.
					id = db.insertOrThrow(Const.DRAW_IMAGE_TABLE, null, values);

					if (id == -1) {
						if(Global.DBG_DB)
							Log.d(TAG, "insertUpdateImage() insert fail " + id);
						return false;
					} else {
						if(Global.DBG_DB)
							Log.d(TAG, "insertUpdateImage() insert success " + id);
					}
				} else if (ret == 2) {
					values.put(Const.DB_TIME,
							Calendar.getInstance().getTimeInMillis()); // ダウンロード時間
					values.put(Const.DB_F_DELETE, 0); // 削除フラグ
					values.put(Const.DB_F_IMAGE, 1); // 画像ダウロードフラグ
					values.put(Const.DB_IMAGE, byteIcon); // 画像データ

					// 条件を指定する
					String whereClause = "uri = ?";
					String[] whereArgs = { yahoo.url };
					// The update count must be exactly 1; if several rows shared the URL, all of
					// them would be written but the method would still report false.
					id = db.update(Const.DRAW_IMAGE_TABLE, values, whereClause,
							whereArgs);
					if (id == 1) {
						if(Global.DBG_DB)
							Log.d(TAG, "insertUpdateImage() update success " + id);
					} else {
						if(Global.DBG_DB)
							Log.d(TAG, "insertUpdateImage() update fail " + id);
						return false;
					}
				} else {
					if(Global.DBG_DB)
						Log.d(TAG, "insertUpdateImage() no insert and update "
								+ id);
					return false;
				}
				return true;
			} else {
				if(Global.DBG_DB)
					Log.d(TAG, "insertUpdateImage() fail = " + byteIcon.length);
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG, "insertUpdateImage() Exception");
			// 例外発生時にエラーログ出力
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "insertUpdateImage() Exception");
				// 例外発生時にエラーログ出力
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the stream into memory in 10240-byte chunks. At end of stream, it inserts or updates
	 * the row for strUrl with the bytes as received, without decoding or resizing them.
	 */
	private synchronized boolean insertUpdateImage(String strUrl,
			String keyword, InputStream isImage) {
		if (Global.DBG_DB)
			Log.d(TAG, "insertUpdateImage() start");
		ContentValues values = new ContentValues();

		ByteArrayOutputStream out = null;
		try {
			long id = -1;

			out = new ByteArrayOutputStream();
			byte[] buf = new byte[10240];
			while (true) {
				int size = isImage.read(buf);
				// All storing happens at end of stream; every other pass through the loop only
				// appends the bytes that read returned.
				if (size == -1) {
					byte[] byteIcon = out.toByteArray();
					if (byteIcon != null) {
						// A download of zero bytes is refused rather than stored.
						if (byteIcon.length > 0) {
							if (Global.DBG_DB)
								Log.d(TAG, "byte success = " + byteIcon.length);
							int ret = selectUrl(strUrl);
							if (ret == 0) {
								if (Global.DBG_DB)
									Log.d(TAG, "Insert:URI=" + strUrl);
								if (Global.DBG_DB)
									Log.d(TAG,
											"Insert:TIME="
													+ Calendar.getInstance()
															.getTimeInMillis());
								values.put(Const.DB_URI, strUrl); // URI
								values.put(Const.DB_KEYWORD, keyword); // Keyword
								values.put(Const.DB_TIME,
										Calendar.getInstance().getTimeInMillis()); // ダウンロード時間
								values.put(Const.DB_F_DELETE, 0); // 削除フラグ
								values.put(Const.DB_F_IMAGE, 1); // 画像ダウロードフラグ
								values.put(Const.DB_IMAGE, byteIcon); // 画像データ
								// This overload catches only IOException, so a SQLException thrown
								// here leaves the method and is caught by downloadInsertImage,
								// which also returns false.
								id = db.insertOrThrow(Const.DRAW_IMAGE_TABLE, null,
										values);

								if (id == -1) {
									if(Global.DBG_DB)
										Log.d(TAG,
											"insertUpdateImage() insert fail "
												+ id);
									return false;
								} else {
									if(Global.DBG_DB)
										Log.d(TAG,
											"insertUpdateImage() insert success "
													+ id);
								}
							} else if (ret == 2) {
								values.put(Const.DB_TIME,
										Calendar.getInstance().getTimeInMillis()); // ダウンロード時間
								values.put(Const.DB_F_DELETE, 0); // 削除フラグ
								values.put(Const.DB_F_IMAGE, 1); // 画像ダウロードフラグ
								values.put(Const.DB_IMAGE, byteIcon); // 画像データ

								// 条件を指定する
								String whereClause = "uri = ?";
								String[] whereArgs = { strUrl };
								id = db.update(Const.DRAW_IMAGE_TABLE, values,
										whereClause, whereArgs);
								if (id == 1) {
									if(Global.DBG_DB)
										Log.d(TAG,
										"insertUpdateImage() update success "
												+ id);
								} else {
									if(Global.DBG_DB)
										Log.d(TAG,
										"insertUpdateImage() update fail " + id);
									return false;
								}
							} else {
								if(Global.DBG_DB)
									Log.d(TAG,
										"insertUpdateImage() no insert and update "
												+ id);
								return false;
							}
							return true;
						} else {
							if(Global.DBG_DB)
								Log.d(TAG,
									"insertUpdateImage() fail = "
											+ byteIcon.length);
							return false;
						}
					} else {
						if(Global.DBG_DB)
							Log.d(TAG,
								"insertUpdateImage() fail = byteIcon is null");
						return false;
					}
				}
				if(Global.DBG_DB)
					Log.d(TAG, "size=" + size);
				out.write(buf, 0, size);
			}

		} catch (IOException e) {
			Log.e(TAG, "insertUpdateImage() IOException");
			// 例外発生時にエラーログ出力
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "insertUpdateImage() Exception");
				// 例外発生時にエラーログ出力
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the same read loop as the image overload but fills the thumbnail column and f_thumnail,
	 * keyed by the full image's URL. A new row created here is given no image or f_image value.
	 */
	private synchronized boolean insertUpdateThumbnailImage(String strUrl,
			String keyword, InputStream isImage) {
		if (Global.DBG_DB)
			Log.d(TAG, "insertUpdateThumbnailImage() start");
		ContentValues values = new ContentValues();

		ByteArrayOutputStream out = null;
		try {
			long id = -1;

			out = new ByteArrayOutputStream();
			byte[] buf = new byte[10240];
			while (true) {
				int size = isImage.read(buf);
				if (size == -1) {
					byte[] byteIcon = out.toByteArray();
					if (byteIcon != null) {
						if (byteIcon.length > 0) {
							if (Global.DBG_DB)
								Log.d(TAG, "byte success = " + byteIcon.length);
							int ret = selectUrl(strUrl);
							if (ret == 0) {
								if (Global.DBG_DB)
									Log.d(TAG, "Insert:URI=" + strUrl);
								if (Global.DBG_DB)
									Log.d(TAG,
											"Insert:TIME="
													+ Calendar.getInstance()
															.getTimeInMillis());
								values.put(Const.DB_URI, strUrl); // URI
								values.put(Const.DB_KEYWORD, keyword); // Keyword
								values.put(Const.DB_TIME,
										Calendar.getInstance().getTimeInMillis()); // ダウンロード時間
								values.put(Const.DB_F_DELETE, 0); // 削除フラグ
								values.put(Const.DB_F_THUMBNAIL, 1); // 画像ダウロードフラグ
								values.put(Const.DB_THUMBNAIL, byteIcon); // 画像データ
								id = db.insertOrThrow(Const.DRAW_IMAGE_TABLE, null,
										values);

								if (id == -1) {
									if(Global.DBG_DB)
										Log.d(TAG,
											"insertUpdateThumbnailImage() insert fail "
												+ id);
									return false;
								} else {
									if(Global.DBG_DB)
										Log.d(TAG,
											"insertUpdateThumbnailImage() insert success "
													+ id);
								}
							} else if (ret == 2) {

								// An update of a live row replaces only the thumbnail and its
								// flags and leaves dl_time as it was, so the row's age for
								// deleteOldest does not change.
								values.put(Const.DB_THUMBNAIL, byteIcon); // 画像データ
								values.put(Const.DB_F_THUMBNAIL, 1); // 画像ダウロードフラグ
								values.put(Const.DB_F_DELETE, 0); // 削除フラグ

								// 条件を指定する
								String whereClause = "uri = ?";
								String[] whereArgs = { strUrl };
								id = db.update(Const.DRAW_IMAGE_TABLE, values,
										whereClause, whereArgs);
								if (id == 1) {
									if(Global.DBG_DB)
										Log.d(TAG,
											"insertUpdateThumbnailImage() update success "
													+ id);
								} else {
									if(Global.DBG_DB)
										Log.d(TAG,
											"insertUpdateThumbnailImage() update fail "
													+ id);
									return false;
								}
							} else {
								if(Global.DBG_DB)
									Log.d(TAG,
										"insertUpdateThumbnailImage() no insert and update "
												+ id);
								return false;
							}
							return true;
						} else {
							if(Global.DBG_DB)
								Log.d(TAG,
									"insertUpdateThumbnailImage() fail = "
											+ byteIcon.length);
							return false;
						}
					} else {
						if(Global.DBG_DB)
							Log.d(TAG,
								"insertUpdateThumbnailImage() fail = byteIcon is null");
						return false;
					}
				}
				if(Global.DBG_DB)
					Log.d(TAG, "size=" + size);
				out.write(buf, 0, size);
			}

		} catch (IOException e) {
			Log.e(TAG, "insertUpdateThumbnailImage() IOException");
			// 例外発生時にエラーログ出力
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "insertUpdateThumbnailImage() Exception");
				// 例外発生時にエラーログ出力
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores a decorated copy for one id and sets f_deco to 1. The caller's stream is closed in
	 * finally on every path, so the caller should not reuse it. A null stream, zero bytes or an id
	 * matching no row give false.
	 */
	public synchronized boolean updateDecoImage(int id, ByteArrayOutputStream out) {
		if (Global.DBG_DB)
			Log.d(TAG, "updateDecoImage() start");

		ContentValues values = new ContentValues();
		try {
			if (out == null) {
				if (Global.DBG_DB)
					Log.d(TAG, "updateDecoImage() end error:out is null");
				return false;
			}
			byte[] byteIcon = out.toByteArray();
			if (byteIcon == null) {
				if (Global.DBG_DB)
					Log.d(TAG, "updateDecoImage() fail = byteIcon is null");
				return false;
			}

			if (byteIcon.length > 0) {
				if (Global.DBG_DB)
					Log.d(TAG, "byte success = " + byteIcon.length);

				values.put(Const.DB_DECO, byteIcon); // 画像データ
				values.put(Const.DB_F_DECO, 1); // 画像ダウロードフラグ

				// 条件を指定する
				String whereClause = "_id = ?";
				String[] whereArgs = { String.valueOf(id) };
				int update = db.update(Const.DRAW_IMAGE_TABLE, values, whereClause,
						whereArgs);
				if (update == 1) {
					if(Global.DBG_DB)
						Log.d(TAG, "updateDecoImage() update success " + update);
					return true;
				} else {
					if(Global.DBG_DB)
						Log.d(TAG, "updateDecoImage() update fail " + update);
					return false;
				}
			} else {
				if(Global.DBG_DB)
					Log.d(TAG, "updateDecoImage() fail = " + byteIcon.length);
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG, "updateDecoImage(1) Exception");
			// 例外発生時にエラーログ出力
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "updateDecoImage(2) Exception");
				// 例外発生時にエラーログ出力
				e.printStackTrace();
			}
		}
	}

	/**
	 * Inserts a complete new row from in-memory image, thumbnail and optional decoration. The
	 * image and thumbnail are required and must be non-empty; the row gets the current time as
	 * dl_time.
	 */
	public synchronized boolean importInsertImage(String url, String keyword,
			ByteArrayOutputStream out_image,
			ByteArrayOutputStream out_thumbnail,
			ByteArrayOutputStream out_deco) {
		if (Global.DBG_DB)
			Log.d(TAG, "importInsertImage() start");
		ContentValues values = new ContentValues();

		try {
			byte[] byteIcon_image;
			byte[] byteIcon_thumbnail;
			byte[] byteIcon_deco = null;

			if (out_image == null || out_thumbnail == null) {
				if (Global.DBG_DB)
					Log.d(TAG, "importInsertImage() end error:out is null");
				return false;
			}

			// image
			byteIcon_image = out_image.toByteArray();
			if (byteIcon_image == null) {
				if (Global.DBG_DB)
					Log.d(TAG, "importInsertImage() fail = byteIcon_image is null");
				return false;
			}

			// thumbnail
			byteIcon_thumbnail = out_thumbnail.toByteArray();
			if (byteIcon_thumbnail == null) {
				if (Global.DBG_DB)
					Log.d(TAG, "importInsertImage() fail = byteIcon_thumbnail is null");
				return false;
			}

			// deco
			if (out_deco != null) {
				byteIcon_deco = out_deco.toByteArray();
			}

			// Any existing row for the URL, live (2) or soft-deleted (3), stops the import, so
			// restoring the same backup twice adds the row only once.
			int ret = selectUrl(url);
			if (ret > 1) {// 登録済みのURLは処理しない
				if (Global.DBG_DB)
					Log.d(TAG, "importInsertImage() fail = url is exist");
				return false;
			}

			if (byteIcon_image.length > 0 && byteIcon_thumbnail.length > 0) {
				if (Global.DBG_DB)
					Log.d(TAG, "byte success = " + byteIcon_image.length + ", "
							+ byteIcon_thumbnail.length);

				values.put(Const.DB_URI, url); // URI
				values.put(Const.DB_KEYWORD, keyword); // Keyword
				values.put(Const.DB_TIME, Calendar
						.getInstance().getTimeInMillis()); // ダウンロード時間
				values.put(Const.DB_F_DELETE, 0); // 削除フラグ

				values.put(Const.DB_F_IMAGE, 1); // 画像ダウロードフラグ
				values.put(Const.DB_IMAGE, byteIcon_image); // 画像データ
				values.put(Const.DB_F_THUMBNAIL, 1); // サムネイルフラグ
				values.put(Const.DB_THUMBNAIL, byteIcon_thumbnail); // サムネイル

				// Only null is checked, so an empty decoration array still sets f_deco to 1.
				if (byteIcon_deco != null) {
					values.put(Const.DB_F_DECO, 1); // デコレーションフラグ
					values.put(Const.DB_DECO, byteIcon_deco); // デコレーション
				}
				long id = db.insertOrThrow(Const.DRAW_IMAGE_TABLE, null, values);

				if (id == -1) {
					if(Global.DBG_DB)
						Log.d(TAG, "importInsertImage() insert fail " + id);
					return false;
				} else {
					if(Global.DBG_DB)
						Log.d(TAG, "importInsertImage() insert success " + id);
					return true;
				}
			} else {
				if(Global.DBG_DB)
					Log.d(TAG, "importInsertImage() fail = " + byteIcon_image.length
							+ ", " + byteIcon_thumbnail.length);
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG, "importInsertImage(1) Exception");
			// 例外発生時にエラーログ出力
			e.printStackTrace();
			return false;
		} finally {
			// The image and thumbnail streams are closed here on every path; out_deco is left to
			// the caller.
			try {
				if (out_image != null) {
					out_image.close();
				}
				if (out_thumbnail != null) {
					out_thumbnail.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "importInsertImage(2) Exception");
				// 例外発生時にエラーログ出力
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies a live row's full image, and then its thumbnail and decorated copy if present, to
	 * external storage as image<id>.jpg in three export directories, overwriting earlier files.
	 * Only a missing image or a failure writing it gives false; thumbnail and decoration errors
	 * are logged and the result stays true.
	 */
	public boolean exportImageSD(int id) {
		if (Global.DBG_DB)
			Log.d(TAG, "exportImageSD(" + id + ") start");

		InputStream in = getImage(id);
		if (in == null) {
			return false;
		} else {
			String imagePath;
			try {
				// JPEGファイルへ
				imagePath = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ Const.DYNAMIC_EXPORT_IMAGE_DIR
						+ "/image"
						+ id
						+ ".jpg";
				// Picture用のフォルダーを作成
				File imagefile = new File(imagePath);
				// mkdirs returns false when the folders already exist, which is harmless; if they
				// cannot be made, the FileOutputStream below throws and the catch returns false.
				imagefile.getParentFile().mkdirs();
				// 写真をJPEGファイルとして保存
				FileOutputStream fos = new FileOutputStream(imagefile);
				BufferedOutputStream bout = new BufferedOutputStream(fos);
				BufferedInputStream bin = new BufferedInputStream(in);
				byte[] buf = new byte[1024];
				int size;
				// The finally closes both streams even when a read or write fails, and closing the
				// buffered output flushes its last bytes to the file.
				try {
					while (true) {
						size = bin.read(buf);
						if (size == -1)
							break;
						bout.write(buf, 0, size);
					}
				} finally {
					bin.close();
					bout.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "exportImageSD(1) Exception");
				// 例外発生時にエラーログ出力
				e.printStackTrace();
				return false;
			}
		}
		// From here on, failures are only logged; the image file already written stays in place.
		InputStream in2 = getThumbnailImage(id);
		if (in2 != null) {
			try {
				// JPEGファイルへ
				String imagePath;
				imagePath = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ Const.DYNAMIC_EXPORT_THUMBNAIL_DIR
						+ "/image"
						+ id
						+ ".jpg";
				// Picture用のフォルダーを作成
				File imagefile = new File(imagePath);
				imagefile.getParentFile().mkdirs();
				// 写真をJPEGファイルとして保存
				FileOutputStream fos = new FileOutputStream(imagefile);
				BufferedOutputStream bout = new BufferedOutputStream(fos);
				BufferedInputStream bin = new BufferedInputStream(in2);
				byte[] buf = new byte[1024];
				int size;
				try {
					while (true) {
						size = bin.read(buf);
						if (size == -1)
							break;
						bout.write(buf, 0, size);
					}
				} finally {
					bin.close();
					bout.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "exportImageSD(2) Exception");
				// 例外発生時にエラーログ出力
				e.printStackTrace();
			}
		}

		InputStream in3 = getDecoImage(id);
		if (in3 != null) {
			try {
				// JPEGファイルへ
				String imagePath;
				imagePath = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ Const.DYNAMIC_EXPORT_DECORATION_DIR
						+ "/image"
						+ id
						+ ".jpg";
				// Picture用のフォルダーを作成
				File imagefile = new File(imagePath);
				imagefile.getParentFile().mkdirs();
				// 写真をJPEGファイルとして保存
				FileOutputStream fos = new FileOutputStream(imagefile);
				BufferedOutputStream bout = new BufferedOutputStream(fos);
				BufferedInputStream bin = new BufferedInputStream(in3);
				byte[] buf = new byte[1024];
				int size;
				try {
					while (true) {
						size = bin.read(buf);
						if (size == -1)
							break;
						bout.write(buf, 0, size);
					}
				} finally {
					bin.close();
					bout.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "exportImageSD(3) Exception");
				// 例外発生時にエラーログ出力
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Backs up one live row in the layout restoreImageSD expects: the image, the URL text, the
	 * keyword text, the thumbnail and the decoration, each named image<id> in its own backup
	 * directory. restoreImageSD looks for the other four files in url, keyword, thumbnail and
	 * decoration subfolders of the directory holding the image, so the backup directory constants
	 * must keep that layout.
	 */
	public boolean saveImageSD(int id) {
		if (Global.DBG_DB)
			Log.d(TAG, "saveImageSD(" + id + ") start");

		InputStream in = getImage(id);
		if (in == null) {
			return false;
		} else {
			String imagePath;
			try {
				// JPEGファイルへ
				imagePath = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ Const.DYNAMIC_BACKUP_IMAGE_DIR
						+ "/image"
						+ id
						+ ".jpg";
				// Picture用のフォルダーを作成
				File imagefile = new File(imagePath);
				imagefile.getParentFile().mkdirs();
				// 写真をJPEGファイルとして保存
				FileOutputStream fos = new FileOutputStream(imagefile);
				BufferedOutputStream bout = new BufferedOutputStream(fos);
				BufferedInputStream bin = new BufferedInputStream(in);
				byte[] buf = new byte[1024];
				int size;
				try {
					while (true) {
						size = bin.read(buf);
						if (size == -1)
							break;
						bout.write(buf, 0, size);
					}
				} finally {
					bin.close();
					bout.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "saveImageSD(1) Exception");
				// 例外発生時にエラーログ出力
				e.printStackTrace();
				return false;
			}
		}

		// getUrl and getKeyword use the same live-row filter as getImage, so they find the row
		// whose image was just written.
		String url = getUrl(id);
		if (url != null) {
			try {
				String pathurl;
				pathurl = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ Const.DYNAMIC_BACKUP_URL_DIR
						+ "/image"
						+ id
						+ ".txt";
				File file_url = new File(pathurl);
				file_url.getParentFile().mkdirs();
				// Written afresh, so saving the same id again leaves the one URL that
				// restoreImageSD reads.
				FileOutputStream out = new FileOutputStream(file_url);
				// Written as UTF-8; restoreImageSD reads it back with FileReader, which uses the
				// platform default charset, UTF-8 on Android.
				OutputStreamWriter ot = new OutputStreamWriter(out, "UTF-8");
				BufferedWriter bw = new BufferedWriter(ot);

				try {
					bw.write(url);
					bw.flush();
				} finally {
					bw.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "saveImageSD(2) Exception");
				// 例外発生時にエラーログ出力
				e.printStackTrace();
			}
		}

		String keyword = getKeyword(id);
		// A null keyword writes no file; restoreImageSD then fails to open the keyword file and
		// returns false for this backup.
		if (keyword != null) {
			try {
				String Pathkeyword;
				Pathkeyword = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ Const.DYNAMIC_BACKUP_KEYWORD_DIR
						+ "/image"
						+ id
						+ ".txt";
				File file_keyword = new File(Pathkeyword);
				file_keyword.getParentFile().mkdirs();
				// Written afresh like the URL file above.
				FileOutputStream out = new FileOutputStream(file_keyword);
				OutputStreamWriter ot = new OutputStreamWriter(out, "UTF-8");
				BufferedWriter bw = new BufferedWriter(ot);

				try {
					bw.write(keyword);
					bw.flush();
				} finally {
					bw.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "saveImageSD(3) Exception");
				// 例外発生時にエラーログ出力
				e.printStackTrace();
			}
		}

		InputStream in2 = getThumbnailImage(id);
		if (in2 != null) {
			try {
				// JPEGファイルへ
				String imagePath;
				imagePath = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ Const.DYNAMIC_BACKUP_THUMBNAIL_DIR
						+ "/image"
						+ id
						+ ".jpg";
				// Picture用のフォルダーを作成
				File imagefile = new File(imagePath);
				imagefile.getParentFile().mkdirs();
				// 写真をJPEGファイルとして保存
				FileOutputStream fos = new FileOutputStream(imagefile);
				BufferedOutputStream bout = new BufferedOutputStream(fos);
				BufferedInputStream bin = new BufferedInputStream(in2);
				byte[] buf = new byte[1024];
				int size;
				try {
					while (true) {
						size = bin.read(buf);
						if (size == -1)
							break;
						bout.write(buf, 0, size);
					}
				} finally {
					bin.close();
					bout.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "saveImageSD(4) Exception");
				// 例外発生時にエラーログ出力
				e.printStackTrace();
			}
		}

		InputStream in3 = getDecoImage(id);
		if (in3 != null) {
			try {
				// JPEGファイルへ
				String imagePath;
				imagePath = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ Const.DYNAMIC_BACKUP_DECORATION_DIR
						+ "/image"
						+ id
						+ ".jpg";
				// Picture用のフォルダーを作成
				File imagefile = new File(imagePath);
				imagefile.getParentFile().mkdirs();
				// 写真をJPEGファイルとして保存
				FileOutputStream fos = new FileOutputStream(imagefile);
				BufferedOutputStream bout = new BufferedOutputStream(fos);
				BufferedInputStream bin = new BufferedInputStream(in3);
				byte[] buf = new byte[1024];
				int size;
				try {
					while (true) {
						size = bin.read(buf);
						if (size == -1)
							break;
						bout.write(buf, 0, size);
					}
				} finally {
					bin.close();
					bout.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "saveImageSD(5) Exception");
				// 例外発生時にエラーログ出力
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Rebuilds one row from a backup set, starting from the image file: it reads the URL and
	 * keyword text files, the image and thumbnail bytes and, if present, the decoration, then
	 * hands them to importInsertImage. A missing image, URL, keyword or thumbnail file, or a URL
	 * already in the table, gives false.
	 */
	public boolean restoreImageSD(File file) {
		if (Global.DBG_DB)
			Log.d(TAG, "restoreImageSD(" + file.getPath() + ") start");
		try {
			if (file.exists()) {
				// url
				String pathurl;
				// For example, /sd/backup/image12.jpg maps to /sd/backup/url/image12.txt;
				// String.replace changes every ".jpg" in the path, not only the extension.
				pathurl = file.getParent() + "/url/" + file.getName();
				pathurl = pathurl.replace(".jpg", ".txt");
				if (Global.DBG_DB)
					Log.d(TAG, "pathurl=" + pathurl);

				FileReader in_url = new FileReader(pathurl);
				BufferedReader br_url = new BufferedReader(in_url);
				String url = "";
				// Each line read overwrites url, so the last line wins. An empty file leaves "",
				// and selectUrl then returns 0, which lets the insert go ahead with an empty URI.
				while (true) {
					String s_url = br_url.readLine();
					if (s_url == null) {
						break;
					} else {
						url = s_url;
					}
				}
				br_url.close();
				in_url.close();
				if (Global.DBG_DB)
					Log.d(TAG, "url=" + url);

				// A URL that is already stored, live or soft-deleted, is not restored again.
				int ret = selectUrl(url);
				if (ret > 1) {// 登録済みのURLは処理しない
					if (Global.DBG_DB)
						Log.d(TAG, "importInsertImage() fail = url is exist");
					return false;
				}

				// image
				InputStream inputStream_image = new FileInputStream(file);
				ByteArrayOutputStream out_image = new ByteArrayOutputStream();
				OutputStream os_image = new BufferedOutputStream(out_image);
				// Copies byte by byte through a BufferedOutputStream; the flush and close move the
				// buffered tail into out_image before importInsertImage calls toByteArray on it.
				while (true) {
					int c = inputStream_image.read();
					if (c == -1)
						break;
					os_image.write(c);
				}
				os_image.flush();
				os_image.close();
				inputStream_image.close();

				// keyword
				String pathkeyword;
				pathkeyword = file.getParent() + "/keyword/" + file.getName();
				pathkeyword = pathkeyword.replace(".jpg", ".txt");
				if (Global.DBG_DB)
					Log.d(TAG, "pathkeyword=" + pathkeyword);

				FileReader in_keyword = new FileReader(pathkeyword);
				BufferedReader br_keyword = new BufferedReader(in_keyword);
				String keyword = "";
				while (true) {
					String s_keyword = br_keyword.readLine();
					if (s_keyword == null) {
						break;
					} else {
						keyword = s_keyword;
					}
				}
				br_keyword.close();
				in_keyword.close();
				if (Global.DBG_DB)
					Log.d(TAG, "keyword=" + keyword);

				// thumbnail
				String path_thumbnail = file.getParent() + "/thumbnail/"
						+ file.getName();
				if (Global.DBG_DB)
					Log.d(TAG, "path_thumbnail=" + path_thumbnail);

				File file_thumbnail = new File(path_thumbnail);
				// Without a thumbnail file the restore stops with false, because importInsertImage
				// needs one.
				if (file_thumbnail.exists()) {
					InputStream inputStream_thumbnail = new FileInputStream(
							file_thumbnail);
					ByteArrayOutputStream out_thumbnail = new ByteArrayOutputStream();
					OutputStream os_thumbnail = new BufferedOutputStream(
							out_thumbnail);
					while (true) {
						int c = inputStream_thumbnail.read();
						if (c == -1)
							break;
						os_thumbnail.write(c);
					}
					os_thumbnail.flush();
					os_thumbnail.close();
					inputStream_thumbnail.close();

					// deco
					String path_deco = file.getParent() + "/decoration/"
							+ file.getName();
					if (Global.DBG_DB)
						Log.d(TAG, "path_deco=" + path_deco);

					// A failure while reading the decoration falls back to importing the row
					// without it, so the image and thumbnail are not lost.
					try {
						File file_deco = new File(path_deco);
						if (file_deco.exists()) {
							if (Global.DBG_DB)
								Log.d(TAG, "file_deco is not null");

							InputStream inputStream_deco = new FileInputStream(
									file_deco);
							ByteArrayOutputStream out_deco = new ByteArrayOutputStream();
							OutputStream os_deco = new BufferedOutputStream(
									out_deco);
							while (true) {
								int c = inputStream_deco.read();
								if (c == -1)
									break;
								os_deco.write(c);
							}
							os_deco.flush();
							os_deco.close();
							inputStream_deco.close();

							if (importInsertImage(url, keyword, out_image,
									out_thumbnail, out_deco)) {
								if (Global.DBG_DB)
									Log.d(TAG,
											"importInsertImage(file_deco) success");
							}
						} else {
							if (importInsertImage(url, keyword, out_image,
									out_thumbnail, null)) {
								if (Global.DBG_DB)
									Log.d(TAG,
											"importInsertImage(file_deco is null) success");
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "restoreImageSD(1) Exception");
						// 例外発生時にエラーログ出力
						e.printStackTrace();
						if (importInsertImage(url, keyword, out_image,
								out_thumbnail, null)) {
							if (Global.DBG_DB)
								Log.d(TAG,
										"importInsertImage(file_deco is null) success");
						}
					}
					// True means the thumbnail file was found and an import was attempted; whether
					// importInsertImage accepted the row is only logged.
					return true;
				} else {
					if (Global.DBG_DB)
						Log.d(TAG, "path_thumbnail is not exists="
								+ path_thumbnail);
					return false;
				}
			} else {
				if (Global.DBG_DB)
					Log.d(TAG, "path_thumbnail is not exists=" + file.getPath());
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG, "restoreImageSD(2) Exception");
			// 例外発生時にエラーログ出力
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reports whether the active network is connected; the WIFI and mobile type checks only log
	 * and do not change the result. A missing connectivity service or no active network gives
	 * false.
	 */
	public boolean isNetworkAlive() {
		if(Global.DBG)
			Log.d(TAG, "isNetworkAlive() start");
		boolean bNetwork = false;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null) {
			if(Global.DBG)
				Log.d(TAG, "cm is null bNetwork=" + bNetwork);
			return bNetwork;
		}

		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if (nInfo == null) {
			if(Global.DBG)
				Log.d(TAG, "nInfo is null bNetwork=" + bNetwork);
			return bNetwork;
		}

		bNetwork = nInfo.isConnected();
		if (bNetwork) {
			if(Global.DBG)
				Log.d(TAG, "nInfo.getTypeName()=" + nInfo
					.getTypeName());
			if (nInfo.getTypeName().equalsIgnoreCase("WIFI")) {
				if(Global.DBG)
					Log.d(TAG, "WIFI can connect");
			} else if (nInfo.getTypeName().equalsIgnoreCase("mobile")) {
				if(Global.DBG)
					Log.d(TAG, "mobile can connect");
			} else {
				if(Global.DBG)
					Log.d(TAG, "nInfo.getTypeName()=" + nInfo
					.getTypeName());
			}
		} else {
			if(Global.DBG)
				Log.d(TAG, "network not connect");
		}

		if(Global.DBG)
			Log.d(TAG, "bNetwork=" + bNetwork);
		return bNetwork;
	}

	public int getMatchFit() {
		// Each settings getter returns the stored value or the default given in its call, here 0,
		// and each setter writes one key with commit, which blocks until the write is stored.
		int match_fit = sharedPreferences.getInt(
				Const.DYNAMIC_SERVICE_MATCH_FIT, 0);
		if(Global.DBG_DB)
			Log.d(TAG, "getMatchFit()=" + match_fit);
		return match_fit;
	}

	public void setMatchFit(int match_fit) {
		if(Global.DBG_DB)
			Log.d(TAG, "setMatchFit(" + match_fit + ") start");
		SharedPreferences.Editor prefEdit = sharedPreferences.edit();
		prefEdit.putInt(Const.DYNAMIC_SERVICE_MATCH_FIT, match_fit);
		prefEdit.commit();
	}

	public String getKeyword() {
		// Returns rose as the search keyword until a keyword has been saved.
		String keyword = sharedPreferences.getString(
				Const.DYNAMIC_SERVICE_KEYWORD, "rose");
		if(Global.DBG_DB)
			Log.d(TAG, "getKeyword()=" + keyword);
		return keyword;
	}

	public void setKeyword(String keyword) {
		if(Global.DBG_DB)
			Log.d(TAG, "setKeyword(" + keyword + ") start");
		SharedPreferences.Editor prefEdit = sharedPreferences.edit();
		prefEdit.putString(Const.DYNAMIC_SERVICE_KEYWORD, keyword);
		prefEdit.commit();
	}

	public String getKeywords() {
		String keywords = sharedPreferences.getString(
				Const.DYNAMIC_SERVICE_KEYWORDS, "");
		if(Global.DBG_DB)
			Log.d(TAG, "getKeywords()=" + keywords);
		return keywords;
	}

	public void setKeywords(String keywords) {
		if(Global.DBG_DB)
			Log.d(TAG, "setKeywords(" + keywords + ") start");
		SharedPreferences.Editor prefEdit = sharedPreferences.edit();
		prefEdit.putString(Const.DYNAMIC_SERVICE_KEYWORDS, keywords);
		prefEdit.commit();
	}

	public int getAdult() {
		int adult_ok = sharedPreferences.getInt(
				Const.DYNAMIC_SERVICE_ADULT_OK, 0);
		if(Global.DBG_DB)
			Log.d(TAG, "getAdult()=" + adult_ok);
		return adult_ok;
	}

	public void setAdult(int adult_ok) {
		if(Global.DBG_DB)
			Log.d(TAG, "setAdult(" + adult_ok + ") start");
		SharedPreferences.Editor prefEdit = sharedPreferences.edit();
		prefEdit.putInt(Const.DYNAMIC_SERVICE_ADULT_OK, adult_ok);
		prefEdit.commit();
	}

	public int getStart() {
		// Defaults to 1 when nothing has been saved yet.
		int start = sharedPreferences.getInt(
				Const.DYNAMIC_SERVICE_YAHOO_START, 1);
		if(Global.DBG_DB)
			Log.d(TAG, "getStart()=" + start);
		return start;
	}

	public void setStart(int start) {
		if(Global.DBG_DB)
			Log.d(TAG, "setStart(" + start + ") start");
		SharedPreferences.Editor prefEdit = sharedPreferences.edit();
		prefEdit.putInt(Const.DYNAMIC_SERVICE_YAHOO_START, start);
		prefEdit.commit();
	}

	public int getIntervalType() {
		// Defaults to 3 when nothing has been saved yet.
		int type = sharedPreferences.getInt(
				Const.DYNAMIC_SERVICE_INTERVAL_TYPE, 3);
		if(Global.DBG_DB)
			Log.d(TAG, "getIntervalTime()=" + type);
		return type;
	}

	public void setIntervalType(int type) {
		if(Global.DBG_DB)
			Log.d(TAG, "setIntervalTime(" + type + ") start");
		SharedPreferences.Editor prefEdit = sharedPreferences.edit();
		prefEdit.putInt(Const.DYNAMIC_SERVICE_INTERVAL_TYPE, type);
		prefEdit.commit();
	}

	public Long getIntervalTime() {
		Long time = sharedPreferences.getLong(
				Const.DYNAMIC_SERVICE_INTERVAL_TIME, 0);
		if(Global.DBG_DB)
			Log.d(TAG, "getIntervalTime()=" + time);
		return time;
	}

	public void setIntervalTime(Long  time) {
		if(Global.DBG_DB)
			Log.d(TAG, "setIntervalTime(" + time + ") start");
		SharedPreferences.Editor prefEdit = sharedPreferences.edit();
		// The Long argument is unboxed for putLong, so passing null throws NullPointerException.
		prefEdit.putLong(Const.DYNAMIC_SERVICE_INTERVAL_TIME, time);
		prefEdit.commit();
	}

	public int getBackgrand() {
		int backgrand = sharedPreferences.getInt(
				Const.DYNAMIC_SERVICE_BACKGRAND, 0);
		if(Global.DBG_DB)
			Log.d(TAG, "getBackbrand()=" + backgrand);
		return backgrand;
	}

	public void setBackgrand(int backgrand) {
		if(Global.DBG_DB)
			Log.d(TAG, "setBackbrand(" + backgrand + ") start");
		SharedPreferences.Editor prefEdit = sharedPreferences.edit();
		prefEdit.putInt(Const.DYNAMIC_SERVICE_BACKGRAND, backgrand);
		prefEdit.commit();
	}

	public int getSlideSetting() {
		// Defaults to 1 when nothing has been saved yet.
		int silde = sharedPreferences.getInt(
				Const.DYNAMIC_SERVICE_SLIDE_SETTING, 1);
		if(Global.DBG_DB)
			Log.d(TAG, "getSlideSetting()=" + silde);
		return silde;
	}

	public void setSlideSetting(int silde) {
		if(Global.DBG_DB)
			Log.d(TAG, "setSlideSetting(" + silde + ") start");
		SharedPreferences.Editor prefEdit = sharedPreferences.edit();
		prefEdit.putInt(Const.DYNAMIC_SERVICE_SLIDE_SETTING, silde);
		prefEdit.commit();
	}

	public int getSlideRotation() {
		int silde = sharedPreferences.getInt(
				Const.DYNAMIC_SERVICE_SLIDE_ROTATION, 0);
		if(Global.DBG_DB)
			Log.d(TAG, "getSlideRotation()=" + silde);
		return silde;
	}

	public void setSlideRotation(int silde) {
		if(Global.DBG_DB)
			Log.d(TAG, "setSlideRotation(" + silde + ") start");
		SharedPreferences.Editor prefEdit = sharedPreferences.edit();
		prefEdit.putInt(Const.DYNAMIC_SERVICE_SLIDE_ROTATION, silde);
		prefEdit.commit();
	}

	public int getSlideMove() {
		int silde = sharedPreferences.getInt(
				Const.DYNAMIC_SERVICE_SLIDE_MOVE, 0);
		if(Global.DBG_DB)
			Log.d(TAG, "getSlideMove()=" + silde);
		return silde;
	}

	public void setSlideMove(int silde) {
		if(Global.DBG_DB)
			Log.d(TAG, "setSlideMove(" + silde + ") start");
		SharedPreferences.Editor prefEdit = sharedPreferences.edit();
		prefEdit.putInt(Const.DYNAMIC_SERVICE_SLIDE_MOVE, silde);
		prefEdit.commit();
	}

	public int getSlideType() {
		int silde = sharedPreferences.getInt(
				Const.DYNAMIC_SERVICE_SLIDE_TYPE, 0);
		if(Global.DBG_DB)
			Log.d(TAG, "getSlideType()=" + silde);
		return silde;
	}

	public void setSlideType(int silde) {
		if(Global.DBG_DB)
			Log.d(TAG, "setSlideType(" + silde + ") start");
		SharedPreferences.Editor prefEdit = sharedPreferences.edit();
		prefEdit.putInt(Const.DYNAMIC_SERVICE_SLIDE_TYPE, silde);
		prefEdit.commit();
	}

	public String getYahooId() {
		String yahooId = sharedPreferences.getString(
				Const.DYNAMIC_SERVICE_YAHOO_ID, "");
		if(Global.DBG_DB)
			Log.d(TAG, "getYahooId()=" + yahooId);
		return yahooId;
	}

	public void setYahooId(String yahooId) {
		if(Global.DBG_DB)
			Log.d(TAG, "setYahooId(" + yahooId + ") start");
		SharedPreferences.Editor prefEdit = sharedPreferences.edit();
		prefEdit.putString(Const.DYNAMIC_SERVICE_YAHOO_ID, yahooId);
		prefEdit.commit();
	}

	public int getGuide() {
		// Defaults to 1 when nothing has been saved yet.
		int guide = sharedPreferences.getInt(
				Const.DYNAMIC_SERVICE_GUIDE, 1);
		if(Global.DBG_DB)
			Log.d(TAG, "getGuide()=" + guide);
		return guide;
	}

	public void setGuide(int guide) {
		if(Global.DBG_DB)
			Log.d(TAG, "setGuide(" + guide + ") start");
		SharedPreferences.Editor prefEdit = sharedPreferences.edit();
		prefEdit.putInt(Const.DYNAMIC_SERVICE_GUIDE, guide);
		prefEdit.commit();
	}

	public int getWifiOnly() {
		int wifiOnly = sharedPreferences.getInt(
				Const.DYNAMIC_SERVICE_WIFI_ONLY, 0);
		if(Global.DBG_DB)
			Log.d(TAG, "getWifiOnly()=" + wifiOnly);
		return wifiOnly;
	}

	public void setWifiOnly(int wifiOnly) {
		if(Global.DBG_DB)
			Log.d(TAG, "setWifiOnly(" + wifiOnly + ") start");
		SharedPreferences.Editor prefEdit = sharedPreferences.edit();
		prefEdit.putInt(Const.DYNAMIC_SERVICE_WIFI_ONLY, wifiOnly);
		prefEdit.commit();
	}

	public int getYahooIdTpye() {
		int yahoo_id_tpye = sharedPreferences.getInt(
				Const.DYNAMIC_SERVICE_YAHOO_ID_TYPE, 0);
		if(Global.DBG_DB)
			Log.d(TAG, "getYahooIdTpye()=" + yahoo_id_tpye);
		return yahoo_id_tpye;
	}

	public void setYahooIdTpye(int yahoo_id_tpye) {
		if(Global.DBG_DB)
			Log.d(TAG, "setYahooIdTpye(" + yahoo_id_tpye + ") start");
		SharedPreferences.Editor prefEdit = sharedPreferences.edit();
		prefEdit.putInt(Const.DYNAMIC_SERVICE_YAHOO_ID_TYPE, yahoo_id_tpye);
		prefEdit.commit();
	}

}

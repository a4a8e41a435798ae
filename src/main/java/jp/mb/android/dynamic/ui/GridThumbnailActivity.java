/*
 * Shows the thumbnails held by the running wallpaper service's image store in a grid, one cell per
 * entry, and closes itself as soon as the user leaves. onCreate takes the list straight from
 * DynamicWallPaperService.dim, so the service must have set that field before this screen opens. A
 * separate method, load, reads the micro thumbnail of every image in the device media store
 * through a cursor.
 */
package jp.mb.android.dynamic.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.utility.BitmapAdapter;
import jp.mb.android.dynamic.utility.DrawImageThumbnailDB;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

/**
 * 全画像サムネイル表示
 */
public class GridThumbnailActivity extends Activity implements AdapterView.OnItemClickListener
{
	private static final String TAG = "DynaGridThumbnailActivity";
	/**
	 * Thumbnail entries fetched from the service in onCreate; the adapter is built on this same
	 * list.
	 */
	private ArrayList<DrawImageThumbnailDB> list = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if( Global.DBG ) { Log.d(TAG, "onCreate() start"); }

		setContentView(R.layout.gridthumbnail);

		// dim is a static field of the service and is read here without a null check.
		list = DynamicWallPaperService.dim.getThumbnailImage();

		// グリッド表示
		BitmapAdapter adapter = new BitmapAdapter(getApplicationContext(), R.layout.list_item, list);
		GridView gridView = (GridView)findViewById(R.id.gridView1);
		gridView.setAdapter(adapter);
		// Taps reach onItemClick below, which only logs the position and row id.
		gridView.setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if( Global.DBG_DB ) { Log.d(TAG, "onItemClick(position="+position+", id="+id); }
	}

	/**
	 * 画像ロード
	 * @return
	 */
	private ArrayList<Bitmap> load()
	{
		// Walks the cursor from its first row, one step per row for getCount rows, asks the media
		// store for the MICRO_KIND thumbnail of each image id and collects the bitmaps in cursor
		// order.
		if( Global.DBG ) { Log.d(TAG, "load() start"); }
		ArrayList<Bitmap> list = new ArrayList<Bitmap>();

		ContentResolver cr = getContentResolver();
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// managedQuery hands the cursor to this activity's lifecycle, so it is not closed here.
		Cursor c = managedQuery(uri, null, null, null, null);

		if( Global.DBG ) { Log.d(TAG, "c.getCount()="+c.getCount()); }
		long id = 0;
		Bitmap bmp = null;

		c.moveToFirst();
		for( int i=0; i<c.getCount(); i++ )
		{
			id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
			// 対応する Thumbnail の画像を取得
			bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
			list.add(bmp);
			c.moveToNext();
		}

		return list;
	}


	@Override
	public void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		if( Global.DBG ) { Log.d(TAG, "onUserLeaveHint() start"); }
		// Finishing on the leave hint means pressing Home closes this screen instead of keeping it
		// in the back stack.
		this.finish();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if( Global.DBG ) { Log.d(TAG, "onResume() start"); }
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if( Global.DBG ) { Log.d(TAG, "onPause() start"); }
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if( Global.DBG ) { Log.d(TAG, "onDestroy() start"); }
	}

}

/*
 * Imports shared or opened images into the wallpaper image store. onCreate picks the path from the
 * intent action: VIEW and SEND take one Uri, decode it on a worker thread for a preview and wait
 * for the import button, while SEND_MULTIPLE hides both buttons and decodes and stores every Uri
 * in a background loop. Decoded images pass through the bmp field into importImage, which writes a
 * JPEG and a thumbnail through the service's store or, when the service is not running, through a
 * DrawImageManager opened for that one call. A static progress dialog spans each worker and is
 * dismissed when the screen is left or destroyed.
 */
package jp.mb.android.dynamic.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.utility.DrawImageManager;
import jp.mb.android.dynamic.utility.DrawObject;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

/**
 * 画像のインポート
 */
public class ImportActivity extends Activity
{
	private static final String TAG = "DynaImportActivity";
	/**
	 * Current source Uri; in the multiple path the worker overwrites it for each item in turn.
	 */
	private Uri uri;
	/**
	 * Uris taken from the EXTRA_STREAM list of a SEND_MULTIPLE intent.
	 */
	private ArrayList<Uri> uris;
	private ImageView imageView;
	/**
	 * Decoded image shared by the workers, the preview runnable and importImage; importImage may
	 * replace it with a scaled copy.
	 */
	private Bitmap bmp = null;
	private Button button01;
	private Button button02;

	// プログレスダイアログ
	private static ProgressDialog progDlg = null;
	/**
	 * Created on the main thread in onCreate, so runnables a worker posts to it run on the UI
	 * thread and may touch imageView.
	 */
	private Handler handler = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if( Global.DBG ) { Log.d(TAG, "onCreate() start"); }
		setContentView(R.layout.image_import);

		imageView = (ImageView)findViewById(R.id.view);

		// 引数が有るか無いかチェック
		Intent intent = getIntent();
		// The action decides the branch below; any other action shows the layout with nothing
		// loaded and no button listeners.
		String action = intent.getAction();

		// プログレスダイアログの設定
		progDlg = new ProgressDialog(this);
		progDlg.setMessage(getString(R.string.import_message));
		progDlg.setCanceledOnTouchOutside(false);
		// バックキーでインポート中止
		progDlg.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Keys other than Back return false, so the dialog handles them as usual.
				boolean ret = false;
				switch( keyCode )
				{
				case KeyEvent.KEYCODE_BACK:	// バックキー
					if( Global.DBG ) { Log.d(TAG, "KEYCODE_BACK"); }
					// This closes the whole activity, not just the dialog; onDestroy then
					// dismisses and clears the dialog.
					finish(); // 自分自身で終了
					ret = true;
					break;
				}
				return ret;
			}});

		handler = new Handler();

		// VIEW and SEND differ only in where the Uri comes from: the intent data here,
		// EXTRA_STREAM in the SEND branch.
		if( android.content.Intent.ACTION_VIEW.equals(action) )
		{
			try
			{
				if( Global.DBG ) { Log.d(TAG, "Intent.ACTION_VIEW receive"); }
				uri = intent.getData();
				// Returns at once, since decoding runs on a worker, so the buttons below are wired
				// while the image is still loading.
				onActionSend();
			}
			catch( Exception e )
			{
				Log.e(TAG, "onCreate()");
				e.printStackTrace();
				// finish only marks the activity to close; the button setup below still runs.
				finish();
			}
			// インポートボタン
			button01 = (Button)findViewById(R.id.button01);
			button01.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if( Global.DBG ) { Log.d(TAG, "button01.onClick(import) start"); }
					// Relies on bmp having been loaded by the onActionSend worker; until then, or
					// when the store refuses the image, the screen stays with an error toast.
					if( !importImage() )
					{
						Toast.makeText(ImportActivity.this, R.string.import_error, Toast.LENGTH_SHORT).show();
						return;
					}
					// インポート完了メッセージ
					Toast.makeText(ImportActivity.this, R.string.import_success, Toast.LENGTH_SHORT).show();
					// アクティビティ終了
					finish();
				}
			});
			// キャンセルボタン
			button02 = (Button)findViewById(R.id.button02);
			button02.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if( Global.DBG ) { Log.d(TAG, "button02.onClick(cancel) start"); }
					finish();
				}
			});
		}
		else if( android.content.Intent.ACTION_SEND.equals(action) )
		{
			// イメージ送信
			try
			{
				if( Global.DBG ) { Log.d(TAG, "Intent.ACTION_SEND receive"); }
				uri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
				onActionSend();
			}
			catch( Exception e )
			{
				Log.e(TAG, "onCreate()");
				e.printStackTrace();
				finish();
			}
			// インポートボタン
			button01 = (Button)findViewById(R.id.button01);
			button01.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if( Global.DBG ) { Log.d(TAG, "button01.onClick(import) start"); }
					if( !importImage() )
					{
						Toast.makeText(ImportActivity.this, R.string.import_error, Toast.LENGTH_SHORT).show();
						return;
					}
					// インポート完了メッセージ
					Toast.makeText(ImportActivity.this, R.string.import_success, Toast.LENGTH_SHORT).show();
					// アクティビティ終了
					finish();
				}
			});
			// キャンセルボタン
			button02 = (Button)findViewById(R.id.button02);
			button02.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if( Global.DBG ) { Log.d(TAG, "button02.onClick(cancel) start"); }
					finish();
				}
			});
		}
		else if( android.content.Intent.ACTION_SEND_MULTIPLE.equals(action) )
		{
			// 複数イメージ送信
			if( Global.DBG ) { Log.d(TAG, "Intent.ACTION_SEND_MULTIPLE receive"); }
			button01 = (Button)findViewById(R.id.button01);
			// Both buttons are hidden because this path stores every image itself and closes when
			// done.
			button01.setVisibility(View.INVISIBLE);
			button02 = (Button)findViewById(R.id.button02);
			button02.setVisibility(View.INVISIBLE);
			uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

			// The progress maximum and the worker's loop bound both come from this list's size.
			if( Global.DBG ) { Log.d(TAG, "uris.size()="+uris.size()); }
			onActionMultiple();
		}
	}

	/**
	 * Shows the dialog, then on a worker reads the rotation of uri, decodes it scaled against
	 * Global.width and Global.height and posts the preview to the UI thread; a null bitmap or any
	 * exception dismisses the dialog and finishes the screen.
	 */
	public void onActionSend()
	{
		if( progDlg != null )
		{
			progDlg.show();
		}
		// 画像の読み込みは別スレッドで行う
		new Thread(new Runnable()
		{
			public void run()
			{
				if( Global.DBG ) { Log.d(TAG, "Thread.Runn() start"); }
				// Read once, as in onActionMultiple.
				ProgressDialog dlg = progDlg;

				// Stays true unless a bitmap was decoded, so a failed decode ends the screen
				// instead of leaving the import button with no image.
				boolean bfinish = true;
				try
				{
					// 回転情報の取得
					int orientation = DrawObject.getOrientation(getApplicationContext(), uri);
					// A result of -1 from getOrientation is taken as unknown, and the file's EXIF
					// data is asked instead.
					if( orientation == -1 )
					{
						orientation = DrawObject.getExif(getApplicationContext(), uri);
					}
					if( Global.DBG ) { Log.d(TAG, "orientation="+orientation); }

					// Uri から Bitmap を取得
					bmp = DrawObject.getMatchBitmap(getApplicationContext(), uri, Global.width, Global.height, orientation, 1);

					if( bmp != null )
					{
						bfinish = false;
						// プレビュー表示
						handler.post(new Runnable()
						{
							public void run()
							{
								if( Global.DBG ) { Log.d(TAG, "bmp.getWidth()="+bmp.getWidth()+", bmp.getHeight()="+bmp.getHeight()); }
								imageView.setImageBitmap(bmp);
							}
						});
					}
				}
				catch( Exception e )
				{
					Log.e(TAG, "onActionSend()");
					e.printStackTrace();
				}
				// Reached whether or not the decode worked; on success the preview has only been
				// posted by now, not yet drawn.
				if( dlg != null )
				{
					dlg.dismiss();
				}
				if( bfinish )
				{
					// インポートできなかったので元に戻る
					finish();
				}
			}
		}).start();
	}

	/**
	 * インポート
	 */
	public boolean importImage()
	{
		// Stores bmp plus a thumbnail whose longer side is at most 128 px, with the aspect ratio
		// kept. Example: 1000x600 gives 128x76, because 600*0.128 = 76.8 is truncated. Errors are
		// logged and return false, as does a row that the store refuses.
		boolean ret = false;
		// Stays 1 unless the first JPEG exceeds the byte limit below.
		float fscale = 1f;
		try
		{
			int h = bmp.getHeight();
			int w = bmp.getWidth();
			// Square images over 128 take this branch, so 256x256 gives 128x128; images with both
			// sides at most 128 keep their size.
			if( w>=h && w>128)
			{
				double ratio = 128.0/(double)w;
				w = 128;
				h = (int)(h*ratio);
			}
			else if( h>w && h>128 )
			{
				double ratio = 128.0/(double)h;
				h = 128;
				w = (int)(w*ratio);
			}

			Bitmap thumbnail = Bitmap.createScaledBitmap(bmp, w, h, true);
			if( Global.DBG ) { Log.d(TAG, "thumbnail.getWidth()="+thumbnail.getWidth()+", thumbnail.getHeight()="+thumbnail.getHeight()); }
			// サイズ計測
			ByteArrayOutputStream out_image = new ByteArrayOutputStream();
			// This compression at quality 100 only measures the byte length; these bytes are not
			// stored.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out_image);
			byte byteIcon[] = out_image.toByteArray();

			// 大きすぎる場合は1M bytesまでにおさめる
			if( byteIcon.length>1000000 )
			{
				if( Global.DBG ) { Log.d(TAG, "byteIcon.length>1000000"); }
				// The factor applies to each side, and the byte length is not checked again
				// afterwards. Example: 2,500,000 bytes gives fscale 0.4, turning 2000x1500 into
				// 800x600. The thumbnail was made before this step, so it keeps its size.
				fscale = (float)1000000/(float)byteIcon.length;
				bmp = Bitmap.createScaledBitmap(
					bmp,
					(int)(bmp.getWidth()*fscale),
					(int)(bmp.getHeight()*fscale),
					false);
			}

			// 保存用に画像を圧縮
			ByteArrayOutputStream out_image1 = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out_image1);
			if( Global.DBG ) { Log.d(TAG, "fscale="+fscale+", bmp.getWidth()="+bmp.getWidth()+", bmp.getHeight()="+bmp.getHeight()); }

			// 保存用にサムネイルを圧縮
			ByteArrayOutputStream out_thumbnail = new ByteArrayOutputStream();
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out_thumbnail);

			if( DynamicWallPaperService.dim != null )
			{
				// The row id passed in is the value getMaxDBid returns, turned into a string.
				String id = ""+DynamicWallPaperService.dim.getMaxDBid();
				ret = DynamicWallPaperService.dim.importInsertImage(id, "import", out_image1, out_thumbnail, null);
				if( ret )
				{
					// Only a successful insert through the live service also calls its
					// resetImageIds.
					DynamicWallPaperService.resetImageIds();
				}
			}
			else
			{
				// サービスが動いていない場合は直接DBに保存
				if( Global.DBG ) { Log.d(TAG, "DynamicWallPaperService.dim is null"); }
				// The store is opened for this single insert and closed right after it.
				DrawImageManager dbm = new DrawImageManager(getApplicationContext());
				dbm.open();
				String id = ""+dbm.getMaxDBid();
				ret = dbm.importInsertImage(id, "import", out_image1, out_thumbnail, null);
				dbm.close();
			}
		}
		catch( Exception e )
		{
			Log.e(TAG, "importImage()");
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 選択された複数の画像をインポート
	 */
	public void onActionMultiple()
	{
		// Switches the dialog to a horizontal bar with one step per Uri before showing it.
		if( progDlg != null )
		{
			progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progDlg.setMax(uris.size());
			progDlg.show();
		}

		// 画像の読み込みとインポートは別スレッドで行う
		new Thread(new Runnable()
		{
			public void run()
			{
				if( Global.DBG ) { Log.d(TAG, "Thread.Runn() start"); }
				// The dialog is read once: leaving the screen sets the static field to null while
				// this loop runs.
				ProgressDialog dlg = progDlg;

				try
				{
					for( int i=0; i<uris.size(); i++ )
					{
						// importImage does not read uri; only bmp carries the image into it.
						uri = uris.get(i);

						// 回転情報の取得
						int orientation = DrawObject.getOrientation(getApplicationContext(), uri);
						if( orientation == -1 )
						{
							orientation = DrawObject.getExif(getApplicationContext(), uri);
						}
						if( Global.DBG ) { Log.d(TAG, "orientation="+orientation); }

						// Uri から Bitmap を取得
						bmp = DrawObject.getMatchBitmap(getApplicationContext(), uri, Global.width, Global.height, orientation, 1);

						if( bmp != null )
						{
							if( Global.DBG ) { Log.d(TAG, "bmp.getWidth()="+bmp.getWidth()+", bmp.getHeight()="+bmp.getHeight()); }
							// インポート
							importImage();
							// Frees the pixels once stored; if importImage swapped in a scaled
							// copy, that copy is the one recycled.
							bmp.recycle();
						}
						if( dlg != null )
						{
							// Progress advances for every Uri, including ones that did not decode.
							dlg.setProgress(i+1);
						}
					}
				}
				catch( Exception e )
				{
					Log.e(TAG, "onActionMultiple()");
					e.printStackTrace();
				}

				if( dlg != null )
				{
					dlg.dismiss();
				}
				// The screen closes once the loop ends or fails, with no result message.
				finish();
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if( Global.DBG ) { Log.d(TAG, "onActivityResult("+requestCode+", "+resultCode+") start"); }
		// Any result returned to this screen just closes it.
		this.finish();
	}

	@Override
	public void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		if( Global.DBG ) { Log.d(TAG, "onUserLeaveHint() start"); }
		// progDlg is static and cleared here; a worker still running holds its own reference,
		// so it goes on and dismisses the already dismissed dialog harmlessly.
		if( progDlg != null )
		{
			progDlg.dismiss();
			progDlg = null;
		}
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
		// progDlg is static, so the dialog this screen created is dismissed and the shared field
		// cleared when it is destroyed.
		if( progDlg != null )
		{
			progDlg.dismiss();
			progDlg = null;
		}
	}

}

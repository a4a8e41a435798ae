/*
 * Loads one grid thumbnail off the UI thread and shows it along with its checkbox state. execute
 * starts a worker thread that first asks DynamicWallPaperService.dim for a stored thumbnail by
 * purl and, if there is none, downloads url through getBitmap. It then posts the result back
 * through a Handler bound to the caller's thread. The worker and the posted runnables share the
 * bitmap field, and the worker calls ThumbnailActivity.taskdone once the post is queued.
 */
package jp.mb.android.dynamic.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.ui.ThumbnailActivity;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

/**
 * GridViewのイメージ取得を行う「非同期」タスク ImageDownloadTask（イメージダウンロードタスク）
 * 
 */
public class ImageDownloadTask {
	private static final String TAG = "DynaImageDownloadTask";
	private ImageView iv; // ImagviewオブジェクトへのImage取得
	private CheckBox cb; // CheckBoxオブジェクトへのStatus取得
	private String url; // ダウンロードURL
	private String purl; // プレビューURL
	private int position; // ダウンロードポジション
	private Bitmap bitmap;
	private InputStream is;

	public ImageDownloadTask(final ImageView iv, String purl, String url,
			int position, CheckBox cb) {
		if (Global.DBG) {
			Log.d(TAG, "ImageDownloadTask() start");
		}

		this.iv = iv;
		this.purl = purl;
		this.url = url;
		this.position = position;
		this.cb = cb;
	}

	public void execute() {
		if (Global.DBG) {
			Log.d(TAG, "execute() start");
		}
		// new Handler() binds to the Looper of the thread that calls execute, so execute must run
		// on a thread with a Looper (normally the UI thread) for the posted view updates to run
		// there.
		final Handler mHandler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {

				// SQLITEが存在するかどうかチェック
				is = DynamicWallPaperService.dim
						.selectThumbnailImage(ImageDownloadTask.this.purl);
				// A null stream means no thumbnail is stored for purl, so the full url is fetched
				// over HTTP instead; a stored stream that fails to decode also leaves bitmap null.
				if (is == null) {
					bitmap = getBitmap(url);
				} else {
					bitmap = BitmapFactory.decodeStream(is);
				}

				// Null covers both a failed download and undecodable data; in that case the image
				// is cleared and the box is unchecked.
				if (bitmap == null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (Global.DBG) {
								Log.d(TAG, "mHandler(" + position
										+ ").post(" + purl
										+ ") null start");
							}

							// http失敗した場合、nullでイメージを置き換える
							iv.setImageBitmap(null);
							cb.setChecked(false);
							iv.invalidate();
						}
					});
				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (Global.DBG) {
								Log.d(TAG, "mHandler(" + position
										+ ").post(" + purl
										+ ") start");
							}

							// 取得したイメージを設定する
							iv.setImageBitmap(bitmap);
							// データベースのステータスを確認する
							if(DynamicWallPaperService.dim.selectDeleteUrl(ImageDownloadTask.this.purl)) {
								cb.setChecked(false);
							} else {
								cb.setChecked(true);
							}
							iv.invalidate();

						}
					});
				}

				// Runs on the worker right after posting, so it can fire before the posted view
				// update has run on the handler's thread.
				ThumbnailActivity.taskdone();
			}
		}).start();
	};

	/**
	 * http経由でBitMap情報を取得する
	 * 
	 * @return 取得したBitmap、失敗した場合はnull
	 */
	public Bitmap getBitmap(String url) {
		if (Global.DBG) {
			Log.d(TAG, "getBitmap(" + url + ") start");
		}
		Bitmap img = null;

		// Any exception from URL parsing, connecting, the InputStream cast or decoding is printed
		// and swallowed, and the method returns null.
		try {
			URL imgUrl = new URL(url);
			BufferedInputStream bis = new BufferedInputStream((InputStream) imgUrl.getContent());
			img = BitmapFactory.decodeStream(bis);
			bis.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return img;
	}
}

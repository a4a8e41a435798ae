/*
 * Asks the user to confirm deleting one stored wallpaper image and shows the bitmap held in
 * Global.image as a preview. The record id arrives as the "dbid" extra. The delete button removes
 * that image and the ids tied to it on a worker thread while a progress dialog is up, then posts a
 * toast to the UI thread through the handler and finishes. The dialog lives in a static field so
 * that onUserLeaveHint and onDestroy can dismiss it, and the worker reads it once before they
 * clear it.
 */
package jp.mb.android.dynamic.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

public class DeleteActivity extends Activity {

	private static final String TAG = "DynaDeleteActivity";

	/**
	 * Created in onCreate on the UI thread, so the Runnable the worker thread posts runs on that
	 * thread and may show a Toast there.
	 */
	private Handler handler = null;
	private Button button01;
	private Button button02;
	private ImageView imageView;
	/**
	 * Record id from the "dbid" extra; it stays -1 when the intent or extra is missing, and then
	 * the delete button refuses to act.
	 */
	private int dbid;
	/**
	 * Static, so it is shared by every instance of this screen; it is set back to null once
	 * dismissed so that later null checks skip it.
	 */
	private static ProgressDialog progDlg = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Global.DBG)
			Log.d(TAG, "onCreate() start");

		// View を設定する
		setContentView(R.layout.delete);

		// プレビュー画面を設定する
		imageView = (ImageView) findViewById(R.id.view);
		// The preview is whatever bitmap Global.image holds at this moment; this screen does not
		// load the image for dbid itself.
		imageView.setImageBitmap(Global.image);

		Intent intent = getIntent();
		dbid = -1;
		if (null != intent) {
			dbid = intent.getIntExtra("dbid", -1);
			if (Global.DBG)
				Log.d(TAG, "dbid=" + dbid);
		}

		// A new dialog replaces whatever the static field held before, so the dialog shown always
		// belongs to the latest onCreate.
		progDlg = new ProgressDialog(this);
		progDlg.setMessage(getString(R.string.delete_wallpaper_message));
		progDlg.setCanceledOnTouchOutside(false);

		// Back while the dialog is up closes the whole screen, and returning true marks the key as
		// handled so the dialog does not act on it as well.
		progDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				boolean propagate = false;

				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (Global.DBG)
						Log.d(TAG, "KEYCODE_BACK");
					// 自身の Activity を破棄する
					finish();
					propagate = true;
				}

				return propagate;
			}

		});

		handler = new Handler();

		button01 = (Button) findViewById(R.id.button01);
		button01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Global.DBG)
					Log.d(TAG, "button01.onClick(delete) start");
				// Any negative id, including the -1 default, shows a toast and closes the screen
				// without reaching the delete calls.
				if (dbid < 0) {
					Toast.makeText(DeleteActivity.this, R.string.do_not_delete, Toast.LENGTH_SHORT).show();
					// 自身の Activity を破棄する
					finish();
				} else {
					if (null != progDlg)
						progDlg.show();

					// The delete calls run off the UI thread so the progress dialog keeps drawing
					// meanwhile; the dbid they use is the field set in onCreate.
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (Global.DBG)
								Log.d(TAG, "Thread.Runn() start");
							// Read once: leaving the screen sets the static field to null meanwhile.
							ProgressDialog dlg = progDlg;

							if (Global.DBG)
								Log.d(TAG, "dbid=" + dbid);

							// テーブルの削除
							// 周辺IDSの削除
							DynamicWallPaperService.dim.deleteUpdateImage(dbid);
							DynamicWallPaperService.deleteIdsbydbid(dbid);

							// プログレスダイアログの取り消し
							if (null != dlg)
								dlg.dismiss();

							// ハンドラを通して UI のスレッドに処理を依頼する
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (Global.DBG)
										Log.d(TAG, "Handler().post.run(RESULT_CANCELED) start");
									Toast.makeText(DeleteActivity.this, R.string.delete_wallpaper_done,
											Toast.LENGTH_SHORT).show();
								}
							});
							// 自身の Activity を破棄する
							finish();
						}

					}).start();
				}

			}
		});

		button02 = (Button) findViewById(R.id.button02);
		button02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Global.DBG)
					Log.d(TAG, "button02.onClick(cancel) start");
				// 自身の Activity を破棄する
				finish();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (Global.DBG)
			Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ") start");

		// 自身の Activity を破棄する
		finish();
	}

	// ユーザー操作で画面を離れる時に呼ばれる
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();

		if (Global.DBG)
			Log.d(TAG, "onUserLeaveHint() start");

		// プログレスダイアログの取り消し
		if (null != progDlg) {
			progDlg.dismiss();
			// Set to null so the null check in onDestroy skips a dialog that is already dismissed.
			progDlg = null;
		}
		// 自身の Activity を破棄する
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (Global.DBG)
			Log.d(TAG, "onResume() start");

	}

	@Override
	protected void onPause() {
		super.onPause();

		if (Global.DBG)
			Log.d(TAG, "onPause() start");

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (Global.DBG)
			Log.d(TAG, "onDestroy() start");

		// プログレスダイアログの取り消し
		if (null != progDlg) {
			// Covers a screen that is destroyed without onUserLeaveHint having run first, for
			// example after the back key or either button.
			progDlg.dismiss();
			progDlg = null;
		}
	}
}

/*
 * Restores .jpg backups from a directory into the database through DynamicWallPaperService.dim
 * while a progress dialog is shown. onPreExecute lists the directory and builds the dialog on the
 * UI thread. doInBackground restores each file inside one transaction. onPostExecute or
 * onCancelled then dismisses the dialog and clears the background flag. The dialog's buttons and
 * back key share state with the worker through bcancel and bbackgrand: cancelling stops the loop
 * before the next file, and choosing background suppresses the final summary.
 */
package jp.mb.android.dynamic.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;

import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

/**
 * 非同期タスクRESTORE処理
 * 
 */
public class RestoreTask extends AsyncTask<String, Integer, Long> implements
		DialogInterface.OnCancelListener {
	private static final String TAG = "DynRestoreTask";
	ProgressDialog dialog; // プログレスインジケータ
	String path;
	Context context;
	/**
	 * The expected total, used as the progress maximum; count, the number of directory entries the
	 * loop visits, is tracked separately.
	 */
	int cnt;
	File[] files;
	int count;
	/**
	 * bcancel is checked once per file in doInBackground, so cancelling takes effect before the
	 * next file. It is volatile because the dialog sets it on the UI thread.
	 */
	volatile boolean bcancel;
	/**
	 * Set by the background button; when true, onPostExecute skips the summary alert.
	 */
	boolean bbackgrand;

	public RestoreTask(Context context, String path, int cnt) {
		if (Global.DBG) {
			Log.d(TAG, "RestoreTask() start");
		}
		this.dialog = null;
		this.bcancel = false;
		this.bbackgrand = false;
		this.context = context;
		this.path = path;
		this.cnt = cnt;
	}

	// 処理開始（実際の処理の前）に呼ばれる
	@Override
	protected void onPreExecute() {
		if (Global.DBG) {
			Log.d(TAG, "onPreExecute() start");
		}

		this.bcancel = false;
		this.bbackgrand = false;
		File dir = new File(path);
		// Listing runs on the UI thread before the worker starts, so files and count stay fixed
		// for the whole loop; non-.jpg entries are included in count.
		files = dir.listFiles();
		// ディレクトリが存在しない場合は復元対象なし
		count = (files == null) ? 0 : files.length;

		dialog = new ProgressDialog(context);
		dialog.setTitle(context.getText(R.string.restore_title));
		dialog.setMessage(context.getText(R.string.restore_summary));
		dialog.setButton(context.getText(R.string.button_backgrand),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (Global.DBG) {
							Log.d(TAG, "onClick(backgrand) start");
						}
						bbackgrand = true;
						// Marks the restore as running in the background; onPostExecute and
						// onCancelled both reset it to 0.
						DynamicWallPaperService.dim.setBackgrand(1);
					}
				});
		dialog.setButton2(context.getText(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (Global.DBG) {
							Log.d(TAG, "onClick(cancel) start");
						}
						bcancel = true;
					}
				});

		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The maximum is the cnt given to the constructor, not count.
		dialog.setMax(cnt);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back is consumed and only sets bcancel, so the dialog stays open until the loop
				// stops and onPostExecute dismisses it.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (Global.DBG) {
						Log.d(TAG, "KEYCODE_BACK");
					}
					bcancel = true;
					return true;
				}
				return false;
			}
		});
		dialog.show();
	}

	@Override
	protected Long doInBackground(String... params) {
		if (Global.DBG) {
			Log.d(TAG, "doInBackground() start");
		}
		// This local shadows the field and counts only the files restoreImageSD reports as
		// restored.
		long cnt = 0;

		// BackupファイルをSDCARDから復元する
		DynamicWallPaperService.dim.beginTransaction();
		// The transaction opens before the loop and ends after it, so a break caused by bcancel
		// still reaches endTransaction.
		for (int i = 0; i < count; i++) {

			if (!this.bcancel) {
				// 定期的に停止状態のチェックを行う

				File file = files[i];
				if (file.getName().endsWith(".jpg")) {
					if(DynamicWallPaperService.dim.restoreImageSD(file)) {
						cnt++;
						// True at 9, 19, 29 and so on restored files, so image ids are reset after
						// the 9th success, again after the 19th, and so on every ten.
						if(cnt%10 == 9) {
							// メモリのクリア
							DynamicWallPaperService.resetImageIds();
						}
					}
				}
				// Reports i + 1 for every entry, .jpg or not, so progress follows the position in
				// files rather than the restored count.
				publishProgress(i + 1);
			} else {
				if (Global.DBG) {
					Log.d(TAG, "bcancel=true");
				}
				break;
			}
		}
		DynamicWallPaperService.dim.endTransaction();

		return cnt;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (Global.DBG) {
			Log.d(TAG, "onProgressUpdate - " + progress[0]);
		}
		this.dialog.setProgress(progress[0]); // プログレスバーに割合をセットする
	}

	@Override
	protected void onCancelled() {
		if (Global.DBG) {
			Log.d(TAG, "onCancelled");
		}

		// Runs instead of onPostExecute after cancel(true), so the dialog dismissal and the
		// background-flag reset are repeated here.
		DynamicWallPaperService.dim.endTransaction();
		this.dialog.dismiss();
		DynamicWallPaperService.dim.setBackgrand(0);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (Global.DBG) {
			Log.d(TAG, "Dialog onCancell... calling cancel(true)");
		}

		// cancel(true) makes AsyncTask deliver onCancelled rather than onPostExecute when the
		// worker finishes.
		this.cancel(true);
	}

	// 処理の終了後に呼ばれる
	@Override
	protected void onPostExecute(Long result) {
		if (Global.DBG) {
			Log.d(TAG, "onPostExecute() start");
		}

		
		this.dialog.dismiss();
		// 画像数を初期化
        DynamicWallPaperService.resetImageIds();
	
		DynamicWallPaperService.dim.setBackgrand(0);

		// The summary appears only when the user did not send the task to the background; result
		// fills the count in restore_message_finish, so 42 restored files show 42.
		if (!this.bbackgrand) {
			// 復帰完了のため、メッセージを表示
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.restore_title);
			builder.setMessage(context.getString(R.string.restore_message_finish, result));
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (Global.DBG) {
						Log.d(TAG, "onCancel() start");
					}
				}
			});
			builder.setPositiveButton(R.string.button_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							return;
						}
					});
			builder.create();
			builder.show();
		}
	}
}

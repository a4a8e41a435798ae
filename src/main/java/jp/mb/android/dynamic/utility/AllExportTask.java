/*
 * Saves every image whose id is listed in DynamicWallPaperService.ids by calling dim.saveImageSD
 * on a background thread, while a horizontal progress dialog tracks the count. onPreExecute takes
 * the count and builds the dialog, and doInBackground saves the images in list order, checking the
 * cancel flag before each one. onPostExecute dismisses the dialog, resets dim's background flag to
 * 0 and, unless the user chose to continue in the background, reports how many images were saved.
 */
package jp.mb.android.dynamic.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;

import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

public class AllExportTask extends AsyncTask<String, Integer, Long> implements DialogInterface.OnCancelListener {
	private static final String TAG = "DynAllExportTask";

	Context context;
	ProgressDialog dialog = null;
	/**
	 * Written by dialog listeners on the UI thread and read by the worker loop; volatile makes the
	 * change visible to that loop.
	 */
	volatile boolean bcancel = false;
	/**
	 * Set when the user sends the export to the background, which suppresses the final summary
	 * dialog.
	 */
	boolean bbackgrand = false;
	/**
	 * Size of ids taken once in onPreExecute; the loop and the progress maximum both use it rather
	 * than the live list size.
	 */
	int count;

	public AllExportTask( Context con ){
		if (Global.DBG) Log.d(TAG, "AllExportTask() start");
		context = con;
	}

	@Override
	protected void onPreExecute() {
		if (Global.DBG) Log.d(TAG, "onPreExecute() start");
		bcancel = false;
		count = DynamicWallPaperService.ids.size();
		dialog = new ProgressDialog(this.context);
		dialog.setTitle(context.getText(R.string.all_export_title));
		dialog.setMessage(context.getText(R.string.all_export_summary));
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// An AlertDialog button click also dismisses the dialog, so the export continues unseen;
		// setBackgrand(1) records this in dim until it is reset to 0 at the end.
		dialog.setButton(context.getText(R.string.button_backgrand), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (Global.DBG) Log.d(TAG, "onClick(backgrand) start");
				bbackgrand = true;
				DynamicWallPaperService.dim.setBackgrand(1);
			}
		});
		// Only raises the flag; the image being saved finishes, and the loop stops before the next
		// one.
		dialog.setButton2(context.getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (Global.DBG) Log.d(TAG, "onClick(cancel) start");
				bcancel = true;
			}
		});
		dialog.setMax(count);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		// Back sets the cancel flag and returns true, so the dialog's own back handling never sees
		// the key; other keys return false and are handled normally.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = true;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (Global.DBG) Log.d(TAG, "KEYCODE_BACK");
					bcancel = true;
					break;
				default:
					ret = false;
					break;
				}
				return ret;
			}
		});
		dialog.show();
	}

	@Override
	protected Long doInBackground(String... params) {
		if (Global.DBG) Log.d(TAG, "doInBackground() start");

		// Example: with count 5 and cancel set while the third image saves, the check at i=3
		// returns 3, the number of images actually saved.
		for (int i=0; i<count; i++) {
			if (bcancel == false) {
				int db_id = DynamicWallPaperService.ids.get(i).intValue();
				DynamicWallPaperService.dim.saveImageSD(db_id);
				publishProgress(i+1);
			}
			else {
				if (Global.DBG) Log.d(TAG, "bcancel=true");
				return (long) i ;
			}
		}
		return (long) count ;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		Log.d(TAG, "onProgressUpdate - "+progress[0]);
		dialog.setProgress(progress[0]);
	}

	@Override
	protected void onCancelled() {
		Log.d(TAG, "onCancelled");
		dialog.dismiss();
		DynamicWallPaperService.dim.setBackgrand(0);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Log.d(TAG, "Dialog onCancell... calling cancel(true)");
		this.cancel(true);
	}

	@Override
	protected void onPostExecute(Long result) {
		if (Global.DBG) Log.d(TAG, "onPostExecute() start");

		dialog.dismiss();
		DynamicWallPaperService.dim.setBackgrand(0);

		// The message is formatted with the saved count, for example 3 after a cancel or 5 for a
		// full run of five.
		if (bbackgrand == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.all_export_title);
			builder.setMessage(context.getString(R.string.all_export_message_finish, result));
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dia) {
					if (Global.DBG) Log.d(TAG, "onCancel() start");
				}
			});
			builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
				}
			});
			builder.create();
			builder.show();
		}
	}
}

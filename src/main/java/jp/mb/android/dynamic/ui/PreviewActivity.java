/*
 * Shows the wallpaper preview with save and cancel buttons for the record whose id arrives as the
 * "dbid" extra, defaulting to -1. Saving runs on a worker thread behind a progress dialog. It
 * stores the preview JPEG through DynamicWallPaperService.dim, reloads Global.image from the
 * stored data, sets the result and finishes. Toasts are posted back through a Handler made in
 * onCreate. The progress dialog is a static field that is dismissed and cleared when the user
 * leaves or the activity is destroyed.
 */
package jp.mb.android.dynamic.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

public class PreviewActivity extends Activity {
	private static final String TAG = "DynaPreviewActivity";

	/**
	 * Static, so it is shared by every instance of this activity; it is null after onUserLeaveHint
	 * or onDestroy.
	 */
	private static ProgressDialog progDlg = null;
	/**
	 * Created on the thread running onCreate, so runnables posted from the save thread run there.
	 */
	private Handler handler = null;
	private PreView preView;
	private int dbid;
	
 	@Override
 	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		setContentView(R.layout.preview);
 		if (Global.DBG) Log.d(TAG, "onCreate() start");
 		
  		preView = (PreView) findViewById(R.id.view);
 		
  		dbid = -1;
 		Intent intent = getIntent();
 		if(intent != null){
 			dbid = intent.getIntExtra("dbid", -1);
 			if (Global.DBG) Log.d(TAG, "dbid="+dbid);
 		}

 		progDlg = new ProgressDialog(PreviewActivity.this);
		progDlg.setMessage(getString(R.string.save_wallpaper_message));
		progDlg.setCanceledOnTouchOutside(false);
		// Pressing back while saving closes the activity, but the save thread keeps running.
		progDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean bRet = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (Global.DBG) Log.d(TAG, "KEYCODE_BACK");
					finish();
					bRet = true;
				}
				return bRet;
			}
		});

		handler = new Handler();
		
 			Button button01 = (Button) findViewById(R.id.button01);
 			button01.setOnClickListener(new View.OnClickListener() {
 				@Override
 				public void onClick(View view) {
 					if (Global.DBG) Log.d(TAG, "button01.onClick(save) start");
 					Intent intent = new Intent();
 					// With no record id there is nothing to save into, so the button acts as
 					// cancel.
 					if (dbid == -1) {
 			 			if (Global.DBG) Log.d(TAG, "setResult(RESULT_CANCELED)");
 			 			setResult(Activity.RESULT_CANCELED, intent);
 			 			finish();
 					} else {
 						if (progDlg != null) {
 							progDlg.setMessage(getString(R.string.save_wallpaper_message));
 							progDlg.show();
 						}
						new Thread(
								new Runnable() {
									public void run()
									{
										if (Global.DBG) Log.d(TAG, "Thread.Runn() start");
										// Read once: onDestroy sets the static field to null meanwhile.
										ProgressDialog dlg = progDlg;
										if (doSaveWallpaper()) {
				 							if (dlg != null) dlg.dismiss();
		 									Intent intent = new Intent();
											// The wallpaper service is pointed at this record only
											// after a successful save.
											DynamicWallPaperService.setIndexbydbid(dbid);
		 				 			 		setResult(Activity.RESULT_OK, intent);
											handler.post(
												new Runnable() {
													public void run() {
														if (Global.DBG) Log.d(TAG, "Handler().post.run(RESULT_OK) start");
													     Toast.makeText(PreviewActivity.this, R.string.save_wallpaper_done, Toast.LENGTH_SHORT).show();
													}
												}
											);
										} else {
				 							if (dlg != null) dlg.dismiss();
		 									Intent intent = new Intent();
		 				 			 		setResult(Activity.RESULT_CANCELED, intent);
		 				 			 		handler.post(
												new Runnable() {
													public void run() {
														if (Global.DBG) Log.d(TAG, "Handler().post.run(RESULT_CANCELED) start");
														Toast.makeText(PreviewActivity.this, R.string.save_wallpaper_error, Toast.LENGTH_SHORT).show();
													}
												}
											);
										}
										// Reached on both outcomes, so the activity closes whether
										// saving succeeded or failed.
										finish();
									}
								}
						).start();
 					}
 				}
 			});

 			Button button02 = (Button) findViewById(R.id.button02);
 			// Cancel sets RESULT_CANCELED without touching stored data or Global.image.
 			button02.setOnClickListener(new View.OnClickListener() {
 				@Override
 				public void onClick(View view) {
 					if (Global.DBG) Log.d(TAG, "button02.onClick(cancel) start");
 					Intent intent = new Intent();
 					setResult(Activity.RESULT_CANCELED, intent);
 					finish();
 				}
 			});
	}
 				 	
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
 		if (Global.DBG) Log.d(TAG, "onUserLeaveHint() start");
 		if (progDlg != null) {
 			progDlg.dismiss();
 			progDlg = null;
 		}
		finish();
	}
 				 	
	@Override
	protected void onResume() {
		super.onResume();
 		if (Global.DBG) Log.d(TAG, "onResume() start");
	}
 				 	
	@Override
	protected void onPause() {
		super.onPause();
 		if (Global.DBG) Log.d(TAG, "onPause() start");
	}
 				 	
	@Override
	protected void onDestroy() {
		super.onDestroy();
 		if (Global.DBG) Log.d(TAG, "onDestroy() start");
 		if (progDlg != null) {
 			progDlg.dismiss();
 			progDlg = null;
 		}
	}
	
	/**
	 * Returns true only when the store accepted the JPEG and the stored data decodes to a bitmap.
	 * A failed decode leaves Global.image null; a failed update leaves it unchanged.
	 */
	protected boolean doSaveWallpaper() {
		if (Global.DBG) Log.d(TAG, "doSaveWallpaper() start");
		boolean bret = false;
		if (DynamicWallPaperService.dim.updateDecoImage(dbid, preView.getPreViewBitmap())) {
			// イメージ用データ読み込み
			Global.image = BitmapFactory.decodeStream(DynamicWallPaperService.dim.getDecoImage(dbid));
			if (Global.image != null) {
				if (Global.DBG) Log.d(TAG, "setResult(RESULT_OK)");
				if (Global.DBG) Log.d(TAG, "dbid="+dbid+", image.w="+Global.image.getWidth()+", image.h="+Global.image.getHeight());
				bret = true;
			} else {
				if (Global.DBG) Log.d(TAG, "setResult(RESULT_CANCELED)");
			}
		} else {
			if (Global.DBG) Log.d(TAG, "setResult(RESULT_CANCELED)");
		}
		if (Global.DBG) Log.d(TAG, "doSaveWallpaper("+bret+") end");
		return bret;
	}
}

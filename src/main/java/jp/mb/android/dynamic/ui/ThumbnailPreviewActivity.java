/*
 * Shows a static thumbnail preview screen that closes when its only button is pressed or when the
 * user leaves the app, without setting any result.
 */
package jp.mb.android.dynamic.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;

public class ThumbnailPreviewActivity extends Activity {
	private static final String TAG = "DynaThumbnailPreviewActivity";

 	@Override
 	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		setContentView(R.layout.thumbnailpreview);
 		if (Global.DBG) Log.d(TAG, "onCreate() start");

 			Button button01 = (Button) findViewById(R.id.button01);
 			// Although it is logged as save, the button only closes the screen; nothing is stored.
 			button01.setOnClickListener(new View.OnClickListener() {
 				@Override
 				public void onClick(View view) {
 					if (Global.DBG) Log.d(TAG, "button01.onClick(save) start");
 					finish();
 				}
 			});
	}
 				 	
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
 		if (Global.DBG) Log.d(TAG, "onUserLeaveHint() start");
		// Finishing here means the preview is not waiting in the back stack when the user returns.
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
	}
}

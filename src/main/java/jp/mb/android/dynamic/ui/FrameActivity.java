/*
 * Displays the frame layout and does nothing else: any result that comes back or the user leaving
 * the screen finishes it, and the other lifecycle callbacks only log when Global.DBG is set.
 */
package jp.mb.android.dynamic.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;

public class FrameActivity extends Activity {

	private static final String TAG = "DynaFrameActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Global.DBG)
			Log.d(TAG, "onCreate() start");

		// View を設定する
		setContentView(R.layout.frame);
	}

	/**
	 * Every result closes the screen without looking at the codes or the intent, so the caller
	 * receives no data.
	 */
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
		// Leaving by user action finishes the screen rather than leaving it paused in the task.
		super.onUserLeaveHint();

		if (Global.DBG)
			Log.d(TAG, "onUserLeaveHint() start");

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

	}
}

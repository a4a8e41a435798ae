/*
 * Shows the deco layout with two image buttons: the second closes the screen, and a click on the
 * first is only logged when Global.DBG is on. Like the other decoration screens it finishes on any
 * returned result or when the user leaves it, and its resume, pause and destroy callbacks only
 * log.
 */
package jp.mb.android.dynamic.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;

import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.utility.DrawImageYahoo;

public class FavoriteActivity extends Activity {

	private static final String TAG = "DynaFavoriteActivity";

	ArrayList<DrawImageYahoo> list = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Global.DBG)
			Log.d(TAG, "onCreate() start");

		// View を設定する
		setContentView(R.layout.deco);

		// The casts require the deco layout to hold ImageButton views under button01 and button02;
		// any other view type there makes onCreate throw a ClassCastException.
		ImageButton button01 = (ImageButton) findViewById(R.id.button01);
		button01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Global.DBG)
					Log.d(TAG, "button01.onClick(save) start");
			}
		});

		ImageButton button02 = (ImageButton) findViewById(R.id.button02);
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

	/**
	 * Any result ends this screen, whatever its request or result code.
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
		// Leaving by user action finishes the screen, so it is not resumed later from the task.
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

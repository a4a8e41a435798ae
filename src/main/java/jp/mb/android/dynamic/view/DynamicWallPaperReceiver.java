/*
 * On every broadcast it gets, reloads the wallpaper service's static image id list and rewinds its
 * shared index to zero. It does this only while that service holds an open dim; otherwise it just
 * logs.
 */
package jp.mb.android.dynamic.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.mb.android.dynamic.Global;

public class DynamicWallPaperReceiver extends BroadcastReceiver {
	private static final String TAG = "DynamicWallPaperReceiver"; 

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Global.DBG)
			Log.d(TAG, "onReceive() start");
		if (DynamicWallPaperService.dim != null) {
			DynamicWallPaperService.resetImageIds();
			DynamicWallPaperService.resetIndex();
		} else {
			if (Global.DBG)
				Log.d(TAG, "DynamicWallPaperService.dim(3) is null");
		}
	}
}

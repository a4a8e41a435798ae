/*
 * Routes the user by whether the wallpaper service is running: with DynamicWallPaperService.dim
 * set, it opens the settings screen by action name and closes; otherwise a dialog asks whether to
 * open the system live wallpaper picker. Yes tries the picker's main activity first and falls back
 * to its list activity; No or cancelling just closes. The screen also closes whenever the user
 * leaves it.
 */
package jp.mb.android.dynamic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

public class InternetWallPaperSetting extends Activity
{
	private static final String TAG = "DynaInternetWallPaperSetting";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if( Global.DBG ) { Log.d(TAG, "onCreate() start"); }

		// A null dim is taken as the sign that the wallpaper service is not running.
		if( DynamicWallPaperService.dim == null )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(InternetWallPaperSetting.this);
			builder.setTitle(R.string.do_not_select_title);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if( Global.DBG ) { Log.d(TAG, "onCancel() start"); }
					InternetWallPaperSetting.this.finish();
				}
			});
			builder.setMessage(R.string.do_not_select_message);
			builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						if( Global.DBG ) { Log.d(TAG, "startActivity(4.0)"); }
						Intent intent = new Intent(Intent.ACTION_MAIN);
						// An explicit component in the system picker package; startActivity throws
						// if the device has no such activity, which sends control to the catch
						// below.
						intent.setClassName("com.android.wallpaper.livepicker", "com.android.wallpaper.livepicker.LiveWallpaperActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
					catch( Exception e )
					{
						// Any exception from the first start, not only a missing activity, falls
						// through to the list activity.
						if( Global.DBG ) { Log.d(TAG, "startActivity(2.3)"); }
						// 2.3 へのパスを切替
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.setClassName("com.android.wallpaper.livepicker", "com.android.wallpaper.livepicker.LiveWallpaperListActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try
						{
							startActivity(intent);
						}
						catch( Exception e2 )
						{
							// Neither picker is on this device: the screen just closes.
							Log.e(TAG, "onClick()");
							e2.printStackTrace();
						}
					}
					// Finishes after either picker start, or when neither could start, so returning
					// from the picker does not show this dialog again.
					InternetWallPaperSetting.this.finish();
				}
			});
			builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					InternetWallPaperSetting.this.finish();
				}
			});
			// The built dialog is dropped here; show builds a dialog again and displays it.
			builder.create();
			builder.show();
		}
		else
		{
			// DynamicWallPaperSetting へ遷移
			Intent intent = new Intent("jp.mb.android.dynamic.ui.DynamicWallPaperSetting");
			startActivity(intent);
			this.finish();
		}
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
	}

}

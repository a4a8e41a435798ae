/*
 * Runs one scripted session of the app under Robolectric and prints each step. The steps are the
 * launcher dialog, the wallpaper being shown, two timer firings that fetch images from the
 * image-search process, the wallpaper again, and the settings screen reached on a second launch.
 * save renders a screen to a PNG under target/, and printWallpaper reports the wallpaper's index
 * and image. Order matters: the wallpaper must exist before its alarm can be read and fired, and
 * stopImageSearch sits in finally so the child process is stopped even when a fetch step throws.
 */
package jp.mb.android.dynamic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.mb.android.dynamic.ui.DynamicWallPaperSetting;
import jp.mb.android.dynamic.ui.InternetWallPaperSetting;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

/**
 * Starts the app on Robolectric, the phone (README: how to start it). Not a test: it does the
 * phone's and the user's part and prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The user opens the app before the wallpaper is set.
		Robolectric.setupActivity(InternetWallPaperSetting.class);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		System.out.println("launcher: dialog \"" + message + "\" -> " + save(dialog.getWindow().getDecorView(), "launcher-dialog"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		System.out.println("launcher: Yes opened " + Phone.nextActivity().getComponent().getClassName());

		// In the picker the user sets the wallpaper: the home screen creates and shows it.
		WallpaperService.Engine engine = Phone.showWallpaper();
		printWallpaper(engine);

		// The wallpaper's fetch timer goes off twice (its first firing is skipped by design): the
		// second fetches images from the image search stand-in into the store.
		Phone.startImageSearch();
		try {
			Phone.connect(ConnectivityManager.TYPE_WIFI, "WIFI");
			Phone.deliverServices();
			AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
			// Reads the first scheduled alarm's PendingIntent and recovers the intent it wraps, so
			// the same timer intent can be delivered twice by hand.
			Intent timer = shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent();
			Phone.deliver(timer);
			Phone.deliver(timer);
			// After the second firing the app starts further services from its own threads. These
			// are awaited and delivered, and then so is the broadcast that follows.
			Phone.awaitServices();
			Phone.awaitBroadcasts();
		} finally {
			Phone.stopImageSearch();
		}
		System.out.println("timer: " + DynamicWallPaperService.dim.getImageCount() + " images stored for \""
				+ DynamicWallPaperService.dim.getKeyword() + "\"");
		// A hide and show cycle moves the wallpaper to its next image before it is reported again.
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		printWallpaper(engine);

		// The user opens the app again: it forwards to the settings screen.
		Robolectric.setupActivity(InternetWallPaperSetting.class);
		// On the second launch the app starts an activity instead of showing the dialog. That
		// recorded intent is replayed to open the settings screen.
		Intent forward = Phone.nextActivity();
		Activity settings = Phone.open(DynamicWallPaperSetting.class, forward);
		System.out.println("launcher: opened " + forward.getAction() + " -> " + save(settings.getWindow().getDecorView(), "settings"));
		Phone.stopWallpaper();
	}

	/** Double-taps the wallpaper and prints what it hands on to its menu. */
	private static void printWallpaper(WallpaperService.Engine engine) {
		Phone.doubleTap(engine::onTouchEvent);
		Intent menu = Phone.nextActivity();
		// -1 is both this default and the dbid the wallpaper sends for an image that is not from
		// the store.
		int dbid = menu.getIntExtra("dbid", -1);
		System.out.println("wallpaper: index " + menu.getIntExtra("index", -1) + ", "
				+ (dbid == -1 ? "built-in image" : "stored image dbid " + dbid) + ", "
				+ Global.image.getWidth() + "x" + Global.image.getHeight() + " on a " + Global.width + "x" + Global.height + " screen");
	}

	/** Draws the view into a bitmap the size of the screen and saves it as a PNG file under target/. */
	private static String save(View view, String name) throws Exception {
		DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		// The width is fixed to the screen and the height may not exceed it, so a dialog is drawn
		// at its natural height rather than filling the screen.
		view.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// target/ must already exist, because FileOutputStream does not create directories.
		File file = new File("target/" + name + ".png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}
}

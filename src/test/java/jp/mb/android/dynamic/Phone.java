package jp.mb.android.dynamic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import jp.mb.android.dynamic.service.DynamicService;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

/**
 * Test helper that does the phone's part: the home screen creates and shows the wallpaper, and the
 * system delivers the intents that the app starts. Robolectric only records those intents.
 */
public final class Phone {
	public static ServiceController<DynamicWallPaperService> wallpaper;

	private Phone() {
	}

	/** Creates the wallpaper service and its engine as the home screen does, and makes it visible. */
	public static WallpaperService.Engine showWallpaper() {
		wallpaper = Robolectric.buildService(DynamicWallPaperService.class).create();
		WallpaperService.Engine engine = wallpaper.get().onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** Ends the wallpaper service, as removing the wallpaper does; its static state goes with it. */
	public static void stopWallpaper() {
		if (wallpaper != null && DynamicWallPaperService.dim != null) {
			wallpaper.destroy();
		}
		wallpaper = null;
		DynamicWallPaperService.ids = null;
		DynamicWallPaperService.setIndex(0);
		Global.image = null;
	}

	/** Delivers every service intent that the app has started so far to DynamicService. */
	public static int deliverServices() {
		int count = 0;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Robolectric.buildService(DynamicService.class, intent).create().startCommand(0, ++count);
		}
		return count;
	}

	public static Intent nextActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the activity that an app's intent names, as the system would. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Runs the main looper until the condition holds, while the app's own threads work (at most 20 s). */
	public static boolean idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		ShadowLooper.idleMainLooper();
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			SystemClock.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return condition.getAsBoolean();
	}

	/** Two taps on the wallpaper, 100 ms apart. */
	public static void doubleTap(WallpaperService.Engine engine) {
		long t = SystemClock.uptimeMillis();
		touch(engine, t, t, MotionEvent.ACTION_DOWN, 100, 100);
		touch(engine, t, t + 50, MotionEvent.ACTION_UP, 100, 100);
		touch(engine, t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100);
		touch(engine, t + 150, t + 200, MotionEvent.ACTION_UP, 100, 100);
	}

	public static void touch(WallpaperService.Engine engine, long down, long time, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
		engine.onTouchEvent(e);
		e.recycle();
	}
}

/*
 * Static helpers that play the device's part around the app under Robolectric. They start and stop
 * a separate image-search process, build the wallpaper service and its engine, deliver recorded
 * service starts and broadcasts, fake the network state, store test images and make touch events.
 * The wallpaper controller is shared static state: showWallpaper sets it, storeImages uses the
 * store it created, and stopWallpaper must run after each test to reset it along with the
 * service's static list and index. Every await helper rests on idleUntil, which alternates
 * draining the main looper with short sleeps so the app's other threads can progress.
 */
package jp.mb.android.dynamic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.Socket;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import jp.mb.android.dynamic.service.DynamicService;
import jp.mb.android.dynamic.view.DynamicWallPaperReceiver;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

/**
 * Test helper that does the phone's part: the home screen creates and shows the wallpaper, and the
 * system delivers the intents that the app starts. Robolectric only records those intents.
 */
public final class Phone {
	/**
	 * Set by showWallpaper and cleared by stopWallpaper, so it is null between tests.
	 */
	public static ServiceController<DynamicWallPaperService> wallpaper;

	private static Process imageSearch;

	private Phone() {
	}

	/**
	 * Starts the image search stand-in (stubs/ImageSearch.java) as its own process and waits until
	 * it answers. Like Android, URL.getContent() then hands image bodies over as streams.
	 */
	public static void startImageSearch() throws Exception {
		try {
			// The factory can be installed only once per JVM, and a second call throws an Error;
			// catching it lets each test class call this method.
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
			// set by an earlier test class in this JVM
		}
		// Runs stubs/ImageSearch.java as a single-file source program on this JVM's own java
		// binary, passing it this JVM's trust store path and password; inheritIO sends its output
		// to the test log.
		imageSearch = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ImageSearch.java",
				System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"))
				.inheritIO().start();
		// Polls port 443 every 100 ms for up to 30 s. It rethrows the last connect failure at the
		// deadline, or at once if the process has already exited.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket socket = new Socket("localhost", 443)) {
				return;
			} catch (IOException notYet) {
				if (System.currentTimeMillis() > end || !imageSearch.isAlive()) throw notYet;
				Thread.sleep(100);
			}
		}
	}

	public static void stopImageSearch() throws Exception {
		// waitFor blocks until the process has really ended, so the port is free before a later
		// class starts the process again.
		imageSearch.destroy();
		imageSearch.waitFor();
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
		// The service is destroyed only if it was built and its store exists, but the static
		// fields below are reset in every case.
		if (wallpaper != null && DynamicWallPaperService.dim != null) {
			wallpaper.destroy();
		}
		wallpaper = null;
		DynamicWallPaperService.ids = null;
		DynamicWallPaperService.setIndex(0);
		Global.image = null;
	}

	/** Delivers one intent to DynamicService, as the system does for startService or an alarm. */
	public static void deliver(Intent intent) {
		// Each delivery builds a fresh service instance; startCommand passes flags 0 and start id
		// 1.
		Robolectric.buildService(DynamicService.class, intent).create().startCommand(0, 1);
	}

	/** Delivers every service intent that the app has started so far to DynamicService. */
	public static int deliverServices() {
		int count = 0;
		Intent intent;
		// getNextStartedService removes each intent it returns, so intents started during a
		// delivery are delivered in the same loop, and the loop ends once the queue is empty.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			deliver(intent);
			count++;
		}
		return count;
	}

	/** Connects the phone to a network of the given type, e.g. TYPE_WIFI named "WIFI", TYPE_MOBILE "mobile". */
	public static void connect(int type, String name) {
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(network, "mTypeName", name);
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(network);
	}

	/** Waits for the app's worker threads to start a service, then delivers it. */
	public static boolean awaitServices() {
		// peek leaves the intent queued for deliverServices. Returns false if none appears within
		// idleUntil's 20 s.
		return idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null)
				&& deliverServices() > 0;
	}

	/**
	 * Waits for the app to send a broadcast, and lets the phone deliver it to the manifest's
	 * DynamicWallPaperReceiver on the main thread. The phone records a broadcast just before it
	 * posts the delivery, so the main thread runs on for a moment after it shows.
	 */
	public static boolean awaitBroadcasts() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		if (!idleUntil(() -> !app.getBroadcastIntents().isEmpty())) {
			return false;
		}
		// A further 50 ms of looper idling gives the posted delivery time to run. The recorded
		// broadcasts are then cleared, so the next call waits for a new one.
		long delivered = System.currentTimeMillis() + 50;
		idleUntil(() -> System.currentTimeMillis() >= delivered);
		app.clearBroadcastIntents();
		return true;
	}

	public static Intent nextActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the activity that an app's intent names, as the system would. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// The intent is copied before it goes to the controller. setup runs the activity up to
		// resume, and the window gets focus before the looper is drained.
		T activity = Robolectric.buildActivity(cls, new Intent(intent)).setup().windowFocusChanged(true).get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/**
	 * Stores images of the given colours through the app's own store code (importInsertImage), a
	 * few milliseconds apart so that each has its own download time, and lets the wallpaper reload
	 * its list as the app does after storing. Returns their ids, oldest first.
	 */
	public static List<Integer> storeImages(String keyword, int... colours) throws InterruptedException {
		List<Integer> ids = new ArrayList<>();
		for (int colour : colours) {
			// Each image is 240x400 with a 48x80 thumbnail, both JPEG at quality 100. The url
			// joins the keyword and the colour in hex, for example "rose-ffff0000" for Color.RED,
			// so each colour gets its own row.
			Bitmap bitmap = Bitmap.createBitmap(240, 400, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(colour);
			ByteArrayOutputStream image = new ByteArrayOutputStream();
			ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, image);
			Bitmap.createScaledBitmap(bitmap, 48, 80, true).compress(Bitmap.CompressFormat.JPEG, 100, thumbnail);
			String url = keyword + "-" + Integer.toHexString(colour);
			DynamicWallPaperService.dim.importInsertImage(url, keyword, image, thumbnail, null);
			// getMaxDBid is read right after each insert, so the ids follow insert order.
			ids.add(DynamicWallPaperService.dim.getMaxDBid());
			Thread.sleep(2);
		}
		new DynamicWallPaperReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
		return ids;
	}

	/** Runs the main looper until the condition holds, while the app's own threads work (at most 20 s). */
	public static boolean idleUntil(BooleanSupplier condition) {
		// The condition is checked after every idle and once more at the end, so a condition that
		// became true on the last pass still counts after the deadline.
		long end = System.currentTimeMillis() + 20000;
		ShadowLooper.idleMainLooper();
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and keeps polling. Later sleeps then throw at once,
				// so the loop spins without pausing until the condition or the deadline.
				Thread.currentThread().interrupt();
			}
			ShadowLooper.idleMainLooper();
		}
		return condition.getAsBoolean();
	}

	/** Two taps, 100 ms apart, on the wallpaper (engine::onTouchEvent) or a view (view::dispatchTouchEvent). */
	public static void doubleTap(Consumer<MotionEvent> target) {
		// The first tap lasts 50 ms, and the second starts at t+150, 100 ms after the first up.
		// Each event carries its own tap's down time, all at (100, 100).
		long t = SystemClock.uptimeMillis();
		touch(target, t, t, MotionEvent.ACTION_DOWN, 100, 100);
		touch(target, t, t + 50, MotionEvent.ACTION_UP, 100, 100);
		touch(target, t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100);
		touch(target, t + 150, t + 200, MotionEvent.ACTION_UP, 100, 100);
	}

	public static void touch(Consumer<MotionEvent> target, long down, long time, int action, float x, float y) {
		// The event is recycled once the target returns, so a target must not keep it.
		MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
		target.accept(e);
		e.recycle();
	}
}

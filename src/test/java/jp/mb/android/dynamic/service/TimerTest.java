/*
 * Exercises DynamicService's alarm handling against the image-search process, which is started
 * once per class. The tests cover scheduling by interval type, the skipped first firing, a fetch
 * of five images, the Wi-Fi-only setting, removing rows that lack an image, and the store's limit
 * of one hundred. setUp connects Wi-Fi, shows the wallpaper, sets the keyword and delivers the
 * services the wallpaper started. fire then replays the scheduled alarm's saved intent as a fresh
 * service start, after asserting that exactly one alarm exists.
 */
package jp.mb.android.dynamic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.mb.android.dynamic.Phone;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

	@BeforeClass
	public static void startImageSearch() throws Exception {
		Phone.startImageSearch();
	}

	@AfterClass
	public static void stopImageSearch() throws Exception {
		Phone.stopImageSearch();
	}

	@Before
	public void setUp() {
		Phone.connect(ConnectivityManager.TYPE_WIFI, "WIFI");
		Phone.showWallpaper();
		DynamicWallPaperService.dim.setKeyword("rose");
		Phone.deliverServices();
	}

	@After
	public void tearDown() {
		Phone.stopWallpaper();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
	}

	private static ShadowAlarmManager.ScheduledAlarm alarm() {
		// Fails unless exactly one alarm is scheduled, so a new interval must replace the earlier
		// alarm rather than add a second one.
		assertEquals(1, alarms().getScheduledAlarms().size());
		return alarms().getScheduledAlarms().get(0);
	}


	private static void setInterval(int type, long time) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DynamicService.class);
		intent.setAction("jp.mb.android.dynamic.DYNAMIC_SERVICE_SET_INTERVAL");
		intent.putExtra("DYNAMIC_SERVICE_INTERVAL_TYPE", type);
		intent.putExtra("DYNAMIC_SERVICE_INTERVAL_TIME", time);
		intent.putExtra("DYNAMIC_SERVICE_INTERVAL_NOT_NOW", 0);
		Phone.deliver(intent);
	}

	/** The alarm goes off: the phone starts the service with the alarm's intent. */
	private static void fire() {
		Phone.deliver(shadowOf(alarm().operation).getSavedIntent());
	}

	private static boolean nothingStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null;
	}

	@Test
	public void setIntervalSchedulesTheAlarmByType() {
		// repeat[type] is the expected interval for types 1 to 3. Slot 0 is unused, since type 0
		// cancels the alarm.
		long[] repeat = { 0, 600000L, 3600000L, 10800000L };
		for (int type = 1; type <= 3; type++) {
			setInterval(type, 0L);
			ShadowAlarmManager.ScheduledAlarm alarm = alarm();
			assertEquals(repeat[type], alarm.interval);
			// Types 1 to 3 trigger about 10 ms from now, checked within 1 s. Type 4 takes the
			// given time as its trigger and repeats every 86400000 ms.
			assertEquals(System.currentTimeMillis() + 10L, alarm.triggerAtTime, 1000L);
			assertEquals("jp.mb.android.dynamic.DYNAMIC_SERVICE_TIMER_START", shadowOf(alarm.operation).getSavedIntent().getAction());
		}
		setInterval(4, 1234567L);
		assertEquals(1234567L, alarm().triggerAtTime);
		assertEquals(86400000L, alarm().interval);
		setInterval(0, 0L);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void timerSkipsOneFiringThenFetchesFiveImages() {
		fire();
		assertTrue("the wallpaper's NOT_NOW skips the first firing", nothingStarted());
		fire();
		assertTrue(Phone.awaitServices());
		assertTrue(Phone.awaitBroadcasts());
		// These counts are read only after the broadcast is delivered, because the wallpaper's id
		// list is reloaded by its receiver.
		assertEquals(5, DynamicWallPaperService.dim.getCountbyKeyword("rose"));
		assertEquals(5, DynamicWallPaperService.ids.size());
		assertEquals(6, DynamicWallPaperService.dim.getStart());
		// no Yahoo id is stored: the stand-in answers 403 and Google's search, 0-based, stands in
		assertNotNull(DynamicWallPaperService.dim.selectImage("http://localhost/image/rose-field.jpg"));
		assertNotNull(DynamicWallPaperService.dim.selectImage("http://localhost/image/rose-dusk.jpg"));
	}

	@Test
	public void wifiOnlyFetchesNothingOverMobile() {
		fire();
		// The first fire is the skipped one. The second, on mobile with Wi-Fi-only set, starts
		// nothing, and the third, back on Wi-Fi, starts a service.
		DynamicWallPaperService.dim.setWifiOnly(1);
		Phone.connect(ConnectivityManager.TYPE_MOBILE, "mobile");
		fire();
		assertTrue(nothingStarted());
		Phone.connect(ConnectivityManager.TYPE_WIFI, "WIFI");
		fire();
		// Only checks that a service was started; it is not delivered, so nothing is fetched.
		assertTrue(Phone.idleUntil(() -> !nothingStarted()));
	}

	@Test
	public void deleteNullRemovesRowsWithoutTheirImage() {
		String url = "http://localhost/image/sea-blue.jpg";
		assertTrue(DynamicWallPaperService.dim.downloadInsertThumbnailImage(url, "http://localhost/thumbnail/sea-blue.jpg", "sea"));
		assertEquals(1, DynamicWallPaperService.dim.getCountbyKeyword("sea"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DynamicService.class);
		intent.setAction("jp.mb.android.dynamic.DYNAMIC_SERVICE_DELETE_NULL");
		Phone.deliver(intent);
		assertEquals(0, DynamicWallPaperService.dim.getCountbyKeyword("sea"));
		// DELETE_NULL also sends a broadcast, which is awaited and cleared here.
		assertTrue(Phone.awaitBroadcasts());
	}

	@Test
	public void storeKeepsAtMostOneHundredImages() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// A hundred old rows, 2 ms apart, fill the store. After a fetch of five the store still
		// holds 100 rows with all five rose rows, so five old rows are gone; the old4 and old5
		// checks mark that the oldest five went.
		for (int i = 0; i < 100; i++) {
			ByteArrayOutputStream image = new ByteArrayOutputStream();
			ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, image);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, thumbnail);
			assertTrue(DynamicWallPaperService.dim.importInsertImage("old" + i, "old", image, thumbnail, null));
			Thread.sleep(2);
		}
		fire();
		fire();
		assertTrue(Phone.awaitServices());
		assertTrue(Phone.awaitBroadcasts());
		assertEquals(100, DynamicWallPaperService.dim.getImageCount());
		assertEquals(5, DynamicWallPaperService.dim.getCountbyKeyword("rose"));
		assertEquals(0, DynamicWallPaperService.dim.selectUrl("old4"));
		assertEquals(2, DynamicWallPaperService.dim.selectUrl("old5"));
	}
}

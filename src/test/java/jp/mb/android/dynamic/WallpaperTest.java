/*
 * Checks the live wallpaper engine through made-up gestures. Flings step through the stored images
 * with wrap-around, the guide toast shows once when it is on, the receiver reloads the image list
 * only while the service runs, and an empty store shows built-in images in turn. A double tap is
 * the probe: the activity it starts carries index and dbid extras, and Global.image then holds the
 * bitmap being shown. Every test builds the wallpaper through Phone, and tearDown resets the
 * shared static state.
 */
package jp.mb.android.dynamic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.List;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.mb.android.dynamic.view.DynamicWallPaperReceiver;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

	@After
	public void tearDown() {
		Phone.stopWallpaper();
	}

	/** The image that the double tap hands on shows the colour of the given built-in image. */
	private static void assertShows(WallpaperService.Engine engine, int index, int drawable) {
		Phone.doubleTap(engine::onTouchEvent);
		Intent menu = Phone.nextActivity();
		assertEquals("jp.mb.android.dynamic.ui.DemandSetting", menu.getAction());
		// -2 as the default tells a missing extra apart from the -1 that marks a built-in image.
		assertEquals(index, menu.getIntExtra("index", -2));
		assertEquals(-1, menu.getIntExtra("dbid", -2));
		int expected = BitmapFactory.decodeResource(
				RuntimeEnvironment.getApplication().getResources(), drawable).getPixel(0, 0);
		assertNotNull(Global.image);
		// The shown bitmap is sampled at its centre and the drawable at its top-left corner, so
		// the two are compared by colour, not pixel by pixel.
		assertEquals(expected, Global.image.getPixel(Global.image.getWidth() / 2, Global.image.getHeight() / 2));
	}

	/** Double-taps the wallpaper and returns the index and dbid that it hands on to its menu. */
	static int[] shown(WallpaperService.Engine engine) {
		Phone.doubleTap(engine::onTouchEvent);
		Intent menu = Phone.nextActivity();
		return new int[] { menu.getIntExtra("index", -2), menu.getIntExtra("dbid", -2) };
	}

	private static void fling(WallpaperService.Engine engine, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		// Five events 10 ms apart, each moved by (dx, dy) from the one before, starting at (160,
		// 240). dx 40, for example, is a 160 px move to the right over 40 ms.
		for (int i = 0; i <= 4; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			Phone.touch(engine::onTouchEvent, t, t + 10 * i, action, 160 + dx * i, 240 + dy * i);
		}
	}

	@Test
	public void flingsStepThroughTheStoredImagesAndWrap() throws Exception {
		WallpaperService.Engine engine = Phone.showWallpaper();
		List<Integer> ids = Phone.storeImages("rose", Color.RED, Color.GREEN, Color.BLUE);
		// newest first: index 0 is BLUE, 1 GREEN, 2 RED
		fling(engine, 40, 0);
		assertArrayEquals(new int[] { 1, ids.get(1) }, shown(engine));
		fling(engine, 0, -40);
		assertArrayEquals(new int[] { 2, ids.get(0) }, shown(engine));
		fling(engine, 40, 5);
		assertArrayEquals(new int[] { 0, ids.get(2) }, shown(engine));
		fling(engine, -40, 0);
		assertArrayEquals(new int[] { 2, ids.get(0) }, shown(engine));
		fling(engine, 5, 40);
		assertArrayEquals(new int[] { 1, ids.get(1) }, shown(engine));
		// Index 1 is the GREEN image. The loose bounds allow for JPEG error in each channel.
		int pixel = Global.image.getPixel(Global.image.getWidth() / 2, Global.image.getHeight() / 2);
		assertTrue(Color.green(pixel) > 240 && Color.red(pixel) < 16 && Color.blue(pixel) < 16);
	}

	@Test
	public void guideToastShowsOnTheFirstTouchesOnlyWhenOn() {
		WallpaperService.Engine engine = Phone.showWallpaper();
		// Guide 0 keeps the toast off. Once guide is 1, the next touch shows it and a further
		// touch adds none, so the count stays at 1.
		DynamicWallPaperService.dim.setGuide(0);
		long t = SystemClock.uptimeMillis();
		Phone.touch(engine::onTouchEvent, t, t, MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(0, ShadowToast.shownToastCount());
		DynamicWallPaperService.dim.setGuide(1);
		Phone.touch(engine::onTouchEvent, t + 1000, t + 1000, MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals("Double tap for the menu, fling for the next image", ShadowToast.getTextOfLatestToast());
		Phone.touch(engine::onTouchEvent, t + 2000, t + 2000, MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void receiverReloadsTheListOnlyWhileTheWallpaperRuns() throws Exception {
		WallpaperService.Engine engine = Phone.showWallpaper();
		Phone.storeImages("rose", Color.RED, Color.GREEN);
		fling(engine, 40, 0);
		Phone.storeImages("sea", Color.BLUE);
		// After the second store the list holds all 3 ids, and the shown index is back at 0
		// although the fling had moved it to 1.
		assertEquals(3, DynamicWallPaperService.ids.size());
		assertEquals(0, shown(engine)[0]);

		Phone.stopWallpaper();
		// Once stopWallpaper has set ids to null, a receive leaves it null.
		new DynamicWallPaperReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
		assertNull(DynamicWallPaperService.ids);
	}

	@Test
	public void emptyStoreShowsBuiltInImagesInTurn() {
		WallpaperService.Engine engine = Phone.showWallpaper();
		// mWindowFlags is read from the engine by reflection; FLAG_NOT_TOUCHABLE must be clear so
		// the engine takes touch events.
		int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
		assertEquals("touch events on", 0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		// The first show is index 1, not 0, and one hide and show cycle moves it on to index 2.
		assertShows(engine, 1, R.drawable.image02);

		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		assertShows(engine, 2, R.drawable.image03);
	}
}

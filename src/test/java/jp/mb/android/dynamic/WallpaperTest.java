package jp.mb.android.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.service.wallpaper.WallpaperService;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

	@After
	public void tearDown() {
		Phone.stopWallpaper();
	}

	/** The image that the double tap hands on shows the colour of the given built-in image. */
	private static void assertShows(WallpaperService.Engine engine, int index, int drawable) {
		Phone.doubleTap(engine);
		Intent menu = Phone.nextActivity();
		assertEquals("jp.mb.android.dynamic.ui.DemandSetting", menu.getAction());
		assertEquals(index, menu.getIntExtra("index", -2));
		assertEquals(-1, menu.getIntExtra("dbid", -2));
		int expected = BitmapFactory.decodeResource(
				RuntimeEnvironment.getApplication().getResources(), drawable).getPixel(0, 0);
		assertNotNull(Global.image);
		assertEquals(expected, Global.image.getPixel(Global.image.getWidth() / 2, Global.image.getHeight() / 2));
	}

	@Test
	public void emptyStoreShowsBuiltInImagesInTurn() {
		WallpaperService.Engine engine = Phone.showWallpaper();
		int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
		assertEquals("touch events on", 0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		assertShows(engine, 1, R.drawable.image02);

		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		assertShows(engine, 2, R.drawable.image03);
	}
}

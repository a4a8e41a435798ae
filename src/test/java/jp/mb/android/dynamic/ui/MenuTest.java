/*
 * Exercises the on-demand menu that a double tap on the live wallpaper opens. setUp shows the
 * wallpaper, stores three rose images and makes it reload. The wallpaper's list then runs newest
 * first (BLUE, GREEN, RED), and the shown image is GREEN, whose dbid is ids.get(1). Tests
 * double-tap the engine, open DemandSetting with the intent the tap started, pick a dialog item
 * and check the screen it starts. The gallery tests feed the gallery's result back into the menu
 * and double-tap again to learn which image the wallpaper shows next.
 */
package jp.mb.android.dynamic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Gallery;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.Phone;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * The engine of the shown wallpaper. Touches and visibility changes go straight to it.
	 */
	private WallpaperService.Engine engine;
	private List<Integer> ids;
	/**
	 * The menu opened by the last choose call. back hands the gallery's result to it, so choose
	 * must run before back.
	 */
	private DemandSetting menu;

	@Before
	public void setUp() throws Exception {
		engine = Phone.showWallpaper();
		ids = Phone.storeImages("rose", Color.RED, Color.GREEN, Color.BLUE);
		Phone.deliverServices();
		// the wallpaper comes back into view and shows index 1 of the reloaded list, GREEN
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
	}

	@After
	public void tearDown() {
		Phone.stopWallpaper();
	}

	/** Double-taps the wallpaper and opens the menu that it asks for. */
	private DemandSetting menu() {
		// The double tap makes the engine start DemandSetting. That intent, carrying the shown
		// image's index and dbid, is read off and opened.
		Phone.doubleTap(engine::onTouchEvent);
		return Phone.open(DemandSetting.class, Phone.nextActivity());
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Chooses a menu item and returns the screen that it starts. */
	private Intent choose(int item) {
		menu = menu();
		// clickOnItem picks an entry of the list dialog. Idling then lets the started activity be
		// recorded before it is read.
		shadowOf(dialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
		// Null when the item started nothing.
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void eachItemStartsItsScreen() {
		Intent trim = choose(0);
		assertEquals("jp.mb.android.dynamic.ui.TrimingActivity", trim.getAction());
		// Trim and delete carry the dbid of the shown GREEN image. The gallery and the three pages
		// carry its list index, 1.
		assertEquals((int) ids.get(1), trim.getIntExtra("dbid", -1));
		// Trim also leaves the shown image in Global.image.
		assertNotNull(Global.image);
		Intent delete = choose(1);
		assertEquals("jp.mb.android.dynamic.ui.DeleteActivity", delete.getAction());
		assertEquals((int) ids.get(1), delete.getIntExtra("dbid", -1));
		Intent gallery = choose(2);
		assertEquals("jp.mb.android.dynamic.ui.GalleryThumbnailActivity", gallery.getAction());
		assertEquals(1, gallery.getIntExtra("index", -1));
		// Item 3 is the keyword dialog, which keywordDialogResetsTheStartOnlyForANewKeyword
		// covers.
		assertEquals("jp.mb.android.dynamic.ui.DynamicWallPaperSetting", choose(4).getAction());
		String[] pages = { "FrameActivity", "EffectActivity", "FavoriteActivity" };
		for (int i = 0; i < 3; i++) {
			Intent page = choose(5 + i);
			assertEquals("jp.mb.android.dynamic.ui." + pages[i], page.getAction());
			assertEquals(1, page.getIntExtra("index", -1));
		}
	}

	@Test
	public void trimAndDeleteRefuseWithoutAStoredImage() {
		for (int item = 0; item < 2; item++) {
			// A dbid of -1 marks an image not in the store. Both trim (item 0) and delete (item 1)
			// must refuse with a toast, start nothing and close.
			DemandSetting menu = Phone.open(DemandSetting.class,
					new Intent("jp.mb.android.dynamic.ui.DemandSetting").putExtra("index", 1).putExtra("dbid", -1));
			shadowOf(dialog()).clickOnItem(item);
			ShadowLooper.idleMainLooper();
			assertNull(shadowOf(menu).getNextStartedActivity());
			assertEquals("This image is built in and cannot be changed.", ShadowToast.getTextOfLatestToast());
			assertTrue(menu.isFinishing());
		}
	}

	@Test
	public void deleteRemovesTheShownImageAndCancelKeepsIt() {
		Intent request = choose(1);
		// The same request serves both screens. button02 cancels and leaves all three images.
		DeleteActivity cancel = Phone.open(DeleteActivity.class, request);
		cancel.findViewById(R.id.button02).performClick();
		assertTrue(cancel.isFinishing());
		assertEquals(3, DynamicWallPaperService.dim.getImageCount());

		DeleteActivity delete = Phone.open(DeleteActivity.class, request);
		delete.findViewById(R.id.button01).performClick();
		assertTrue(Phone.idleUntil(delete::isFinishing));
		assertEquals(2, DynamicWallPaperService.dim.getImageCount());
		// GREEN is gone from both the wallpaper's list and the store, which keep the newest-first
		// order BLUE, RED.
		assertEquals(List.of(ids.get(2), ids.get(0)), DynamicWallPaperService.ids);
		assertEquals(List.of(ids.get(2), ids.get(0)), DynamicWallPaperService.dim.getImageIds());
	}

	/** Opens the gallery from the menu, as item 2 does, and lets it load the image on show. */
	private GalleryThumbnailActivity gallery(Intent request) {
		GalleryThumbnailActivity gallery = Phone.open(GalleryThumbnailActivity.class, request);
		// Advances the main looper clock 250 ms so that delayed work posted when the gallery shows
		// has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		return gallery;
	}

	/** Backs out of the gallery to the menu and returns the dbid of the image that the wallpaper shows next. */
	private int back(Intent request, GalleryThumbnailActivity gallery) {
		// Back is sent as a key press, and the gallery must answer with RESULT_OK and a result
		// intent.
		gallery.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		shadowOf(menu).receiveResult(request, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		// Hiding and showing the wallpaper makes it reload and take up the menu's choice, as in
		// setUp.
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		Phone.doubleTap(engine::onTouchEvent);
		// The next double tap's intent names the image now shown.
		return Phone.nextActivity().getIntExtra("dbid", -1);
	}

	@Test
	public void galleryBackOnTheNewestImageShowsThatImage() {
		Intent request = choose(2);
		GalleryThumbnailActivity gallery = gallery(request);
		// the user scrolls the gallery to the newest image, BLUE
		((Gallery) gallery.findViewById(R.id.galleryView)).setSelection(0);
		// Lets the delayed work from the selection settle before backing out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertEquals((int) ids.get(2), back(request, gallery));
	}

	@Test
	public void galleryBackAfterAFlingShowsTheFlungToImage() {
		Intent request = choose(2);
		GalleryThumbnailActivity gallery = gallery(request);
		// the gallery opens on the wallpaper's GREEN; a fling to the left on the large image goes on to RED
		long t = SystemClock.uptimeMillis();
		// Five events 10 ms apart move x from 200 to 40, 160 pixels left in 40 ms. The test
		// expects the gallery to treat this as a fling to the older image.
		for (int i = 0; i <= 4; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			Phone.touch(gallery.findViewById(R.id.view)::dispatchTouchEvent, t, t + 10 * i, action, 200 - 40 * i, 200);
		}
		ShadowLooper.idleMainLooper();
		// RED is ids.get(0), the oldest of the three.
		assertEquals((int) ids.get(0), back(request, gallery));
	}

	@Test
	public void keywordDialogResetsTheStartOnlyForANewKeyword() throws Exception {
		// Seven sea images join the three rose ones, so the new keyword has stored images of its
		// own.
		Phone.storeImages("sea", Color.CYAN, Color.MAGENTA, Color.YELLOW, Color.GRAY, Color.WHITE, Color.BLACK, Color.DKGRAY);
		String[] typed = { "rose", "sea" };
		// rose is the keyword already set, so only the second pass changes anything.
		for (String keyword : typed) {
			DemandSetting menu = menu();
			shadowOf(dialog()).clickOnItem(3);
			AlertDialog keywordDialog = dialog();
			((EditText) shadowOf(keywordDialog).getView()).setText(keyword);
			keywordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(menu.isFinishing());
		}
		assertEquals("sea", DynamicWallPaperService.dim.getKeyword());
		assertEquals(6, DynamicWallPaperService.dim.getStart());
		// Only one interval service was started, by the change to sea, and its interval type is 3.
		Intent interval = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("jp.mb.android.dynamic.DYNAMIC_SERVICE_SET_INTERVAL", interval.getAction());
		assertEquals(3, interval.getIntExtra("DYNAMIC_SERVICE_INTERVAL_TYPE", -1));
		assertNull("the same keyword sends nothing", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		menu();
		shadowOf(dialog()).clickOnItem(3);
		// Cancelling the keyword dialog opens the search screen instead.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("jp.mb.android.dynamic.ui.ThumbnailActivity", Phone.nextActivity().getAction());
	}
}

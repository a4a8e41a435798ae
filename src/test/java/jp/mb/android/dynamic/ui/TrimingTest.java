/*
 * Robolectric tests of the trimming screen reached from the wallpaper. setUp shows the wallpaper,
 * stores two images for "rose", double-taps the engine, picks the first item of the menu dialog
 * and opens TrimingActivity with the intent that results. The tests then drive buttons and
 * synthetic touches and read the results from the static fields of Global and from the
 * DynamicWallPaperService.dim store. Every input is followed by draw(), because the layout values
 * are checked only after a redraw. tearDown stops the wallpaper after each test.
 */
package jp.mb.android.dynamic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.Phone;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

@RunWith(RobolectricTestRunner.class)
public class TrimingTest {
	private WallpaperService.Engine engine;
	/**
	 * Id of the image being trimmed, taken from the "dbid" extra (-1 if absent). Preview intents
	 * and decoration checks are compared against it.
	 */
	private int dbid;
	private TrimingActivity screen;
	private TrimingView view;

	/** The wallpaper shows a stored portrait image (RED); its menu's trim item opens the trimming screen. */
	@Before
	public void setUp() throws Exception {
		engine = Phone.showWallpaper();
		Phone.storeImages("rose", Color.RED, Color.GREEN);
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		Phone.doubleTap(engine::onTouchEvent);
		DemandSetting menu = Phone.open(DemandSetting.class, Phone.nextActivity());
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// Runs any work the dialog click posted, so the started intent is recorded before
		// getNextStartedActivity reads it.
		ShadowLooper.idleMainLooper();
		Intent trim = shadowOf(menu).getNextStartedActivity();
		dbid = trim.getIntExtra("dbid", -1);
		screen = Phone.open(TrimingActivity.class, trim);
		view = screen.findViewById(R.id.view1);
		draw();
	}

	@After
	public void tearDown() {
		Phone.stopWallpaper();
	}

	/** The screen redraws the view, which lays the image out. */
	private void draw() {
		// Bitmap.createBitmap throws on a zero width or height, so the view must already have a
		// non-zero size here.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private void press(int button) {
		screen.findViewById(button).performClick();
		draw();
	}

	private void touch(int action, float... xy) {
		// xy holds x,y pairs, one pointer per pair, with pointer ids 0, 1 and so on. For example,
		// (90,90,150,150) gives two pointers, and an odd trailing value is dropped by the integer
		// division.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// The trailing arguments set meta and button state 0, x and y precision 1, and device,
		// edge flags, source and flags 0. The event is recycled once dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		draw();
	}

	/** Opens the preview from the trimming screen and returns it, laid out with the framed result. */
	private PreviewActivity preview() {
		press(R.id.button00);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals("jp.mb.android.dynamic.ui.PreviewActivity", intent.getAction());
		assertEquals(dbid, intent.getIntExtra("dbid", -1));
		return Phone.open(PreviewActivity.class, intent);
	}

	@Test
	public void dragAndPinchMoveAndZoomTheImage() {
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 110, 105);
		touch(MotionEvent.ACTION_UP, 110, 105);
		// A drag from (100,100) to (110,105) leaves the offsets at the finger's travel: 10 and 5.
		assertEquals(10, Global.last_dx);
		assertEquals(5, Global.last_dy);

		int width = Global.w;
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// The pointer index 1 is shifted into the action's index bits, marking the second finger.
		// The move spreads the fingers from about 56.6 px apart (40√2) to about 84.9 px (60√2), so
		// the width must grow.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 140, 140);
		touch(MotionEvent.ACTION_MOVE, 90, 90, 150, 150);
		assertTrue(Global.w > width);
	}

	@Test
	public void secondFingerAfterADragKeepsTheDragAndTheSize() {
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 140, 130);
		int width = Global.w;
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 130, 180, 170);
		// A second finger added mid-drag must not rescale the image, and lifting it keeps the drag
		// of 140-100 and 130-100.
		assertEquals(width, Global.w);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 130, 180, 170);
		assertEquals(40, Global.last_dx);
		assertEquals(30, Global.last_dy);
	}

	@Test
	public void rotateTurnsTheImageBothWays() {
		int width = Global.image.getWidth();
		int height = Global.image.getHeight();
		// button03 turns the image one way and button03a the other, so width and height swap and
		// then return.
		press(R.id.button03);
		assertEquals(height, Global.image.getWidth());
		assertEquals(width, Global.image.getHeight());
		press(R.id.button03a);
		assertEquals(width, Global.image.getWidth());
		assertEquals(height, Global.image.getHeight());
	}

	@Test
	public void fitShowsTheWholeImageAndFillDropsTheDecoration() {
		press(R.id.button04);
		// Fit matches the frame height within 3 px of rounding. The portrait image then comes out
		// narrower than the frame.
		assertEquals(Global.height, Global.image.getHeight(), 3);
		assertTrue(Global.image.getWidth() < Global.width);

		// The current image is stored as a JPEG decoration first, so that the assertFalse after
		// Fill proves Fill removed it.
		ByteArrayOutputStream deco = new ByteArrayOutputStream();
		Global.image.compress(Bitmap.CompressFormat.JPEG, 90, deco);
		DynamicWallPaperService.dim.updateDecoImage(dbid, deco);
		press(R.id.button05);
		assertEquals(Global.width, Global.image.getWidth(), 3);
		assertTrue(Global.image.getHeight() > Global.height);
		assertFalse(DynamicWallPaperService.dim.getDeco(dbid));
	}

	@Test
	public void snapsStepsAndZoomSteps() {
		press(R.id.button04);
		// Once fitted, button06 and button07 align the left and right edges with the frame, and
		// button11 zeroes the horizontal offset. button08, button09 and button12 do the same
		// vertically.
		press(R.id.button06);
		assertEquals(Global.xr, Global.x + Global.last_dx);
		press(R.id.button07);
		assertEquals(Global.xr + Global.wr, Global.x + Global.last_dx + Global.w);
		press(R.id.button11);
		assertEquals(0, Global.last_dx);
		press(R.id.button08);
		assertEquals(Global.yr, Global.y + Global.last_dy);
		press(R.id.button09);
		assertEquals(Global.yr + Global.hr, Global.y + Global.last_dy + Global.h);
		press(R.id.button12);
		assertEquals(0, Global.last_dy);

		// Each a-button steps one pixel: 06a and 08a take 0 to -1, and 07a and 09a bring it back
		// to 0.
		press(R.id.button06a);
		press(R.id.button08a);
		assertEquals(-1, Global.last_dx);
		assertEquals(-1, Global.last_dy);
		press(R.id.button07a);
		press(R.id.button09a);
		assertEquals(0, Global.last_dx);
		assertEquals(0, Global.last_dy);

		float scale = Global.scale;
		press(R.id.button13);
		// The zoom buttons step the scale by 0.001 each way.
		assertEquals(scale + 0.001f, Global.scale, 0.0001f);
		press(R.id.button14);
		assertEquals(scale, Global.scale, 0.0001f);
	}

	@Test
	public void statusBarBandTogglesWithItsIcon() {
		int frame = Global.hr;
		ImageButton band = screen.findViewById(R.id.button02);
		// Turning the band on shrinks the frame height hr and tints the icon green (green channel
		// above 150 at pixel 1,1). Turning it off restores hr.
		press(R.id.button02);
		assertTrue(Global.bPict);
		assertTrue(Global.hr < frame);
		Bitmap icon = ((BitmapDrawable) band.getDrawable()).getBitmap();
		assertTrue(Color.green(icon.getPixel(1, 1)) > 150);
		press(R.id.button02);
		assertFalse(Global.bPict);
		assertEquals(frame, Global.hr);
	}

	@Test
	public void previewSaveStoresTheDecorationThatTheWallpaperShows() {
		// the user moves the image below the frame's top, so the top band is left empty (white)
		press(R.id.button08);
		for (int i = 0; i < 10; i++) {
			press(R.id.button09a);
		}
		PreviewActivity preview = preview();
		preview.findViewById(R.id.button01).performClick();
		// Saving completes asynchronously, so the test polls until the preview finishes.
		assertTrue(Phone.idleUntil(preview::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		assertTrue(DynamicWallPaperService.dim.getDeco(dbid));

		// Hands the preview's RESULT_OK back to the trimming screen, which must then finish.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertTrue(screen.isFinishing());

		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		Phone.doubleTap(engine::onTouchEvent);
		assertEquals(dbid, Phone.nextActivity().getIntExtra("dbid", -1));
		// OR-ing with 0x0f0f0f drops the low four bits of each channel to absorb JPEG noise. WHITE
		// needs every channel ≥ 0xF0. RED | 0x0f0f0f is 0xFFFF0F0F, so red must be ≥ 0xF0 and
		// green and blue below 0x10.
		assertEquals(Color.WHITE, Global.image.getPixel(Global.image.getWidth() / 2, 2) | 0x0f0f0f);
		assertEquals(Color.RED | 0x0f0f0f, Global.image.getPixel(Global.image.getWidth() / 2, Global.image.getHeight() - 2) | 0x0f0f0f);
	}

	@Test
	public void previewCancelChangesNothing() {
		PreviewActivity preview = preview();
		// Cancel finishes the preview at once with RESULT_CANCELED, and no decoration is stored.
		preview.findViewById(R.id.button02).performClick();
		assertTrue(preview.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
		assertFalse(DynamicWallPaperService.dim.getDeco(dbid));
	}

	@Test
	public void narrowImageDraggedPastTheLeftAndTopEdgesPreviewsAndSaves() {
		// Once fitted the image is narrower than the frame. After the left and top edges are
		// aligned, ten 06a and 08a presses push it 10 px past both edges, and the preview must
		// still build a bitmap and save.
		press(R.id.button04);
		press(R.id.button06);
		press(R.id.button08);
		for (int i = 0; i < 10; i++) {
			press(R.id.button06a);
			press(R.id.button08a);
		}
		PreviewActivity preview = preview();
		assertNotNull(((PreView) preview.findViewById(R.id.view)).getPreViewBitmap());
		preview.findViewById(R.id.button01).performClick();
		assertTrue(Phone.idleUntil(preview::isFinishing));
		assertTrue(DynamicWallPaperService.dim.getDeco(dbid));
	}
}

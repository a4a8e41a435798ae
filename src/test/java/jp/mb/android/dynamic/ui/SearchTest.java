/*
 * Drives the image search screen ThumbnailActivity, and the search call behind it, against the
 * image search that Phone starts once for the class. button00 searches the keyword typed into the
 * auto-complete field, and button01 and button02 page back and forward. button03, after a confirm,
 * saves the ticked results through a started service and a broadcast. Each page has eight slots,
 * each an ImageView with a CheckBox. shown waits for the progress dialog to close and checks that
 * exactly the ticked slots hold a thumbnail.
 */
package jp.mb.android.dynamic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.mb.android.dynamic.Phone;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.utility.DrawImageAccess;
import jp.mb.android.dynamic.utility.DrawImageYahoo;
import jp.mb.android.dynamic.utility.InstantAutoComplete;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * IMAGES and BOXES are parallel: entry i of each belongs to slot i on the page.
	 */
	private static final int[] IMAGES = { R.id.image01, R.id.image02, R.id.image03, R.id.image04,
			R.id.image05, R.id.image06, R.id.image07, R.id.image08 };
	private static final int[] BOXES = { R.id.checkbox01, R.id.checkbox02, R.id.checkbox03, R.id.checkbox04,
			R.id.checkbox05, R.id.checkbox06, R.id.checkbox07, R.id.checkbox08 };
	/**
	 * A 51-character id. The tests expect different results and stored types for it than for a
	 * short one.
	 */
	private static final String LONG_ID = "x".repeat(51);

	@BeforeClass
	public static void startImageSearch() throws Exception {
		// Started once for all tests and stopped in stopImageSearch.
		Phone.startImageSearch();
	}

	@Before
	public void connect() {
		// Every test starts on Wi-Fi.
		Phone.connect(ConnectivityManager.TYPE_WIFI, "WIFI");
	}

	@AfterClass
	public static void stopImageSearch() throws Exception {
		Phone.stopImageSearch();
	}

	@After
	public void tearDown() {
		Phone.stopWallpaper();
	}

	static void type(ThumbnailActivity screen, String text) {
		((InstantAutoComplete) screen.findViewById(R.id.autoCompleteTextView1)).setText(text);
	}

	/** Waits until the page's downloads are done, and counts the ticked slots that show a thumbnail. */
	static int shown(ThumbnailActivity screen) {
		// progDlg is a static field read by reflection, so the dialog checked is the one the last
		// search used.
		ProgressDialog progress = ReflectionHelpers.getStaticField(ThumbnailActivity.class, "progDlg");
		assertTrue(Phone.idleUntil(() -> !progress.isShowing()));
		int count = 0;
		for (int i = 0; i < 8; i++) {
			// Unticked slots must still hold a BitmapDrawable, with a null bitmap, or this cast
			// fails.
			Bitmap thumbnail = ((BitmapDrawable) ((ImageView) screen.findViewById(IMAGES[i])).getDrawable()).getBitmap();
			if (((CheckBox) screen.findViewById(BOXES[i])).isChecked()) {
				// A ticked slot's thumbnail has its longer side at 144 pixels.
				assertEquals(144, Math.max(thumbnail.getWidth(), thumbnail.getHeight()));
				count++;
			} else {
				assertNull(thumbnail);
			}
		}
		return count;
	}

	@Test
	public void searchPagesAndSavesTheTickedImages() {
		Phone.showWallpaper();
		DynamicWallPaperService.dim.setYahooId(LONG_ID);
		DynamicWallPaperService.dim.setYahooIdTpye(1);
		ThumbnailActivity screen = Phone.open(ThumbnailActivity.class, new Intent("jp.mb.android.dynamic.ui.ThumbnailActivity"));
		type(screen, "rose");
		screen.findViewById(R.id.button00).performClick();
		assertEquals(8, shown(screen));

		// From page one (8 shown), forward gives 3 and forward again gives none. Back then
		// retraces 3 and then 8.
		screen.findViewById(R.id.button02).performClick();
		assertEquals(3, shown(screen));
		screen.findViewById(R.id.button02).performClick();
		assertEquals("past the last result", 0, shown(screen));
		screen.findViewById(R.id.button01).performClick();
		assertEquals(3, shown(screen));
		screen.findViewById(R.id.button01).performClick();
		assertEquals(8, shown(screen));

		((CheckBox) screen.findViewById(BOXES[7])).setChecked(false);
		// Slot 7 is unticked, so the save stores the other seven.
		screen.findViewById(R.id.button03).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The save runs in a started service that must be delivered and that then broadcasts. Both
		// are awaited before the store is read.
		assertTrue(Phone.deliverServices() > 0);
		assertTrue(Phone.awaitBroadcasts());
		assertEquals(7, DynamicWallPaperService.dim.getImageCount());
		assertEquals(7, DynamicWallPaperService.dim.getCountbyKeyword("rose"));
		assertEquals(7, DynamicWallPaperService.ids.size());
		assertNotNull(DynamicWallPaperService.dim.selectThumbnailImage("http://localhost/image/rose-red.jpg"));
		assertNotNull(DynamicWallPaperService.dim.selectImage("http://localhost/image/rose-red.jpg"));
		// selectUrl gives 0 for rose-vase, which this save left out.
		assertEquals(0, DynamicWallPaperService.dim.selectUrl("http://localhost/image/rose-vase.jpg"));

		// a second save on the same page sends what is ticked now
		((CheckBox) screen.findViewById(BOXES[7])).setChecked(true);
		((CheckBox) screen.findViewById(BOXES[0])).setChecked(false);
		screen.findViewById(R.id.button03).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(Phone.deliverServices() > 0);
		assertTrue(Phone.awaitBroadcasts());
		// Slots 1 to 6 are already stored and slot 0 is unticked, so only slot 7 adds an image: 7
		// + 1 = 8.
		assertEquals(8, DynamicWallPaperService.dim.getImageCount());
		assertEquals(2, DynamicWallPaperService.dim.selectUrl("http://localhost/image/rose-vase.jpg"));
	}

	@Test
	public void emptyKeywordOnlyShowsItsToast() {
		Phone.showWallpaper();
		ThumbnailActivity screen = Phone.open(ThumbnailActivity.class, new Intent("jp.mb.android.dynamic.ui.ThumbnailActivity"));
		// Whitespace alone counts as empty: no search starts, the progress dialog stays hidden and
		// the slots stay GONE.
		type(screen, "  ");
		screen.findViewById(R.id.button00).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Enter a keyword", ShadowToast.getTextOfLatestToast());
		assertFalse(((ProgressDialog) ReflectionHelpers.getStaticField(ThumbnailActivity.class, "progDlg")).isShowing());
		assertEquals(android.view.View.GONE, screen.findViewById(R.id.image01).getVisibility());
	}

	@Test
	public void yahooAnswersALongIdAndGoogleStandsInWithout() {
		// The long-id form returns five results, each with an image URL, a thumbnail URL and a
		// width.
		ArrayList<DrawImageYahoo> yahoo = DrawImageAccess.getInternetResult(1, 5, "sea", 0, LONG_ID, 1);
		assertEquals(5, yahoo.size());
		assertEquals("http://localhost/image/sea-blue.jpg", yahoo.get(0).url);
		assertEquals("http://localhost/thumbnail/sea-blue.jpg", yahoo.get(0).thumbnail_url);
		assertEquals(800, yahoo.get(0).width);
		// Changing the fourth argument changes the count for the same request, 7 against 8.
		assertEquals(7, DrawImageAccess.getInternetResult(1, 10, "sea", 0, LONG_ID, 2).size());
		assertEquals(8, DrawImageAccess.getInternetResult(1, 10, "sea", 1, LONG_ID, 2).size());

		// A short id still gets results, but with other URLs and a width of 0.
		ArrayList<DrawImageYahoo> google = DrawImageAccess.getInternetResult(1, 5, "sea", 0, "short", 1);
		assertEquals(5, google.size());
		assertEquals("http://localhost/image/sea-wave.jpg", google.get(0).url);
		assertEquals(0, google.get(0).width);
		// A keyword with no results gives null rather than an empty list.
		assertNull(DrawImageAccess.getInternetResult(1, 5, "nothing", 0, null, 0));
	}
}

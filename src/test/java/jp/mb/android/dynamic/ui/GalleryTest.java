/*
 * Drives the gallery over a store of three images, red and green for rose and then blue for sea,
 * which it lists newest first: blue at position 0, red at 2. Tests move the selection, double-tap
 * the large image to open its menu, pick items by position, and check the shown colour, the
 * database, the started intents and the files under external storage. A step that posts work is
 * followed by settle, which idles the main looper 250 ms for the gallery's delayed image load, or
 * by idleUntil where the result appears only after other work has run.
 */
package jp.mb.android.dynamic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.Phone;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	/**
	 * Set by open, in store order: 0 red, 1 green, 2 blue.
	 */
	private List<Integer> ids;

	@Before
	public void setUp() {
		// External storage is marked mounted for the export and share tests, which write files
		// there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Phone.showWallpaper();
	}

	@After
	public void tearDown() {
		Phone.stopWallpaper();
	}

	private GalleryThumbnailActivity open() throws Exception {
		ids = Phone.storeImages("rose", Color.RED, Color.GREEN);
		ids.addAll(Phone.storeImages("sea", Color.BLUE));
		GalleryThumbnailActivity gallery = Phone.open(GalleryThumbnailActivity.class, new Intent("jp.mb.android.dynamic.ui.GalleryThumbnailActivity"));
		settle();
		return gallery;
	}

	/** Lets the gallery's delayed load of the selected image run. */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
	}

	private static void select(GalleryThumbnailActivity gallery, int position) {
		((Gallery) gallery.findViewById(R.id.galleryView)).setSelection(position);
		settle();
	}

	/** The colour at the centre of the large image. */
	private static int shownColour(GalleryThumbnailActivity gallery) {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) gallery.findViewById(R.id.view)).getDrawable()).getBitmap();
		// ORing in 0x0f0f0f sets the low four bits of each channel, so a channel at 0 or 255 that
		// JPEG moved by up to 15 still matches. For example, red read as 0xFFF90302 becomes
		// 0xFFFF0F0F, which equals Color.RED | 0x0f0f0f.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) | 0x0f0f0f;
	}

	/** Double-taps the large image and returns the menu that opens. */
	private static AlertDialog menu(GalleryThumbnailActivity gallery) {
		Phone.doubleTap(gallery.findViewById(R.id.view)::dispatchTouchEvent);
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String label(AlertDialog menu, int item) {
		ListAdapter items = menu.getListView().getAdapter();
		// A disabled item gets " [off]" appended, so one string checks both the text and the
		// enabled state.
		return ((TextView) items.getView(item, null, menu.getListView())).getText() + (items.isEnabled(item) ? "" : " [off]");
	}

	private static void choose(GalleryThumbnailActivity gallery, int item) {
		// Items are picked by position; across these tests 0 is show trimmed, 1 trim, 2 delete, 3
		// export, 4 share, 5 trimmed list, 6 favourites, 7 all images and 8 the rose keyword.
		shadowOf(menu(gallery)).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void browseShowsTheSelectedImageAndStoresTheFavourite() throws Exception {
		GalleryThumbnailActivity gallery = open();
		assertEquals(3, ((Gallery) gallery.findViewById(R.id.galleryView)).getAdapter().getCount());
		assertEquals(Color.BLUE | 0x0f0f0f, shownColour(gallery));
		select(gallery, 2);
		assertEquals(Color.RED | 0x0f0f0f, shownColour(gallery));
		CheckBox favourite = gallery.findViewById(R.id.checkbox);
		assertFalse(favourite.isChecked());
		favourite.performClick();
		// Polls until the store marks the red image, ids.get(0), as a favourite.
		assertTrue(Phone.idleUntil(() -> DynamicWallPaperService.dim.getFavorite(ids.get(0))));
		// the list of all images keeps the selected image
		choose(gallery, 7);
		settle();
		assertEquals(2, ((Gallery) gallery.findViewById(R.id.galleryView)).getSelectedItemPosition());
	}

	@Test
	public void emptyStoreOffersTheSearchScreen() {
		GalleryThumbnailActivity gallery = Phone.open(GalleryThumbnailActivity.class, new Intent("jp.mb.android.dynamic.ui.GalleryThumbnailActivity"));
		// With nothing stored, the gallery shows a dialog at once; confirming it starts the search
		// screen and finishes the gallery.
		confirm();
		assertEquals("jp.mb.android.dynamic.ui.ThumbnailActivity", shadowOf(gallery).getNextStartedActivity().getAction());
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void menuCountsItsListsAndOffersEachKeyword() throws Exception {
		GalleryThumbnailActivity gallery = open();
		((CheckBox) gallery.findViewById(R.id.checkbox)).performClick();
		assertTrue(Phone.idleUntil(() -> DynamicWallPaperService.dim.getFavoriteImageCount() == 1));
		AlertDialog menu = menu(gallery);
		// No image has a trimmed version yet, so the show-trimmed item and the trimmed list are
		// disabled. The counts come from the store: one favourite, three images, two for rose.
		assertEquals("Show trimmed image [off]", label(menu, 0));
		assertEquals("Trimmed images (0) [off]", label(menu, 5));
		assertEquals("Favourites (1)", label(menu, 6));
		assertEquals("All images (3)", label(menu, 7));
		// The eight fixed items plus one per keyword, rose and sea, make 10.
		assertEquals(10, menu.getListView().getAdapter().getCount());
		assertEquals("Keyword: rose images (2)", label(menu, 8));

		// The rose keyword narrows the gallery to its 2 images, and favourites then narrow it to
		// the 1 image marked.
		shadowOf(menu).clickOnItem(8);
		settle();
		assertEquals(2, ((Gallery) gallery.findViewById(R.id.galleryView)).getAdapter().getCount());
		choose(gallery, 6);
		assertEquals(1, ((Gallery) gallery.findViewById(R.id.galleryView)).getAdapter().getCount());
	}

	@Test
	public void trimmedImageCanBeShownOrTheOriginal() throws Exception {
		GalleryThumbnailActivity gallery = open();
		Bitmap deco = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		deco.eraseColor(Color.YELLOW);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		deco.compress(Bitmap.CompressFormat.JPEG, 100, out);
		// Gives the blue image, the one shown, a yellow trimmed version, which enables item 0 of
		// the next menu.
		DynamicWallPaperService.dim.updateDecoImage(ids.get(2), out);
		AlertDialog menu = menu(gallery);
		assertEquals("Show trimmed image", label(menu, 0));
		// Item 0 toggles: the first choice shows the yellow trimmed image and the second goes back
		// to blue. The trimmed list then holds just that one image.
		shadowOf(menu).clickOnItem(0);
		assertEquals(Color.YELLOW | 0x0f0f0f, shownColour(gallery));
		choose(gallery, 0);
		assertEquals(Color.BLUE | 0x0f0f0f, shownColour(gallery));
		choose(gallery, 5);
		assertEquals(1, ((Gallery) gallery.findViewById(R.id.galleryView)).getAdapter().getCount());
	}

	@Test
	public void trimOpensTheTrimmingScreen() throws Exception {
		GalleryThumbnailActivity gallery = open();
		choose(gallery, 1);
		Intent trim = shadowOf(gallery).getNextStartedActivity();
		assertEquals("jp.mb.android.dynamic.ui.TrimingActivity", trim.getAction());
		assertEquals((int) ids.get(2), trim.getIntExtra("dbid", -1));
		// Before it finishes, the gallery leaves a bitmap as wide as the screen in Global.image.
		assertEquals(Global.width, Global.image.getWidth());
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void deleteAfterConfirmationRemovesTheImage() throws Exception {
		GalleryThumbnailActivity gallery = open();
		choose(gallery, 2);
		confirm();
		// Waits for the gallery to drop to two images. The store and the wallpaper's id list then
		// hold green and red, newest first.
		assertTrue(Phone.idleUntil(() -> ((Gallery) gallery.findViewById(R.id.galleryView)).getAdapter().getCount() == 2));
		assertEquals(2, DynamicWallPaperService.dim.getImageCount());
		assertEquals(List.of(ids.get(1), ids.get(0)), DynamicWallPaperService.ids);
	}

	@Test
	public void exportWritesTheImageFiles() throws Exception {
		GalleryThumbnailActivity gallery = open();
		choose(gallery, 3);
		confirm();
		File export = new File(Environment.getExternalStorageDirectory(), "netwallpaper/export");
		// Export files are named image<dbid>.jpg, here with the blue image's id. The thumbnail is
		// waited for, and then the full image must not be empty.
		String name = "image" + ids.get(2) + ".jpg";
		assertTrue(Phone.idleUntil(() -> new File(export, "thumbnail/" + name).isFile()));
		assertTrue(new File(export, name).length() > 0);
	}

	@Test
	public void shareWritesTheImageAndOffersTheChooser() throws Exception {
		GalleryThumbnailActivity gallery = open();
		choose(gallery, 4);
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the SEND intent, whose stream is a file URI pointing at the copy
		// written under share/.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File shared = new File(Environment.getExternalStorageDirectory(), "netwallpaper/share/image.jpg");
		assertEquals(shared.getAbsolutePath(), ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(shared.length() > 0);
	}
}

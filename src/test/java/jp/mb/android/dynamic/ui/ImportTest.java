/*
 * Drives the screens that take pictures from other apps into the wallpaper's image store. Each
 * test writes JPEG files into the app cache with picture and hands their file URIs to
 * ImportActivity through view, send or send-multiple intents. It then presses the screen's buttons
 * and reads DynamicWallPaperService.dim and DynamicWallPaperService.ids to see what was stored.
 * setUp and tearDown wrap every test in Phone.showWallpaper and Phone.stopWallpaper.
 */
package jp.mb.android.dynamic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import jp.mb.android.dynamic.Phone;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

	@Before
	public void setUp() {
		// The assertions read DynamicWallPaperService.dim and ids, so a wallpaper is shown before
		// each test and stopped after it.
		Phone.showWallpaper();
	}

	@After
	public void tearDown() {
		Phone.stopWallpaper();
	}

	/** Another app's picture: a JPEG file of the given size, in one colour or in noise. */
	private static Uri picture(String name, int width, int height, int colour, boolean noise) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		if (noise) {
			// A fixed seed gives the same noise on every run. Noise keeps JPEG from shrinking the
			// picture to almost nothing, which the size-cap test relies on.
			Random random = new Random(1);
			int[] pixels = new int[width * height];
			for (int i = 0; i < pixels.length; i++) {
				// Alpha is forced opaque because JPEG keeps no alpha. nextInt(0xffffff) never
				// returns 0xffffff itself, which makes no difference for noise.
				pixels[i] = 0xff000000 | random.nextInt(0xffffff);
			}
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		}
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 95 keeps a flat colour close to its input, so the pixel checks need only a
			// small tolerance.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// This is a file URI, so uri.getPath gives back the cache file for the EXIF edit.
		return Uri.fromFile(file);
	}

	/** Opens the import screen for the intent and waits for its preview. */
	private static ImportActivity open(Intent intent) {
		ImportActivity screen = Phone.open(ImportActivity.class, intent);
		ImageView preview = screen.findViewById(R.id.view);
		// The preview loads after the screen opens, so the screen is returned only once the
		// ImageView has a drawable. The assertion fails if it never gets one.
		assertTrue(Phone.idleUntil(() -> preview.getDrawable() != null));
		return screen;
	}

	private static Bitmap thumbnail(int id) {
		// Decodes the stored thumbnail stream afresh on every call.
		return BitmapFactory.decodeStream(DynamicWallPaperService.dim.getThumbnailImage(id));
	}

	@Test
	public void viewAndSendImportOneImageAndCancelStoresNothing() throws Exception {
		Uri uri = picture("one", 600, 900, Color.BLUE, false);
		Intent[] intents = { new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/jpeg"),
				new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri) };
		// Both intent forms are cancelled through button02, and neither may store anything.
		for (Intent intent : intents) {
			ImportActivity cancelled = open(intent);
			cancelled.findViewById(R.id.button02).performClick();
			assertTrue(cancelled.isFinishing());
		}
		assertEquals(0, DynamicWallPaperService.dim.getImageCount());

		for (Intent intent : intents) {
			ImportActivity screen = open(intent);
			// button01 confirms, and each of the two intents stores one image, hence the count of
			// 2 below.
			screen.findViewById(R.id.button01).performClick();
			assertTrue(screen.isFinishing());
		}
		assertEquals(2, DynamicWallPaperService.dim.getImageCount());
		assertEquals(2, DynamicWallPaperService.ids.size());
		int id = DynamicWallPaperService.ids.get(0);
		assertEquals("import", DynamicWallPaperService.dim.getKeyword(id));
		// A 600x900 picture scaled to a 128-pixel height is 600*128/900 = 85.3 wide, truncated to
		// 85.
		assertEquals(128, thumbnail(id).getHeight());
		assertEquals(85, thumbnail(id).getWidth());
		Bitmap image = BitmapFactory.decodeStream(DynamicWallPaperService.dim.getImage(id));
		// OR-ing 0x0f0f0f into both sides ignores the low four bits of each channel. Small JPEG
		// colour shifts near pure blue therefore still match.
		assertEquals(Color.BLUE | 0x0f0f0f, image.getPixel(image.getWidth() / 2, image.getHeight() / 2) | 0x0f0f0f);
	}

	/** Another app sends three pictures at once. */
	private static Intent sendMultiple() throws Exception {
		ArrayList<Uri> uris = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// Widths 400, 500 and 600 with red values 0, 80 and 160 make the three files distinct.
			uris.add(picture("many" + i, 400 + 100 * i, 300, Color.rgb(80 * i, 100, 100), false));
		}
		return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
	}

	@Test
	public void photoTurnedByItsExifTagIsStoredUpright() throws Exception {
		Uri uri = picture("turned", 600, 900, Color.BLUE, false);
		ExifInterface exif = new ExifInterface(uri.getPath());
		// Marks the 600x900 file as needing a quarter turn, so its upright form is 900 wide and
		// 600 high.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		open(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/jpeg")).findViewById(R.id.button01).performClick();
		Bitmap thumbnail = thumbnail(DynamicWallPaperService.ids.get(0));
		// Upright 900x600 scaled to a 128 width gives 600*128/900 = 85 high, the swap of the
		// unrotated case.
		assertEquals(128, thumbnail.getWidth());
		assertEquals(85, thumbnail.getHeight());
	}

	@Test
	public void sendMultipleImportsEveryImageWithoutAsking() throws Exception {
		ImportActivity screen = Phone.open(ImportActivity.class, sendMultiple());
		// With several pictures there is no confirm button: the screen imports on its own and
		// finishes.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.button01).getVisibility());
		assertTrue(Phone.idleUntil(screen::isFinishing));
		assertEquals(3, DynamicWallPaperService.dim.getImageCount());
		assertEquals(3, DynamicWallPaperService.ids.size());
	}

	@Test
	public void sendMultipleGoesOnWhenTheUserLeaves() throws Exception {
		// Only create runs before userLeaving, so the import must carry on after the user leaves
		// the screen.
		Robolectric.buildActivity(ImportActivity.class, sendMultiple()).create().userLeaving();
		assertTrue(Phone.idleUntil(() -> DynamicWallPaperService.dim.getImageCount() == 3));
	}

	/**
	 * A 720x1280 dp screen at xhdpi, two pixels per dp, is 1440x2560 pixels, the same size as the
	 * noisy picture.
	 */
	@Test
	@Config(qualifiers = "w720dp-h1280dp-xhdpi")
	public void oversizedImageIsStoredScaledUnderTheCap() throws Exception {
		ImportActivity screen = open(new Intent(Intent.ACTION_VIEW).setDataAndType(picture("big", 1440, 2560, 0, true), "image/jpeg"));
		// Read before the click so the stored copy can be compared with what the preview showed.
		Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.view)).getDrawable()).getBitmap();
		screen.findViewById(R.id.button01).performClick();
		byte[] stored = DynamicWallPaperService.dim.getImage(DynamicWallPaperService.ids.get(0)).readAllBytes();
		// The stored bytes must stay under 1,000,000. The stored image must also be narrower than
		// the preview while keeping its height-to-width ratio within 0.01.
		assertTrue(stored.length < 1000000);
		Bitmap image = BitmapFactory.decodeByteArray(stored, 0, stored.length);
		assertTrue(image.getWidth() < shown.getWidth());
		assertEquals((float) shown.getHeight() / shown.getWidth(), (float) image.getHeight() / image.getWidth(), 0.01f);
	}

	@Test
	public void unreadableUriStoresNothing() {
		// Uses Phone.open rather than open, because the preview of a missing file never gets a
		// drawable.
		ImportActivity screen = Phone.open(ImportActivity.class,
				new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File("/nowhere/missing.jpg")), "image/jpeg"));
		screen.findViewById(R.id.button01).performClick();
		assertEquals("The image could not be imported.", ShadowToast.getTextOfLatestToast());
		assertTrue(Phone.idleUntil(screen::isFinishing));
		// After the failure toast the preview stays empty and nothing is stored.
		assertNull(((ImageView) screen.findViewById(R.id.view)).getDrawable());
		assertEquals(0, DynamicWallPaperService.dim.getImageCount());
	}

	@Test
	public void gridShowsEveryStoredThumbnail() throws Exception {
		// Three stored images must give three grid cells. getView with a null convertView builds a
		// fresh cell, whose drawable must be a bitmap.
		Phone.storeImages("rose", Color.RED, Color.GREEN, Color.BLUE);
		GridThumbnailActivity grid = Phone.open(GridThumbnailActivity.class, new Intent());
		GridView view = grid.findViewById(R.id.gridView1);
		assertEquals(3, view.getAdapter().getCount());
		assertTrue(((ImageView) view.getAdapter().getView(0, null, view)).getDrawable() instanceof BitmapDrawable);
	}
}

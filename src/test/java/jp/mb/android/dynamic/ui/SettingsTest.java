/*
 * Drives the preference screen DynamicWallPaperSetting and the screens its rows open. setUp marks
 * external storage as mounted for the backup rows, shows the wallpaper, delivers pending services
 * and opens the screen into screen. Tests change a row through choose or click and let the main
 * looper run what the change posted. They then read the stored values from
 * DynamicWallPaperService.dim, the summaries and enabled state of related rows, and any started
 * service, activity, alarm or dialog.
 */
package jp.mb.android.dynamic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.Phone;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * A 51-character id. The type the store records for it depends on which field it is typed
	 * into.
	 */
	private static final String LONG_ID = "y".repeat(51);
	/**
	 * Some tests reopen the screen, so the helpers always act on the latest one.
	 */
	private DynamicWallPaperSetting screen;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Phone.showWallpaper();
		Phone.deliverServices();
		screen = open();
	}

	@After
	public void tearDown() {
		Phone.stopWallpaper();
	}

	private static DynamicWallPaperSetting open() {
		return Phone.open(DynamicWallPaperSetting.class, new Intent("jp.mb.android.dynamic.ui.DynamicWallPaperSetting"));
	}

	/**
	 * setValue acts as the user's pick. The idle lets work posted by the change run before the
	 * asserts.
	 */
	private void choose(String key, String value) {
		((ListPreference) screen.findPreference(key)).setValue(value);
		ShadowLooper.idleMainLooper();
	}

	private Intent click(String key) {
		Preference preference = screen.findPreference(key);
		// A disabled row cannot be clicked by the user, so enabled is checked before the listener
		// is called directly.
		assertTrue(preference.isEnabled());
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		ShadowLooper.idleMainLooper();
		// Null if the click started no activity.
		return shadowOf(screen).getNextStartedActivity();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static Intent nextService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	@Test
	public void listsAndBoxesStoreTheirValues() {
		// Match type 1 disables the rotation row, and slide setting 0 enables rotation and type
		// again. Slide setting 1 later disables the move row.
		choose("match_type_preference", "1");
		assertEquals(1, DynamicWallPaperService.dim.getMatchFit());
		assertEquals("Fit the whole image", screen.findPreference("match_type_preference").getSummary());
		assertFalse(screen.findPreference("slide_rotation_preference").isEnabled());
		choose("slide_setting_preference", "0");
		assertEquals(0, DynamicWallPaperService.dim.getSlideSetting());
		assertTrue(screen.findPreference("slide_rotation_preference").isEnabled());
		assertTrue(screen.findPreference("slide_type_preference").isEnabled());
		choose("slide_rotation_preference", "4");
		assertEquals(4, DynamicWallPaperService.dim.getSlideRotation());
		assertEquals("Very fast", screen.findPreference("slide_rotation_preference").getSummary());
		choose("slide_move_preference", "1");
		assertEquals(1, DynamicWallPaperService.dim.getSlideMove());
		choose("slide_type_preference", "1");
		assertEquals(1, DynamicWallPaperService.dim.getSlideType());
		assertEquals("Vertical", screen.findPreference("slide_type_preference").getSummary());
		choose("slide_setting_preference", "1");
		assertEquals(1, DynamicWallPaperService.dim.getSlideSetting());
		assertFalse(screen.findPreference("slide_move_preference").isEnabled());

		((CheckBoxPreference) screen.findPreference("guide_preference")).setChecked(false);
		((CheckBoxPreference) screen.findPreference("wifi_only_preference")).setChecked(true);
		// Check boxes are stored as 0 or 1.
		assertEquals(0, DynamicWallPaperService.dim.getGuide());
		assertEquals(1, DynamicWallPaperService.dim.getWifiOnly());
	}

	@Test
	public void horizontalSlideTypeIsStoredAsShown() {
		choose("slide_type_preference", "2");
		assertEquals(2, DynamicWallPaperService.dim.getSlideType());
		assertEquals("Horizontal", screen.findPreference("slide_type_preference").getSummary());
	}

	@Test
	public void intervalAndDailyTimeReschedule() {
		// The daily time row stays off until the once-a-day interval is picked.
		assertFalse(screen.findPreference("acq_time_preference").isEnabled());
		choose("acq_interval_preference", "4");
		assertEquals(4, DynamicWallPaperService.dim.getIntervalType());
		assertEquals("Once a day", screen.findPreference("acq_interval_preference").getSummary());
		// Picking an interval also starts a service carrying the new type, 4.
		assertEquals(4, nextService().getIntExtra("DYNAMIC_SERVICE_INTERVAL_TYPE", -1));

		click("acq_time_preference");
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		Calendar past = Calendar.getInstance();
		// A time an hour ago has already passed today, so it must be stored for tomorrow. At 14:20
		// the picker gets 13:20, stored as 13:20 the next day, within 24 hours of now. At 00:30,
		// past is 23:30 of the day before, and 23:30 today is stored.
		past.add(Calendar.HOUR_OF_DAY, -1);
		picker.updateTime(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
		press(picker, DialogInterface.BUTTON_POSITIVE);
		Calendar stored = Calendar.getInstance();
		stored.setTimeInMillis(DynamicWallPaperService.dim.getIntervalTime());
		assertEquals(past.get(Calendar.HOUR_OF_DAY), stored.get(Calendar.HOUR_OF_DAY));
		assertEquals(past.get(Calendar.MINUTE), stored.get(Calendar.MINUTE));
		assertTrue("tomorrow", stored.getTimeInMillis() > System.currentTimeMillis());
		assertTrue(stored.getTimeInMillis() < System.currentTimeMillis() + 86400000L);

		assertTrue(Phone.deliverServices() > 0);
		AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
		// The delivered service sets a repeating alarm at the stored time, repeating every
		// 86400000 ms, one day.
		assertEquals(stored.getTimeInMillis(), shadowOf(alarms).getScheduledAlarms().get(0).triggerAtTime);
		assertEquals(86400000L, shadowOf(alarms).getScheduledAlarms().get(0).interval);

		choose("acq_interval_preference", "2");
		// Leaving once-a-day disables the time row again.
		assertFalse(screen.findPreference("acq_time_preference").isEnabled());
	}

	@Test
	public void adultStaysOffInTheFreeEdition() {
		// Choosing 0 brings a toast: the row goes back to "1" and the store reads 0.
		choose("adult_preference", "0");
		assertEquals("Adult images are only in the pro edition.", ShadowToast.getTextOfLatestToast());
		assertEquals("1", ((ListPreference) screen.findPreference("adult_preference")).getValue());
		assertEquals(0, DynamicWallPaperService.dim.getAdult());
	}

	@Test
	public void yahooIdScreenStoresALongIdWithItsType() {
		Intent request = click("yahoo_id_preference");
		assertEquals("jp.mb.android.dynamic.ui.YahooIdActivity", request.getAction());
		// Each row holds the first and second field. A long id in the second field gives type 2
		// and in the first gives type 1. A short id alone stores an empty id with type 0.
		String[][] typed = { { "", LONG_ID }, { LONG_ID, "short" }, { "short", "" } };
		String[] ids = { LONG_ID, LONG_ID, "" };
		int[] types = { 2, 1, 0 };
		for (int i = 0; i < 3; i++) {
			// The same request is opened again for each case, so every pass gets a new screen.
			YahooIdActivity yahoo = Phone.open(YahooIdActivity.class, request);
			((EditText) yahoo.findViewById(R.id.edit01)).setText(typed[i][0]);
			((EditText) yahoo.findViewById(R.id.edit02)).setText(typed[i][1]);
			yahoo.findViewById(R.id.button01).performClick();
			assertTrue(yahoo.isFinishing());
			assertEquals(ids[i], DynamicWallPaperService.dim.getYahooId());
			assertEquals(types[i], DynamicWallPaperService.dim.getYahooIdTpye());
		}
		YahooIdActivity yahoo = Phone.open(YahooIdActivity.class, request);
		// button03 opens help as an http view intent.
		yahoo.findViewById(R.id.button03).performClick();
		Intent help = shadowOf(yahoo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http", help.getData().getScheme());
	}

	@Test
	public void sharedTextIsStoredAsTheChosenIdType() {
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, LONG_ID);
		// Shared text opens a dialog whose neutral button stores the text as type 2.
		YahooIdActivity yahoo = Phone.open(YahooIdActivity.class, share);
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(yahoo.isFinishing());
		assertEquals(LONG_ID, DynamicWallPaperService.dim.getYahooId());
		assertEquals(2, DynamicWallPaperService.dim.getYahooIdTpye());
	}

	@Test
	public void backupRestoresIntoAnEmptyStore() throws Exception {
		List<Integer> ids = Phone.storeImages("rose", Color.RED, Color.BLUE);
		// The RED image's stored bytes, compared with the restored copy at the end.
		byte[] red = DynamicWallPaperService.dim.getImage(ids.get(0)).readAllBytes();
		File backup = new File(Environment.getExternalStorageDirectory(), "netwallpaper");
		// Two exports in a row must both report 2, so a second export over the first still counts
		// two images.
		for (int run = 0; run < 2; run++) {
			screen = open();
			click("all_export_preference");
			assertEquals("Back up 2 images to the SD card?", shadowOf(dialog()).getMessage().toString());
			press(dialog(), DialogInterface.BUTTON_POSITIVE);
			// Export finishes asynchronously, and the dialog's message changes when it is done.
			assertTrue(Phone.idleUntil(() -> "2 images backed up.".equals(String.valueOf(shadowOf(dialog()).getMessage()))));
		}
		// The expected URL is "rose-" plus Integer.toHexString(Color.RED), which is ffff0000, and
		// it must be in the backup's url file for the RED image.
		String url = "rose-" + Integer.toHexString(Color.RED);
		assertEquals(url, Files.readString(new File(backup, "url/image" + ids.get(0) + ".txt").toPath()));
		assertEquals("rose", Files.readString(new File(backup, "keyword/image" + ids.get(0) + ".txt").toPath()));
		assertTrue(new File(backup, "thumbnail/image" + ids.get(1) + ".jpg").isFile());

		// the app's data is cleared; the backup on external storage stays
		Phone.stopWallpaper();
		// Only the database is deleted between stopping and showing the wallpaper. The store
		// starts empty while the backup directory remains.
		RuntimeEnvironment.getApplication().deleteDatabase("drawimage.db");
		Phone.showWallpaper();
		screen = open();
		assertEquals("Restore images from the SD card", screen.findPreference("restore_preference").getSummary());
		click("restore_preference");
		assertEquals("Restore 2 images from the SD card?", shadowOf(dialog()).getMessage().toString());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(Phone.idleUntil(() -> "2 images restored.".equals(String.valueOf(shadowOf(dialog()).getMessage()))));
		assertEquals(2, DynamicWallPaperService.ids.size());
		// The highest dbid is a restored image and keeps its rose keyword.
		int restored = DynamicWallPaperService.dim.getMaxDBid();
		assertEquals("rose", DynamicWallPaperService.dim.getKeyword(restored));
		// The URL lookup finds the restored image, whose bytes must equal the original RED bytes.
		assertEquals(2, DynamicWallPaperService.dim.selectUrl(url));
		assertTrue(java.util.Arrays.equals(red, DynamicWallPaperService.dim.selectImage(url).readAllBytes()));

		// a tap on restore removes the oldest image first; restoring again brings back only that one
		click("restore_preference");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(Phone.idleUntil(() -> "1 images restored.".equals(String.valueOf(shadowOf(dialog()).getMessage()))));
		// Removing the oldest image and restoring the one missing brings the count back to 2.
		assertEquals(2, DynamicWallPaperService.dim.getImageCount());
	}

	@Test
	public void debugDialogSwitchesTheLogFlags() {
		// The flag is a global, so it is read first. Two clicks on item 4 toggle it and then put
		// it back.
		boolean touch = Global.DBG_TOUCH;
		click("app_debug_preference");
		shadowOf(dialog()).clickOnItem(4);
		assertEquals(!touch, Global.DBG_TOUCH);
		shadowOf(dialog()).clickOnItem(4);
		assertEquals(touch, Global.DBG_TOUCH);
	}

	@Test
	public void keywordAndGalleryRowsOpenTheirScreensAndRefresh() throws Exception {
		Intent keyword = click("keyword_preference");
		assertEquals("jp.mb.android.dynamic.ui.ThumbnailActivity", keyword.getAction());
		// The keyword is changed directly in the store. Delivering the result must then make the
		// screen refresh the row's summary.
		DynamicWallPaperService.dim.setKeyword("sea");
		shadowOf(screen).receiveResult(keyword, 0, null);
		assertEquals("sea", screen.findPreference("keyword_preference").getSummary());

		// With no sea images the gallery row is disabled. After one is stored, a reopened screen
		// enables it.
		assertFalse(screen.findPreference("acq_list_preference").isEnabled());
		Phone.storeImages("sea", Color.CYAN);
		screen = open();
		Intent gallery = click("acq_list_preference");
		assertEquals("jp.mb.android.dynamic.ui.GalleryThumbnailActivity", gallery.getAction());
		Phone.storeImages("sea", Color.MAGENTA);
		// A second image stored while the gallery was open shows as 2 once the result comes back.
		shadowOf(screen).receiveResult(gallery, 0, null);
		assertEquals("2", screen.findPreference("acq_list_preference").getSummary());
	}
}

/*
 * Checks what the launcher activity InternetWallPaperSetting does with and without a shown
 * wallpaper. Without one, it shows a dialog whose positive button tries to open the live wallpaper
 * picker, and the launcher finishes either way. With one, it forwards at once to the settings
 * screen, whose summaries are then checked. tearDown stops any wallpaper a test showed.
 */
package jp.mb.android.dynamic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.mb.android.dynamic.Phone;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@After
	public void tearDown() {
		Phone.stopWallpaper();
	}

	@Test
	public void withoutWallpaperOffersThePicker() {
		InternetWallPaperSetting launcher = Robolectric.setupActivity(InternetWallPaperSetting.class);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's work is posted to the main looper, so the looper is idled before the started
		// activity is read.
		ShadowLooper.idleMainLooper();
		Intent picker = Phone.nextActivity();
		assertEquals("com.android.wallpaper.livepicker.LiveWallpaperActivity", picker.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void withoutAnyPickerYesJustCloses() {
		// With activity checking on, Robolectric throws for an intent that no activity resolves.
		// The launcher must therefore cope with a missing picker and still finish.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		InternetWallPaperSetting launcher = Robolectric.setupActivity(InternetWallPaperSetting.class);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void withWallpaperForwardsToTheSettings() {
		Phone.showWallpaper();
		InternetWallPaperSetting launcher = Robolectric.setupActivity(InternetWallPaperSetting.class);
		Intent settings = Phone.nextActivity();
		assertEquals("jp.mb.android.dynamic.ui.DynamicWallPaperSetting", settings.getAction());
		assertTrue(launcher.isFinishing());

		// The forwarded intent is opened as the settings screen to check the summaries it shows
		// for a freshly shown wallpaper.
		PreferenceActivity screen = Phone.open(DynamicWallPaperSetting.class, settings);
		assertEquals("Every 3 hours", screen.findPreference("acq_interval_preference").getSummary());
		assertEquals("rose", screen.findPreference("keyword_preference").getSummary());
		assertEquals("ver.1.1.0  (100)", screen.findPreference("app_version_preference").getSummary());
	}
}

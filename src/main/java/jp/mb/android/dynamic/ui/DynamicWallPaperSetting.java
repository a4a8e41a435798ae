/*
 * Runs the settings screen built from the dynamicwallpaper_preferences XML and keeps it in step
 * with the static DynamicWallPaperService.dim object. onCreate gives up with a toast when dim is
 * null. Otherwise it binds every preference by key, attaches click listeners, and fills each
 * summary from dim or from the stored list values. While the activity is resumed, a
 * shared-preference listener maps each new list or checkbox value to an integer and writes it into
 * dim; interval and time changes also send a set-interval intent to DynamicService. Click handlers
 * open other screens by action string, confirm and start export or restore tasks, show a time
 * picker, or toggle the Global debug flags.
 */
package jp.mb.android.dynamic.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.mb.android.dynamic.Const;
import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.service.DynamicService;
import jp.mb.android.dynamic.utility.AllExportTask;
import jp.mb.android.dynamic.utility.RestoreTask;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

/**
 * Registers itself as the SharedPreferences change listener between onResume and onPause, so the
 * handler methods below run only while the screen is in the foreground.
 */
public class DynamicWallPaperSetting extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Log tag used by every debug line in this class.
     */
    private static final String TAG = "DynamicWallPaperSetting";

    /**
     * Each preference field is set once in onCreate by looking up its Const key in the inflated
     * XML; the handlers and loaders below dereference them directly.
     */
    private PreferenceScreen mPreferenceScreenKeyword;
    private PreferenceScreen mPreferenceScreenAcqList;
    private PreferenceScreen mPreferenceScreenAcqTime;
    private PreferenceScreen mPreferenceScreenAllExport;
    private PreferenceScreen mPreferenceScreenRestore;
    private PreferenceScreen mPreferenceScreenDebug;
    private PreferenceScreen mPreferenceScreenVersion;
    private ListPreference mListPreferenceAcqInterval;
    private ListPreference mListPreferenceSlideRotation;
    private ListPreference mListPreferenceSlideMove;
    private ListPreference mListPreferenceSlideType;
    private ListPreference mListPreferenceSlideSetting;
    private ListPreference mListPreferenceMatchType;
    private ListPreference mListPreferenceAdult;
    private CheckBoxPreference mCheckBoxPreferenceGuide;
    private CheckBoxPreference mCheckBoxPreferenceWifiOnly;
    /**
     * Number of .jpg files counted by the latest restore click; kept as a field so the dialog's
     * yes button can pass the same count to RestoreTask later.
     */
    private int cnt = 0;
    /**
     * Backup directory path, written by both loadRestoreSummary and the restore click handler; the
     * restore dialog's yes button reads whatever value the handler wrote just before it built the
     * dialog.
     */
    private String path;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call must come first even on the early-exit path, or the activity
        // lifecycle throws.
        super.onCreate(savedInstanceState);

        // Every handler and loader here reads or writes DynamicWallPaperService.dim, so without it
        // the screen cannot show anything useful and closes at once.
        if (DynamicWallPaperService.dim == null) {
            if (Global.DBG) Log.w(TAG, "DynamicWallPaperService.dim is null");
            Toast.makeText(this, R.string.do_not_create,Toast.LENGTH_LONG).show();
            // Calling finish inside onCreate makes the framework skip onStart, onResume and
            // onPause, so the listener below is never registered for this instance.
            finish();
        } else {

        // The preference hierarchy has to be inflated before any findPreference call below, which
        // would otherwise return null.
        addPreferencesFromResource(R.xml.dynamicwallpaper_preferences);

        mPreferenceScreenKeyword =
                (PreferenceScreen) getPreferenceScreen().findPreference(Const.KEY_KEYWORD_PREFERENCE);
        // Preferences that open another screen or a dialog get click listeners; the plain list and
        // checkbox preferences instead report through onSharedPreferenceChanged.
        mPreferenceScreenKeyword.setOnPreferenceClickListener(onPreferenceClickListenerKeyWord);

        mPreferenceScreenAcqList =
                (PreferenceScreen) getPreferenceScreen().findPreference(Const.KEY_ACQ_LIST_PREFERENCE);
        mPreferenceScreenAcqList.setOnPreferenceClickListener(onPreferenceClickListenerAcqList);

        // No click listener here; a new value reaches onSharedPreferenceChangedAcqInterval through
        // the shared-preference listener.
        mListPreferenceAcqInterval = (ListPreference) getPreferenceScreen()
                .findPreference(Const.KEY_ACQ_INTERVAL_PREFERENCE);

        mListPreferenceMatchType = (ListPreference) getPreferenceScreen()
                .findPreference(Const.KEY_MATCH_TYPE_PREFERENCE);

        mListPreferenceAdult = (ListPreference) getPreferenceScreen()
                .findPreference(Const.KEY_ADULT_PREFERENCE);

        mPreferenceScreenAcqTime =
                (PreferenceScreen) getPreferenceScreen().findPreference(Const.KEY_ACQ_TIME_PREFERENCE);
        mPreferenceScreenAcqTime.setOnPreferenceClickListener(onPreferenceClickListenerScreenAcqTime);

        mPreferenceScreenAllExport =
                (PreferenceScreen) getPreferenceScreen().findPreference(Const.KEY_ALL_EXPORT_PREFERENCE);
        mPreferenceScreenAllExport.setOnPreferenceClickListener(onPreferenceClickListenerScreenAllExport);

        mPreferenceScreenRestore =
                (PreferenceScreen) getPreferenceScreen().findPreference(Const.KEY_RESTORE_PREFERENCE);
        mPreferenceScreenRestore.setOnPreferenceClickListener(onPreferenceClickListenerScreenRestore);

        mListPreferenceSlideSetting =
                (ListPreference) getPreferenceScreen().findPreference(Const.KEY_SLIDE_SETTING_PREFERENCE);
        mListPreferenceSlideRotation =
                (ListPreference) getPreferenceScreen().findPreference(Const.KEY_SLIDE_ROTATION_PREFERENCE);
        mListPreferenceSlideMove =
                (ListPreference) getPreferenceScreen().findPreference(Const.KEY_SLIDE_MOVE_PREFERENCE);
        mListPreferenceSlideType =
                (ListPreference) getPreferenceScreen().findPreference(Const.KEY_SLIDE_TYPE_PREFERENCE);

        mPreferenceScreenDebug =
                (PreferenceScreen) getPreferenceScreen().findPreference(Const.KEY_APP_DEBUG_PREFERENCE);
        mPreferenceScreenDebug.setOnPreferenceClickListener(onPreferenceClickListenerScreenDebug);

        mPreferenceScreenVersion =
                (PreferenceScreen) getPreferenceScreen().findPreference(Const.KEY_APP_VERSION_PREFERENCE);

        // This preference is only used for its click listener, so no field keeps it.
        getPreferenceScreen().findPreference(Const.KEY_YAHOO_ID_PREFERENCE)
                .setOnPreferenceClickListener(onPreferenceClickListenerScreenYahooId);

        // The two checkboxes mirror integer flags held in dim; loadGuide and loadWifiOnly copy the
        // flags into them below.
        mCheckBoxPreferenceGuide =
                (CheckBoxPreference) getPreferenceScreen().findPreference(Const.KEY_GUIDE_PREFERENCE);

        mCheckBoxPreferenceWifiOnly =
                (CheckBoxPreference) getPreferenceScreen().findPreference(Const.KEY_WIFI_ONLY_PREFERENCE);

        // Every loader reads fields assigned above, so all lookups have to run before this block.
        // loadAcqIntervalSummary also stores the interval type in dim, which loadAcqTimeStatus
        // then reads.
        loadKeywordSummary();
        loadAcqIntervalSummary();
        loadAcqTimeSummary();
        loadAcqListSummary();
        loadMatchTypeSummary();
        loadRestoreSummary();
        loadAdultSummary();
        loadSlideSettingSummary();
        loadSlideRotationSummary();
        loadSlideMoveSummary();
        loadSlideTypeSummary();
        loadYahooIdSummary();
        loadVersionSummary();
        // setChecked persists the value, but the change listener is registered only in onResume,
        // so copying dim into the checkboxes here does not loop back into the
        // onSharedPreferenceChanged handlers.
        loadGuide();
        loadWifiOnly();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here, and removed in onPause, so changes are handled only while the screen is
        // visible and the load calls made in onCreate do not fire the handlers.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors the registration in onResume; without it the preferences would keep a reference
        // to a paused activity.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (Global.DBG) Log.d(TAG, "onSharedPreferenceChanged() start");
        // Let's do something a preference value changes
        if (key.equals(Const.KEY_MATCH_TYPE_PREFERENCE)) {
            onSharedPreferenceChangedMatchType(sharedPreferences.getString(key, "0"), key);
        } else if (key.equals(Const.KEY_ADULT_PREFERENCE)) {
            onSharedPreferenceChangedAdult(sharedPreferences.getString(key, "0"), key);
        } else if (key.equals(Const.KEY_ACQ_INTERVAL_PREFERENCE)) {
            // Unlike the other lists, a missing interval value defaults to "3", which the handler
            // compares against its entry-value array.
            onSharedPreferenceChangedAcqInterval(sharedPreferences.getString(key, "3"), key);
        } else if (key.equals(Const.KEY_SLIDE_SETTING_PREFERENCE)) {
            onSharedPreferenceChangedSlideSetting(sharedPreferences.getString(key, "0"), key);
        } else if (key.equals(Const.KEY_SLIDE_ROTATION_PREFERENCE)) {
            onSharedPreferenceChangedSlideRotation(sharedPreferences.getString(key, "0"), key);
        } else if (key.equals(Const.KEY_SLIDE_MOVE_PREFERENCE)) {
            onSharedPreferenceChangedSlideMove(sharedPreferences.getString(key, "0"), key);
        } else if (key.equals(Const.KEY_SLIDE_TYPE_PREFERENCE)) {
            onSharedPreferenceChangedSlideType(sharedPreferences.getString(key, "0"), key);
        } else if (key.equals(Const.KEY_GUIDE_PREFERENCE)) {
            // The checkbox handlers take no value argument; they read the checkbox widget, which
            // already shows the new state when this callback fires.
            onSharedPreferenceChangedGuide(key);
        } else if (key.equals(Const.KEY_WIFI_ONLY_PREFERENCE)) {
            onSharedPreferenceChangedWifiOnly(key);
        }
    }

    /**
     * Writes the checkbox state into dim as 1 for checked and 0 for unchecked.
     */
    public void onSharedPreferenceChangedWifiOnly(String key) {
        if (Global.DBG) Log.d(TAG, "onSharedPreferenceChangedWifiOnly() star key=" + key);
        if (mCheckBoxPreferenceWifiOnly.isChecked()) {
            if (Global.DBG) Log.d(TAG, "mCheckBoxPreferenceWifiOnly.isChecked(true)");
            DynamicWallPaperService.dim.setWifiOnly(1);
        } else {
            if (Global.DBG) Log.d(TAG, "mCheckBoxPreferenceWifiOnly.isChecked(false)");
            DynamicWallPaperService.dim.setWifiOnly(0);
        }
    }

    /**
     * The reverse of the handler above: dim's flag drives the checkbox, and only the value 1
     * counts as checked, so any other stored number shows unchecked.
     */
    public void loadWifiOnly() {
        if (Global.DBG) Log.d(TAG, "loadWifiOnly() start");
        if (mCheckBoxPreferenceWifiOnly != null) {
            if (DynamicWallPaperService.dim.getWifiOnly() == 1) {
                mCheckBoxPreferenceWifiOnly.setChecked(true);
            } else {
                mCheckBoxPreferenceWifiOnly.setChecked(false);
            }
        }
    }

    /**
     * Same 1/0 mapping as the wifi-only handler, for the guide flag.
     */
    public void onSharedPreferenceChangedGuide(String key) {
        if (Global.DBG) Log.d(TAG, "onSharedPreferenceChangedGuide() star key=" + key);
        if (mCheckBoxPreferenceGuide.isChecked()) {
            if (Global.DBG) Log.d(TAG, "mCheckBoxPreferenceGuide.isChecked(true)");
            DynamicWallPaperService.dim.setGuide(1);
        } else {
            if (Global.DBG) Log.d(TAG, "mCheckBoxPreferenceGuide.isChecked(false)");
            DynamicWallPaperService.dim.setGuide(0);
        }
    }

    /**
     * Only a stored value of 1 shows the guide checkbox as checked.
     */
    public void loadGuide() {
        if (Global.DBG) Log.d(TAG, "loadGuide() start");
        if (mCheckBoxPreferenceGuide != null) {
            if (DynamicWallPaperService.dim.getGuide() == 1) {
                mCheckBoxPreferenceGuide.setChecked(true);
            } else {
                mCheckBoxPreferenceGuide.setChecked(false);
            }
        }
    }

    /**
     * Two-way choice: a value equal to the first entry value gives match-fit 0, and any other
     * string, including an unknown one, gives 1.
     */
    public void onSharedPreferenceChangedMatchType(String value, String key) {
        if (Global.DBG) Log.d(TAG, "onSharedPreferenceChangedMatchType() start value=" +
                value + " key=" + key);

        // The entries and entryvalues arrays are parallel, so index i of values selects the label
        // at index i of entries for the summary.
        String[] values = getResources()
                .getStringArray(R.array.entryvalues_match_type_preference);
        String[] entries = getResources()
                .getStringArray(R.array.entries_match_type_preference);

        if (value.equals(values[0])) {
            mListPreferenceMatchType.setSummary(entries[0]);
            DynamicWallPaperService.dim.setMatchFit(0);
        } else {
            mListPreferenceMatchType.setSummary(entries[1]);
            DynamicWallPaperService.dim.setMatchFit(1);
        }
    }

    /**
     * Maps the first entry value to adult flag 1 and any other value to 0, updating the summary at
     * the same time.
     */
    public void onSharedPreferenceChangedAdult(String value, String key) {
        if (Global.DBG) Log.d(TAG, "onSharedPreferenceChangedAdult() start value=" +
                value + " key=" + key);

        String[] values = getResources()
                .getStringArray(R.array.entryvalues_adult_preference);
        String[] entries = getResources()
                .getStringArray(R.array.entries_adult_preference);

        if (value.equals(values[0])) {
            mListPreferenceAdult.setSummary(entries[0]);
            DynamicWallPaperService.dim.setAdult(1);
            // Only the pro package may enable this; otherwise revert the choice
            if (!this.getPackageName().equals("jp.mb.android.dynamicpro")) {
                Toast.makeText(this, R.string.child_lock, Toast.LENGTH_SHORT).show();
                mListPreferenceAdult.setSummary(entries[1]);
                DynamicWallPaperService.dim.setAdult(0);
                // setValueIndex persists index 1 to SharedPreferences, so the registered listener
                // calls this method again with values[1]; that call takes the else branch and sets
                // the same summary and flag.
                mListPreferenceAdult.setValueIndex(1);
            }
        } else {
            // Every value other than the first, including unknown ones, ends here with the flag
            // cleared.
            mListPreferenceAdult.setSummary(entries[1]);
            DynamicWallPaperService.dim.setAdult(0);
        }
    }

    /**
     * The first entry value stores slide setting 0 and enables the three slide sub-options; any
     * other value stores 1 and disables them.
     */
    public void onSharedPreferenceChangedSlideSetting(String value, String key) {
        if (Global.DBG) Log.d(TAG, "onSharedPreferenceChangedSlideSetting() start value=" +
                value + " key=" + key);

        String[] values = getResources()
                .getStringArray(R.array.entryvalues_slide_setting_preference);
        String[] entries = getResources()
                .getStringArray(R.array.entries_slide_setting_preference);

        // Enabled state is changed in the same step as dim, so the rotation, move and type rows
        // are editable only while slide setting 0 is stored.
        if (value.equals(values[0])) {
            mListPreferenceSlideSetting.setSummary(entries[0]);
            DynamicWallPaperService.dim.setSlideSetting(0);
            mListPreferenceSlideRotation.setEnabled(true);
            mListPreferenceSlideMove.setEnabled(true);
            mListPreferenceSlideType.setEnabled(true);
        } else {
            mListPreferenceSlideSetting.setSummary(entries[1]);
            DynamicWallPaperService.dim.setSlideSetting(1);
            mListPreferenceSlideRotation.setEnabled(false);
            mListPreferenceSlideMove.setEnabled(false);
            mListPreferenceSlideType.setEnabled(false);
        }
    }

    /**
     * Five options map to rotation 0 through 4 by their index in the values array; an unknown
     * value falls back to index 0 for both the summary and dim.
     */
    public void onSharedPreferenceChangedSlideRotation(String value, String key) {
        if (Global.DBG) Log.d(TAG, "onSharedPreferenceChangedSlideRotation() start value=" +
                value + " key=" + key);

        String[] values = getResources()
                .getStringArray(R.array.entryvalues_slide_rotation_preference);
        String[] entries = getResources()
                .getStringArray(R.array.entries_slide_rotation_preference);

        if (value.equals(values[0])) {
            mListPreferenceSlideRotation.setSummary(entries[0]);
            DynamicWallPaperService.dim.setSlideRotation(0);
        } else if (value.equals(values[1])) {
            mListPreferenceSlideRotation.setSummary(entries[1]);
            DynamicWallPaperService.dim.setSlideRotation(1);
        } else if (value.equals(values[2])) {
            mListPreferenceSlideRotation.setSummary(entries[2]);
            DynamicWallPaperService.dim.setSlideRotation(2);
        } else if (value.equals(values[3])) {
            mListPreferenceSlideRotation.setSummary(entries[3]);
            DynamicWallPaperService.dim.setSlideRotation(3);
        } else if (value.equals(values[4])) {
            mListPreferenceSlideRotation.setSummary(entries[4]);
            DynamicWallPaperService.dim.setSlideRotation(4);
        } else {
            mListPreferenceSlideRotation.setSummary(entries[0]);
            DynamicWallPaperService.dim.setSlideRotation(0);
        }
    }

    /**
     * Three options map to move 0 through 2 by index; anything else is treated as index 0.
     */
    public void onSharedPreferenceChangedSlideMove(String value, String key) {
        if (Global.DBG) Log.d(TAG, "onSharedPreferenceChangedSlideMove() start value=" +
                value + " key=" + key);

        String[] values = getResources()
                .getStringArray(R.array.entryvalues_slide_move_preference);
        String[] entries = getResources()
                .getStringArray(R.array.entries_slide_move_preference);

        if (value.equals(values[0])) {
            mListPreferenceSlideMove.setSummary(entries[0]);
            DynamicWallPaperService.dim.setSlideMove(0);
        } else if (value.equals(values[1])) {
            mListPreferenceSlideMove.setSummary(entries[1]);
            DynamicWallPaperService.dim.setSlideMove(1);
        } else if (value.equals(values[2])) {
            mListPreferenceSlideMove.setSummary(entries[2]);
            DynamicWallPaperService.dim.setSlideMove(2);
        } else {
            mListPreferenceSlideMove.setSummary(entries[0]);
            DynamicWallPaperService.dim.setSlideMove(0);
        }
    }

    /**
     * Three options map to type 0 through 2 by index; anything else is treated as index 0.
     */
    public void onSharedPreferenceChangedSlideType(String value, String key) {

        if (Global.DBG) Log.d(TAG, "onSharedPreferenceChangedSlideType() start value=" +
                value + " key=" + key);

        String[] values = getResources()
                .getStringArray(R.array.entryvalues_slide_type_preference);
        String[] entries = getResources()
                .getStringArray(R.array.entries_slide_type_preference);

        if (value.equals(values[0])) {
            mListPreferenceSlideType.setSummary(entries[0]);
            DynamicWallPaperService.dim.setSlideType(0);
        } else if (value.equals(values[1])) {
            mListPreferenceSlideType.setSummary(entries[1]);
            DynamicWallPaperService.dim.setSlideType(1);
        } else if (value.equals(values[2])) {
            mListPreferenceSlideType.setSummary(entries[2]);
            DynamicWallPaperService.dim.setSlideType(2);
        } else {
            mListPreferenceSlideType.setSummary(entries[0]);
            DynamicWallPaperService.dim.setSlideType(0);
        }
    }

    /**
     * Maps the chosen value to interval type 0 through 4, stores it in dim, refreshes whether the
     * time row is enabled, and tells DynamicService about the new schedule.
     */
    public void onSharedPreferenceChangedAcqInterval(String value, String key) {

        if (Global.DBG) Log.d(TAG, "onSharedPreferenceChangedAcqInterval() start value=" +
                value + " key=" + key);

        // Starts at 3, which is also the fallback used below when the value matches none of the
        // five entry values.
        int acq_interval = 3;

        String[] values = getResources()
                .getStringArray(R.array.entryvalues_acq_interval_preference);
        String[] entries = getResources()
                .getStringArray(R.array.entries_acq_interval_preference);

        if (value.equals(values[0])) {
            mListPreferenceAcqInterval.setSummary(entries[0]);
            acq_interval = 0;
        } else if (value.equals(values[1])) {
            mListPreferenceAcqInterval.setSummary(entries[1]);
            acq_interval = 1;
        } else if (value.equals(values[2])) {
            mListPreferenceAcqInterval.setSummary(entries[2]);
            acq_interval = 2;
        } else if (value.equals(values[3])) {
            mListPreferenceAcqInterval.setSummary(entries[3]);
            acq_interval = 3;
        } else if (value.equals(values[4])) {
            mListPreferenceAcqInterval.setSummary(entries[4]);
            acq_interval = 4;
        } else {
            // An unknown value shows entry 3 and sends type 3, the same as the default used when
            // the key is missing.
            mListPreferenceAcqInterval.setSummary(entries[3]);
            acq_interval = 3;
        }
        // dim must be updated before loadAcqTimeStatus runs, because that method reads the type
        // back from dim rather than from this local variable.
        DynamicWallPaperService.dim.setIntervalType(acq_interval);
        loadAcqTimeStatus();
        if (Global.DBG) Log.d(TAG, "startService(jp.mb.android.dynamic.DYNAMIC_SERVICE_SET_INTERVAL)"
                + ", " + acq_interval);
        // Explicit intent to DynamicService in this package; the action string tells the service
        // to apply a new interval.
        Intent intent = new Intent(getApplicationContext(), DynamicService.class) ;
        intent.setAction(Const.DYNAMIC_SERVICE_SET_INTERVAL);
        intent.putExtra(Const.DYNAMIC_SERVICE_INTERVAL_TYPE, acq_interval);
        // The stored fetch time goes along with every interval type, not only with type 4.
        Long time = DynamicWallPaperService.dim.getIntervalTime();
        intent.putExtra(Const.DYNAMIC_SERVICE_INTERVAL_TIME, time);
        // The not-now extra is always 0 from this screen, both here and in the time-set listener.
        intent.putExtra(Const.DYNAMIC_SERVICE_INTERVAL_NOT_NOW, 0);
        startService(intent);
    }

    /**
     * Opens the thumbnail screen through an implicit intent with an action string;
     * onActivityResult refreshes the keyword summary when it returns.
     */
    private final Preference.OnPreferenceClickListener onPreferenceClickListenerKeyWord =
            new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            if (Global.DBG) Log.d(TAG, "onPreferenceClickListenerKeyWord() start");
            Intent intent = new Intent("jp.mb.android.dynamic.ui.ThumbnailActivity");
            // Any result from this request code, including cancel, leads to loadKeywordSummary in
            // onActivityResult.
            startActivityForResult(intent, Const.REQUEST_THUMBNAIL_IMAGE);

            return true;
        }
    };

    /**
     * Opens the gallery thumbnail screen; on return onActivityResult recounts images through
     * loadAcqListSummary.
     */
    private final Preference.OnPreferenceClickListener onPreferenceClickListenerAcqList =
            new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            if (Global.DBG) Log.d(TAG, "onPreferenceClickListenerAcqList() start");

            Intent intent = new Intent("jp.mb.android.dynamic.ui.GalleryThumbnailActivity");
            startActivityForResult(intent, Const.REQUEST_GALLERY_IMAGE);

            return true;
        }
    };

    /**
     * Shows a confirmation before a full export, or only an information message when dim's
     * background flag is 1.
     */
    private final Preference.OnPreferenceClickListener onPreferenceClickListenerScreenAllExport =
            new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            if (Global.DBG) Log.d(TAG, "onPreferenceClickListenerScreenAllExport() start");

            // With the background flag at 1 the dialog has just a yes button that only closes it,
            // so no export is started on this path.
            if (DynamicWallPaperService.dim.getBackgrand() == 1) {
                AlertDialog.Builder allExportDialog = new AlertDialog.Builder(DynamicWallPaperSetting.this);
                allExportDialog.setTitle(R.string.all_export_title);
                allExportDialog.setMessage(getString(R.string.backgrand_message));
                allExportDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (Global.DBG) Log.d(TAG, "onCancel() start");
                    }
                });
                allExportDialog.setPositiveButton(R.string.button_yes, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                    }
                });
                allExportDialog.create();
                allExportDialog.show();
            } else {
                AlertDialog.Builder allExportDialog = new AlertDialog.Builder(DynamicWallPaperSetting.this);
                allExportDialog.setTitle(R.string.all_export_title);
                // The message is formatted with the size of DynamicWallPaperService.ids, the
                // number of entries the export is expected to cover.
                allExportDialog.setMessage(getString(R.string.all_export_message,
                                                DynamicWallPaperService.ids.size()));
                allExportDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (Global.DBG) Log.d(TAG, "onCancel() start");

                    }
                });
                allExportDialog.setPositiveButton(R.string.button_yes, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        // The export runs on AllExportTask only after the user presses yes; no
                        // reports that change nothing and cancelling only logs.
                        new AllExportTask(DynamicWallPaperSetting.this).execute("AllExportStart");

                    }
                });
                allExportDialog.setNegativeButton(R.string.button_no, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                    }
                });
                allExportDialog.create();
                allExportDialog.show();
            }

            return true;
        }
    };

    /**
     * Counts backup images on external storage and asks the user to confirm before RestoreTask
     * runs; shows an information message instead while the background flag is 1.
     */
    private final Preference.OnPreferenceClickListener onPreferenceClickListenerScreenRestore =
            new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {

            if (Global.DBG) Log.d(TAG, "onPreferenceClickListenerScreenRestore() start");
            // deleteOldest on dim runs on every click, before the background check, so it happens
            // even when no restore follows.
            DynamicWallPaperService.dim.deleteOldest();
            File dir;

            if (DynamicWallPaperService.dim.getBackgrand() == 1) {
                AlertDialog.Builder restoreDialog = new AlertDialog.Builder(DynamicWallPaperSetting.this);
                restoreDialog.setTitle(R.string.restore_title);
                restoreDialog.setMessage(getString(R.string.backgrand_message));
                restoreDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (Global.DBG) Log.d(TAG, "onCancel() start");
                    }
                });
                restoreDialog.setPositiveButton(R.string.button_yes, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                    }
                });
                restoreDialog.create();
                restoreDialog.show();

            } else {
                // Written to the field, not a local, because the yes button's listener reads path
                // later when it builds RestoreTask.
                path = Environment.getExternalStorageDirectory().getAbsolutePath() + Const.DYNAMIC_BACKUP_IMAGE_DIR;
                dir = new File(path);
                if (dir.exists()) {

                    // Only the top-level entries of the backup directory are looked at;
                    // subdirectories are not searched.
                    File[] files = dir.listFiles();
                    cnt = 0;
                    // Only names ending in the lowercase suffix ".jpg" are counted; for a.jpg,
                    // b.JPG and c.png the count is 1.
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].getName().endsWith(".jpg")) {
                            cnt++;
                        }
                    }
                    AlertDialog.Builder restoreDialog = new AlertDialog.Builder(DynamicWallPaperSetting.this);
                    restoreDialog.setTitle(R.string.restore_title);
                    // The dialog message shows the same count that RestoreTask receives.
                    restoreDialog.setMessage(getString(R.string.restore_message, cnt));
                    restoreDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            if (Global.DBG) Log.d(TAG, "onCancel() start");
                        }
                    });
                    restoreDialog.setPositiveButton(R.string.button_yes, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            // Reads the cnt and path fields when the button is pressed; both were
                            // set just above in this click, so the task gets the directory and
                            // count the user saw.
                            new RestoreTask(DynamicWallPaperSetting.this, path, cnt)
                                    .execute("RestoreStart");

                        }
                    });
                    restoreDialog.setNegativeButton(R.string.button_no, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                        }
                    });
                    restoreDialog.create();
                    restoreDialog.show();
                } else {
                    // When the backup directory does not exist, the click only writes a debug log
                    // and no dialog appears.
                    if (Global.DBG)
                        Log.d(TAG, "does not exists path=" + path);
                }
            }
            return true;
        }
    };

    /**
     * Reads the system 12/24 hour setting; both the time picker and the time summary use it so
     * they show the same clock style.
     */
    private boolean get24H() {
        ContentResolver cr = getApplicationContext().getContentResolver();
        String value = Settings.System.getString(cr, Settings.System.TIME_12_24);
        if (Global.DBG) Log.d(TAG, "get24H(" + value + ") start");
        // Comparing with the literal first makes a null setting return false, so an unset value
        // means the 12-hour style.
        return "24".equals(value);
    }

    /**
     * Opens another settings screen by action string; on return onActivityResult calls
     * loadYahooIdSummary.
     */
    private final Preference.OnPreferenceClickListener onPreferenceClickListenerScreenYahooId =
            new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            if (Global.DBG) Log.d(TAG, "onPreferenceClickListenerScreenYahooId() start");

            Intent intent = new Intent("jp.mb.android.dynamic.ui.YahooIdActivity");
            startActivityForResult(intent, Const.REQUEST_YAHOO_ID);

            return true;
        }
    };

    /**
     * Copied from the Global debug flags when the activity is created and then handed to the
     * multi-choice dialog, which updates this same array as boxes are toggled, so reopening the
     * dialog shows the last choices made here.
     */
    boolean[] mCheckedItems = {
            Global.DBG,
            Global.DBG_HTTP,
            Global.DBG_DB,
            Global.DBG_DRAW,
            Global.DBG_TOUCH };

    /**
     * Shows a multi-choice dialog with one box per Global debug flag; each tap changes the
     * matching flag at once.
     */
    private final Preference.OnPreferenceClickListener onPreferenceClickListenerScreenDebug =
            new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            if (Global.DBG) Log.d(TAG, "onPreferenceClickListenerScreenDebug() start");

            String[] _items = {
                    getString(R.string.app_debug_base),
                    getString(R.string.app_debug_http),
                    getString(R.string.app_debug_db),
                    getString(R.string.app_debug_draw),
                    getString(R.string.app_debug_touch)};
            AlertDialog.Builder debugDialog = new AlertDialog.Builder(DynamicWallPaperSetting.this);
            debugDialog.setTitle(R.string.app_debug_title);
            // The labels in _items and the flags in mCheckedItems are matched by position, so both
            // lists must keep the same order as the switch below.
            debugDialog.setMultiChoiceItems(_items, mCheckedItems,new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (Global.DBG) Log.d(TAG, "onPreferenceClickListenerScreenDebug.onClick(ok) start");
                    // Index 0 to 4 follows the order of _items; the flag changes as soon as a box
                    // is tapped, so cancelling the dialog does not undo it.
                    switch (which) {
                        case 0:
                            Global.DBG = isChecked;
                            break;
                        case 1:
                            Global.DBG_HTTP = isChecked;
                            break;
                        case 2:
                            Global.DBG_DB = isChecked;
                            break;
                        case 3:
                            Global.DBG_DRAW = isChecked;
                            break;
                        case 4:
                            Global.DBG_TOUCH = isChecked;
                            break;
                    }
                }
            });
            debugDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    if (Global.DBG) Log.d(TAG, "onPreferenceClickListenerScreenDebug.onCancel() start");

                }
            });
            // OK only logs the final flag values; the flags were already set by the multi-choice
            // listener.
            debugDialog.setPositiveButton(R.string.button_ok, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (Global.DBG) Log.d(TAG, "onPreferenceClickListenerScreenDebug.onClick(ok) start");

                    // These lines log without a Global.DBG check, so the values appear even when
                    // base debugging has just been switched off.
                    Log.d(TAG, "Global.DBG=" + Global.DBG);
                    Log.d(TAG, "Global.DBG_HTTP=" + Global.DBG_HTTP);
                    Log.d(TAG, "Global.DBG_DB=" + Global.DBG_DB);
                    Log.d(TAG, "Global.DBG_DRAW=" + Global.DBG_DRAW);
                    Log.d(TAG, "Global.DBG_TOUCH=" + Global.DBG_TOUCH);

                }
            });
            debugDialog.create();
            debugDialog.show();

            return true;

        }
    };

    /**
     * Opens a time picker preset to the hour and minute of the stored fetch time; the choice is
     * handled by onTimeSetListener.
     */
    private final Preference.OnPreferenceClickListener onPreferenceClickListenerScreenAcqTime =
            new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {

            if (Global.DBG) Log.d(TAG, "onPreferenceClickListenerScreenAcqTime() start");
            // The stored value is a millisecond timestamp; Calendar turns it into an hour and
            // minute in the device's default time zone.
            Long time = DynamicWallPaperService.dim.getIntervalTime();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(time);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            if (Global.DBG) Log.d(TAG, "hour=" + hour + ", minute=" + minute);

            TimePickerDialog timePickerDialog =
                    new TimePickerDialog(
                            DynamicWallPaperSetting.this,
                            onTimeSetListener,
                            hour,
                            minute,
                            get24H());

            timePickerDialog.show();

            return true;
        }
    };

    /**
     * Turns the picked hour and minute into the next future timestamp, stores it in dim, refreshes
     * the summary and sends the schedule to DynamicService.
     */
    private final android.app.TimePickerDialog.OnTimeSetListener onTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(final TimePicker _view, final int _hourOfDay,
                final int _minute) {
            if (Global.DBG) Log.d(TAG, "TimePicker.OnTimeSetListener() hour:" + _hourOfDay
                    + " minute:" + _minute);

            // Only hour and minute are replaced, so c keeps today's date and the current seconds
            // and milliseconds; because nowC is read afterwards, picking the current minute
            // usually moves the time to tomorrow.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, _hourOfDay);
            c.set(Calendar.MINUTE, _minute);
            Calendar nowC = Calendar.getInstance();

            // A time already passed today is scheduled for tomorrow
            if (nowC.getTimeInMillis() > c.getTimeInMillis()) {
                if (Global.DBG) Log.d(TAG, "add(Calendar.DAY_OF_MONTH, 1)");
                // Example: at 14:30, picking 09:15 gives today 09:15, which is earlier than now,
                // so one day is added and the fetch time becomes tomorrow at 09:15.
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
            // The new timestamp is stored before loadAcqTimeSummary and the intent below, because
            // both read it back from dim.
            DynamicWallPaperService.dim.setIntervalTime(c.getTimeInMillis());
            // Refreshes the summary text in the current 12/24 hour style.
            loadAcqTimeSummary();

            Intent intent = new Intent(getApplicationContext(), DynamicService.class) ;
            intent.setAction(Const.DYNAMIC_SERVICE_SET_INTERVAL);
            // Sends the stored interval type. The time entry is enabled only for type 4.
            int acq_interval = DynamicWallPaperService.dim.getIntervalType();
            intent.putExtra(Const.DYNAMIC_SERVICE_INTERVAL_TYPE, acq_interval);
            Long time = DynamicWallPaperService.dim.getIntervalTime();
            intent.putExtra(Const.DYNAMIC_SERVICE_INTERVAL_TIME, time);
            intent.putExtra(Const.DYNAMIC_SERVICE_INTERVAL_NOT_NOW, 0);
            startService(intent);
        }
    };

    /**
     * Refreshes the summary belonging to the screen that just closed; it runs for every result
     * code, so a cancelled screen also triggers a reload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Global.DBG) Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ") start");

        // Guards the loaders, which all read dim.
        if (DynamicWallPaperService.dim == null) {
            if (Global.DBG) Log.w(TAG, "DynamicWallPaperService.dim is null");
        } else {

        // Request codes not listed here are ignored.
        if (Const.REQUEST_THUMBNAIL_IMAGE == requestCode) {
            loadKeywordSummary();
        } else if (Const.REQUEST_GALLERY_IMAGE == requestCode) {
            loadAcqListSummary();
        } else if (Const.REQUEST_YAHOO_ID == requestCode) {
            loadYahooIdSummary();
        }
        }
    }

    /**
     * Reads the stored id from dim only for the debug log; it sets no summary.
     */
    private void loadYahooIdSummary() {
        String yahooid = DynamicWallPaperService.dim.getYahooId();
        if (Global.DBG) Log.d(TAG, "loadYahooIdSummary(" + yahooid + ") start");
    }

    /**
     * A null or empty keyword shows the button_keyword string instead of the keyword itself.
     */
    private void loadKeywordSummary() {
        String keyword = DynamicWallPaperService.dim.getKeyword();
        if (Global.DBG) Log.d(TAG, "loadKeywordSummary(" + keyword + ") start");
        if (keyword != null) {
            if (keyword.length() > 0) {
                mPreferenceScreenKeyword.setSummary(keyword);
            } else {
                mPreferenceScreenKeyword.setSummary(R.string.button_keyword);
            }
        } else {
            mPreferenceScreenKeyword.setSummary(R.string.button_keyword);
        }
    }

    /**
     * Shows the number of stored images, and enables the gallery row and the export row only when
     * there is something to show or export.
     */
    private void loadAcqListSummary() {
        if (Global.DBG) Log.d(TAG, "loadAcqListSummary() start");
        // This local cnt shadows the field of the same name used by the restore dialog; the two
        // are unrelated counts.
        int cnt = DynamicWallPaperService.dim.getImageCount();

        // Concatenating with an empty string turns the count into the summary text, for example
        // "12".
        mPreferenceScreenAcqList.setSummary("" + cnt);

        // With no images, both the gallery row and the export row are disabled.
        if (cnt == 0) {
            if (Global.DBG) Log.d(TAG, "cnt==0");
            mPreferenceScreenAcqList.setEnabled(false);
            mPreferenceScreenAllExport.setEnabled(false);
        } else {
            mPreferenceScreenAcqList.setEnabled(true);

            // Export also needs mounted external storage, so with images present but storage
            // unavailable only the gallery row stays enabled.
            if ((Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState())) {
                mPreferenceScreenAllExport.setEnabled(true);
            } else {
                mPreferenceScreenAllExport.setEnabled(false);
            }
        }
    }

    /**
     * Enables the restore row only when external storage is mounted and the backup directory
     * exists with at least two entries.
     */
    private void loadRestoreSummary() {
        if (Global.DBG) Log.d(TAG, "loadRestoreSummary() start");
        if ((Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState())) {

            try {
                // Stores the backup path in the field, the same value the restore click computes
                // again.
                path = Environment.getExternalStorageDirectory().getAbsolutePath() + Const.DYNAMIC_BACKUP_IMAGE_DIR;
                File dir = new File(path);
                if (dir.exists()) {
                    File[] files = dir.listFiles();

                    if (Global.DBG) Log.d(TAG, "files.length-2=" + (files.length - 2));

                    // Any two entries pass, whatever their names or types; with zero or one entry
                    // the row shows the no-data summary and is disabled.
                    if (files.length >= 2) {
                        mPreferenceScreenRestore.setSummary(R.string.restore_summary);
                        mPreferenceScreenRestore.setEnabled(true);
                    } else {
                        mPreferenceScreenRestore.setSummary(R.string.restore_summary_no_data);
                        mPreferenceScreenRestore.setEnabled(false);
                    }
                } else {
                    mPreferenceScreenRestore.setSummary(R.string.restore_summary_no_data);
                    mPreferenceScreenRestore.setEnabled(false);
                }
            } catch (Exception e) {
                Log.e(TAG, "loadRestoreSummary()");
                e.printStackTrace();
                mPreferenceScreenRestore.setSummary(R.string.restore_summary_no_data);
                mPreferenceScreenRestore.setEnabled(false);
            }
        } else {
            // With storage unmounted only the enabled state changes; the summary keeps whatever
            // text it had.
            mPreferenceScreenRestore.setEnabled(false);
        }
    }

    /**
     * Sets only the summary from the stored list value; unlike the change handler it does not
     * write to dim, and does nothing when no value is stored.
     */
    private void loadMatchTypeSummary() {
        if (mListPreferenceMatchType.getValue() != null) {
            if (Global.DBG) Log.d(TAG, "loadMatchTypeSummary() start");
            String[] values = getResources()
                    .getStringArray(R.array.entryvalues_match_type_preference);
            String[] entries = getResources()
                    .getStringArray(R.array.entries_match_type_preference);

            if (mListPreferenceMatchType.getValue().equals(values[0])) {
                mListPreferenceMatchType.setSummary(entries[0]);
            } else {
                mListPreferenceMatchType.setSummary(entries[1]);
            }
        }
    }

    /**
     * Shows a fixed version string, choosing between two literals by comparing the running package
     * name with the pro package name.
     */
    private void loadVersionSummary() {
        if (Global.DBG) Log.d(TAG, "loadVersionSummary() start");
        if (this.getPackageName().equals("jp.mb.android.dynamicpro")) {
            mPreferenceScreenVersion.setSummary("ver.1.1.0  (300)");
        } else {
            mPreferenceScreenVersion.setSummary("ver.1.1.0  (100)");
        }
    }

    /**
     * Summary only, first entry value shows entry 0 and anything else shows entry 1; dim is not
     * touched.
     */
    private void loadAdultSummary() {
        if (mListPreferenceAdult.getValue() != null) {
            if (Global.DBG) Log.d(TAG, "loadAdultSummary() start");
            String[] values = getResources()
                    .getStringArray(R.array.entryvalues_adult_preference);
            String[] entries = getResources()
                    .getStringArray(R.array.entries_adult_preference);

            if (mListPreferenceAdult.getValue().equals(values[0])) {
                mListPreferenceAdult.setSummary(entries[0]);
            } else {
                mListPreferenceAdult.setSummary(entries[1]);
            }
        }
    }

    /**
     * Sets the summary and applies the same enable/disable rule for the three slide sub-options as
     * the change handler, without writing dim.
     */
    private void loadSlideSettingSummary() {
        if (mListPreferenceSlideSetting.getValue() != null) {
            if (Global.DBG) Log.d(TAG, "loadSlideSettingSummary() start");
            String[] values = getResources()
                    .getStringArray(R.array.entryvalues_slide_setting_preference);
            String[] entries = getResources()
                    .getStringArray(R.array.entries_slide_setting_preference);

            if (mListPreferenceSlideSetting.getValue().equals(values[0])) {
                mListPreferenceSlideSetting.setSummary(entries[0]);
                mListPreferenceSlideRotation.setEnabled(true);
                mListPreferenceSlideMove.setEnabled(true);
                mListPreferenceSlideType.setEnabled(true);
            } else {
                mListPreferenceSlideSetting.setSummary(entries[1]);
                mListPreferenceSlideRotation.setEnabled(false);
                mListPreferenceSlideMove.setEnabled(false);
                mListPreferenceSlideType.setEnabled(false);
            }
        }
    }

    /**
     * Same five-way index match as the rotation handler, setting only the summary; unknown values
     * show entry 0.
     */
    private void loadSlideRotationSummary() {
        if (mListPreferenceSlideRotation.getValue() != null) {
            if (Global.DBG) Log.d(TAG, "loadSlideRotationSummary() start");
            String[] values = getResources()
                    .getStringArray(R.array.entryvalues_slide_rotation_preference);
            String[] entries = getResources()
                    .getStringArray(R.array.entries_slide_rotation_preference);

            if (mListPreferenceSlideRotation.getValue().equals(values[0])) {
                mListPreferenceSlideRotation.setSummary(entries[0]);
            } else if (mListPreferenceSlideRotation.getValue().equals(values[1])) {
                mListPreferenceSlideRotation.setSummary(entries[1]);
            } else if (mListPreferenceSlideRotation.getValue().equals(values[2])) {
                mListPreferenceSlideRotation.setSummary(entries[2]);
            } else if (mListPreferenceSlideRotation.getValue().equals(values[3])) {
                mListPreferenceSlideRotation.setSummary(entries[3]);
            } else if (mListPreferenceSlideRotation.getValue().equals(values[4])) {
                mListPreferenceSlideRotation.setSummary(entries[4]);
            } else {
                mListPreferenceSlideRotation.setSummary(entries[0]);
            }
        }
    }

    /**
     * Three-way match for the move list; unknown values show entry 0.
     */
    private void loadSlideMoveSummary() {
        if (mListPreferenceSlideMove.getValue() != null) {
            if (Global.DBG) Log.d(TAG, "loadSlideMoveSummary() start");
            String[] values = getResources()
                    .getStringArray(R.array.entryvalues_slide_move_preference);
            String[] entries = getResources()
                    .getStringArray(R.array.entries_slide_move_preference);

            if (mListPreferenceSlideMove.getValue().equals(values[0])) {
                mListPreferenceSlideMove.setSummary(entries[0]);
            } else if (mListPreferenceSlideMove.getValue().equals(values[1])) {
                mListPreferenceSlideMove.setSummary(entries[1]);
            } else if (mListPreferenceSlideMove.getValue().equals(values[2])) {
                mListPreferenceSlideMove.setSummary(entries[2]);
            } else {
                mListPreferenceSlideMove.setSummary(entries[0]);
            }
        }
    }

    /**
     * Three-way match for the type list; unknown values show entry 0.
     */
    private void loadSlideTypeSummary() {
        if (mListPreferenceSlideType.getValue() != null) {
            if (Global.DBG) Log.d(TAG, "loadSlideTypeSummary() start");
            String[] values = getResources()
                    .getStringArray(R.array.entryvalues_slide_type_preference);
            String[] entries = getResources()
                    .getStringArray(R.array.entries_slide_type_preference);

            if (mListPreferenceSlideType.getValue().equals(values[0])) {
                mListPreferenceSlideType.setSummary(entries[0]);
            } else if (mListPreferenceSlideType.getValue().equals(values[1])) {
                mListPreferenceSlideType.setSummary(entries[1]);
            } else if (mListPreferenceSlideType.getValue().equals(values[2])) {
                mListPreferenceSlideType.setSummary(entries[2]);
            } else {
                mListPreferenceSlideType.setSummary(entries[0]);
            }
        }
    }

    /**
     * When no interval is stored, only the time row's enabled state is refreshed from the type
     * already in dim. Otherwise the stored value is mapped to a type as in the change handler and
     * written to dim, but no intent is sent to DynamicService here.
     */
    private void loadAcqIntervalSummary() {
        if (mListPreferenceAcqInterval.getValue() == null) {
            loadAcqTimeStatus();
        } else {
            if (Global.DBG) Log.d(TAG, "loadAcqIntervalSummary() start");
            int acq_interval = 3;
            String[] values = getResources()
                    .getStringArray(R.array.entryvalues_acq_interval_preference);
            String[] entries = getResources()
                    .getStringArray(R.array.entries_acq_interval_preference);

            if (mListPreferenceAcqInterval.getValue().equals(values[0])) {
                mListPreferenceAcqInterval.setSummary(entries[0]);
                acq_interval = 0;
            } else if (mListPreferenceAcqInterval.getValue().equals(values[1])) {
                mListPreferenceAcqInterval.setSummary(entries[1]);
                acq_interval = 1;
            } else if (mListPreferenceAcqInterval.getValue().equals(values[2])) {
                mListPreferenceAcqInterval.setSummary(entries[2]);
                acq_interval = 2;
            } else if (mListPreferenceAcqInterval.getValue().equals(values[3])) {
                mListPreferenceAcqInterval.setSummary(entries[3]);
                acq_interval = 3;
            } else if (mListPreferenceAcqInterval.getValue().equals(values[4])) {
                mListPreferenceAcqInterval.setSummary(entries[4]);
                acq_interval = 4;
            } else {
                mListPreferenceAcqInterval.setSummary(entries[3]);
                acq_interval = 3;
            }
            // Writing the type before loadAcqTimeStatus matters, because that method decides the
            // time row's state from dim.
            DynamicWallPaperService.dim.setIntervalType(acq_interval);
            loadAcqTimeStatus();
        }
    }

    /**
     * Picking a time is allowed only for interval type 4, the one daily fetch that DynamicService
     * schedules at that time.
     */
    private void loadAcqTimeStatus() {
        if (Global.DBG) Log.d(TAG, "loadAcqTimeStatus() start");
        // Reads the type from dim, not from the list preference, so callers must store the type
        // first.
        if (DynamicWallPaperService.dim.getIntervalType() == 4) {
            mPreferenceScreenAcqTime.setEnabled(true);
        } else {
            mPreferenceScreenAcqTime.setEnabled(false);
        }
    }

    /**
     * Formats the stored fetch time for the summary in the 12- or 24-hour style chosen by get24H.
     */
    private void loadAcqTimeSummary() {
        Long time = DynamicWallPaperService.dim.getIntervalTime();
        if (Global.DBG) Log.d(TAG, "time=" + time);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Both formatters use the device's default time zone, the same one the time picker used
        // when the value was stored.
        Date date = new Date(c.getTimeInMillis());
        if (Global.DBG) {
            SimpleDateFormat simpleDateFormatdebug =
                    new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            if (Global.DBG) Log.d(TAG, "" + simpleDateFormatdebug.format(date));
        }

        SimpleDateFormat simpleDateFormat;
        if (this.get24H()) {
            // For 13:05, "H:mm" gives "13:05" and "a h:mm" gives the locale's PM marker followed
            // by "1:05", such as "PM 1:05" in English.
            simpleDateFormat = new SimpleDateFormat("H:mm");
        } else {
            simpleDateFormat = new SimpleDateFormat("a h:mm");
        }
        if (Global.DBG) Log.d(TAG, "" + simpleDateFormat.format(date));
        mPreferenceScreenAcqTime.setSummary(simpleDateFormat.format(date));
    }
}

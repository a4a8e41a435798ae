/*
 * Opens a menu dialog of on-demand actions for the current wallpaper image and takes the position
 * "index" and the record id "dbid" from the starting intent. Each menu item either starts another
 * screen for a result, passing index or dbid along, or opens a keyword dialog. That dialog stores
 * a new search word through DynamicWallPaperService.dim and, when the word has changed, resets the
 * start count and asks DynamicService to set its fetch interval. Returning from any started screen
 * ends this one, and a gallery result first moves the wallpaper to the image last shown.
 */
package jp.mb.android.dynamic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import jp.mb.android.dynamic.Const;
import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.service.DynamicService;
import jp.mb.android.dynamic.utility.DrawObject;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

public class DemandSetting extends Activity {

	private static final String TAG = "DynaDemandSetting";

	/**
	 * Position from the "index" extra; it is forwarded to the gallery, frame, effect and favorite
	 * screens and is -1 when absent.
	 */
	private int index;
	/**
	 * Record id from the "dbid" extra; trimming and deletion are refused while it is -1.
	 */
	private int dbid;
	/**
	 * Kept as fields so the button handlers of the keyword dialog can read the edited text and
	 * compare it with the keyword shown when the dialog opened.
	 */
	private EditText editText;
	private String oldKeyword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Global.DBG)
			Log.d(TAG, "onCreate() start");

		Intent intent = getIntent();
		index = -1;
		dbid = -1;
		if (null != intent) {
			index = intent.getIntExtra("index", -1);
			if (Global.DBG)
				Log.d(TAG, "index=" + index);
			dbid = intent.getIntExtra("dbid", -1);
			if (Global.DBG)
				Log.d(TAG, "dbid=" + dbid);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.demandsetting_title);

		// Cancelling the menu ends the activity too, because the activity sets no layout of its
		// own and the menu is all it shows.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (Global.DBG)
					Log.d(TAG, "onCancel() start");
				// 自身の Activity を破棄する
				finish();
			}
		});

		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// 自身の Activity を破棄する
				finish();
			}
		});

		// Items 2 and 3 get the current image count and keyword appended in parentheses, for
		// example a label followed by " (12)"; the array must hold at least four entries.
		String[] demand_setting = getResources().getStringArray(R.array.demand_setting);
		try {
			demand_setting[2] = demand_setting[2] + " (" + DynamicWallPaperService.dim.getImageCount() + ")";
			demand_setting[3] = demand_setting[3] + " (" + DynamicWallPaperService.dim.getKeyword() + ")";
		} catch (Exception e) {
			Log.e(TAG, "onCreate()");
			e.printStackTrace();
		}
		builder.setItems(demand_setting, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (Global.DBG)
					Log.d(TAG, "onClick(" + item + ") start");

				Intent intent = null;

				// Cases follow the row order of the demand_setting array, so reordering that array
				// changes which action each row runs.
				switch (item) {
				case 0: // トリミング
					if (-1 == dbid) {
						Toast.makeText(DemandSetting.this, R.string.do_not_delete, Toast.LENGTH_SHORT).show();
						// 自身の Activity を破棄する
						finish();
					} else {
						// Fits the image for dbid to the screen width and height and stores it in
						// Global.image before the trimming screen starts.
						Global.image = DrawObject.getMaxMatchSizeBitmap(dbid, Global.width, Global.height, 0, 1);
						intent = new Intent("jp.mb.android.dynamic.ui.TrimingActivity");
						intent.putExtra("dbid", dbid);
						startActivityForResult(intent, Const.REQUEST_TRIMING_IMAGE);
					}
					break;
				case 1: // 削除
					if (-1 == dbid) {
						Toast.makeText(DemandSetting.this, R.string.do_not_delete, Toast.LENGTH_SHORT).show();
						// 自身の Activity を破棄する
						finish();
					} else {
						intent = new Intent("jp.mb.android.dynamic.ui.DeleteActivity");
						intent.putExtra("dbid", dbid);
						startActivityForResult(intent, Const.REQUEST_DELETE_IMAGE);
					}
					break;
				case 2: // サムネイル一覧
					intent = new Intent("jp.mb.android.dynamic.ui.GalleryThumbnailActivity");
					intent.putExtra("index", index);
					startActivityForResult(intent, Const.REQUEST_GALLERY_IMAGE);
					break;
				case 3: // 検索ワード指定
					// The activity stays open while the keyword dialog is up; that dialog's
					// buttons or its cancel finish it.
					setKeywordDialog();
					break;
				case 4: // 通常設定
					intent = new Intent("jp.mb.android.dynamic.ui.DynamicWallPaperSetting");
					startActivityForResult(intent, Const.REQUEST_SYSYTEM_SETTING);
					break;
				case 5: // フレーム
					intent = new Intent("jp.mb.android.dynamic.ui.FrameActivity");
					intent.putExtra("index", index);
					startActivityForResult(intent, Const.REQUEST_FRAME_IMAGE);
					break;
				case 6: // エフェクト
					intent = new Intent("jp.mb.android.dynamic.ui.EffectActivity");
					intent.putExtra("index", index);
					startActivityForResult(intent, Const.REQUEST_EFFECT_IMAGE);
					break;
				case 7: // お気に入り
					intent = new Intent("jp.mb.android.dynamic.ui.FavoriteActivity");
					intent.putExtra("index", index);
					startActivityForResult(intent, Const.REQUEST_FAVORITE_IMAGE);
					break;
				}

			}
		});

		builder.create();
		builder.show();
	}

	/**
	 * Shows an edit box preset with the stored keyword. OK saves the text and, for a non-empty
	 * word that differs from the old one, resets the start count and sends the interval settings
	 * to DynamicService. The other button saves the text and opens the thumbnail list. OK, the
	 * other button and cancel all end the activity.
	 */
	public void setKeywordDialog() {

		if (Global.DBG)
			Log.d(TAG, "setKeywordDialog() start");

		editText = new EditText(this);
		oldKeyword = DynamicWallPaperService.dim.getKeyword();
		editText.setText(oldKeyword);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.button_keyword);

		builder.setTitle(R.string.edit_keyword);

		builder.setView(editText);

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (Global.DBG)
					Log.d(TAG, "onCancel() start");
				// 自身の Activity を破棄する
				finish();
			}
		});

		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				String keyword = editText.getText().toString();
				if (Global.DBG)
					Log.d(TAG, "keyword=" + keyword);

				// The keyword is saved even when empty or unchanged; only the work below depends
				// on those checks.
				DynamicWallPaperService.dim.setKeyword(keyword);

				if (keyword.length() > 0) {
					if (oldKeyword.equals(keyword)) {
						// 検索ワードが変更されていないので何もしない
						if (Global.DBG_DB)
							Log.d(TAG, "same keyword(" + keyword + ")");
					} else {
						// 検索ワードの件数を取得する
						int cnt = DynamicWallPaperService.dim.getCountbyKeyword(keyword);
						// 5で割って切り捨てて5倍し、1を足す
						cnt = cnt / 5 * 5 + 1;
						if (Global.DBG_DB)
							Log.d(TAG, "keyword(" + keyword + ") set count=" + cnt);
						// With 23 matches the start becomes 23 / 5 * 5 + 1 = 21; with 4 matches it
						// becomes 0 * 5 + 1 = 1.
						DynamicWallPaperService.dim.setStart(cnt);

						// サービスに取得間隔を設定するIntentを投げる
						Intent intent = new Intent(getApplicationContext(), DynamicService.class);
						intent.setAction(Const.DYNAMIC_SERVICE_SET_INTERVAL);
						int acq_interval = DynamicWallPaperService.dim.getIntervalType();
						intent.putExtra(Const.DYNAMIC_SERVICE_INTERVAL_TYPE, acq_interval);
						intent.putExtra(Const.DYNAMIC_SERVICE_INTERVAL_NOT_NOW, 0);
						Long time = DynamicWallPaperService.dim.getIntervalTime();
						intent.putExtra(Const.DYNAMIC_SERVICE_INTERVAL_TIME, time);
						startService(intent);
					}
				}

				// 自身の Activity を破棄する
				finish();
			}
		});

		builder.setNegativeButton(R.string.go_thumnail, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Unlike OK, this path saves the keyword without resetting the start count or
				// notifying the service.
				String keyword = editText.getText().toString();
				if (Global.DBG)
					Log.d(TAG, "keyword=" + keyword);
				DynamicWallPaperService.dim.setKeyword(keyword);
				Intent intent = new Intent("jp.mb.android.dynamic.ui.ThumbnailActivity");
				startActivityForResult(intent, Const.REQUEST_THUMBNAIL_IMAGE);
				finish();
			}
		});

		builder.create();
		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (Global.DBG)
			Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ") start");

		// Only the gallery result (108) is used. The wallpaper goes on with the image whose
		// "dbid" the gallery showed last, and any other result just closes this screen.
		if (Const.REQUEST_GALLERY_IMAGE == requestCode) {
			if (RESULT_OK == resultCode) {
				if (null != data) {
					// A negative or missing "dbid" leaves the wallpaper's position as it was.
					int shown = data.getIntExtra("dbid", -1);
					if (Global.DBG)
						Log.d(TAG, "dbid=" + shown);
					if (shown >= 0)
						DynamicWallPaperService.setIndexbydbid(shown);
				}
			}
		}

		// 自身の Activity を破棄する
		finish();
	}

	@Override
	protected void onResume() {
		// Resume, pause and destroy only log; all work happens in the dialog callbacks.
		super.onResume();

		if (Global.DBG)
			Log.d(TAG, "onResume() start");

	}

	@Override
	protected void onPause() {
		super.onPause();

		if (Global.DBG)
			Log.d(TAG, "onPause() start");

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (Global.DBG)
			Log.d(TAG, "onDestroy() start");

	}

}

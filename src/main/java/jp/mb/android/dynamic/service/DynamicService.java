/*
 * A started service that fetches image search results in the background, stores the images in a
 * local database and trims it to a size cap, all driven by intent actions. A repeating alarm sends
 * the timer action, which reads the keyword and paging settings and runs the web search on a
 * worker thread. The results are then sent back to this same service as a start action, whose
 * thread downloads thumbnails and images, prunes and trims rows and broadcasts to the wallpaper
 * receiver. Each database step first tries a fresh DrawImageManager and, if open() fails, falls
 * back to the shared DynamicWallPaperService.dim. The static fields keep the throttle time and the
 * skip-once flag for as long as the process lives.
 */
package jp.mb.android.dynamic.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

import jp.mb.android.dynamic.Const;
import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.utility.DrawImageAccess;
import jp.mb.android.dynamic.utility.DrawImageManager;
import jp.mb.android.dynamic.utility.DrawImageYahoo;
import jp.mb.android.dynamic.view.DynamicWallPaperReceiver;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

/**
 * Only ever started, never bound; each action below runs its own branch, and any action not listed
 * is ignored.
 */
public class DynamicService extends Service {

	private static final String TAG = "DynamicService";

	// 最後に削除した時
	private static long lasttimedelete = 0;

	// 1の時は次回のタイマー起動を一度だけ何もせずに見送る
	private static int interval_not_now = 0;

	@Override
	public void onCreate() {
		if (Global.DBG) Log.d(TAG, "onCreate() start");
		super.onCreate();
		if (Global.DBG) Log.d(TAG, "getPackageName()=" + getPackageName());
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (Global.DBG) Log.d(TAG, "onBind() start");
		// Returning null means clients cannot bind, so all work arrives through startService
		// intents.
		return null;
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		if (Global.DBG) Log.d(TAG, "onStart(fix) start");
		// A restarted service can be handed a null intent, and an intent without an action matches
		// no branch, so both are dropped with a warning.
		if (intent == null) {
			Log.w(TAG, "intent is null");
			return;
		} else if (intent.getAction() == null) {
			Log.w(TAG, "intent.getAction() is null");
			return;
		}
		if (Global.DBG) Log.d(TAG, "getPackageName()=" + getPackageName());

		// DYNAMIC_SERVICE_START
		if (Const.DYNAMIC_SERVICE_START.equals(intent.getAction())) {
			if (Global.DBG) Log.d(TAG, "receive DYNAMIC_SERVICE_START");
			// The network is checked again here because this action follows a search that ran on
			// another thread earlier, and the connection or the Wi-Fi-only setting may have
			// changed since.
			if (isNetworkAlive()) {
				doYahooAcquisition(intent);
			} else {
				Log.w(TAG, "any network not connect");
			}
			// 間隔設定
		} else if (Const.DYNAMIC_SERVICE_SET_INTERVAL.equals(intent.getAction())) {
			if (Global.DBG) Log.d(TAG, "receive DYNAMIC_SERVICE_SET_INTERVAL");
			setInterval(intent);
		} else if (Const.DYNAMIC_SERVICE_TIMER_START.equals(intent.getAction())) {
			if (Global.DBG) Log.d(TAG, "receive DYNAMIC_SERVICE_TIMER_START");
			// The flag comes from setInterval, and cases 1 to 3 there fire 10 ms after now, so a
			// value of 1 swallows that first firing and lets later repeats run normally.
			if (interval_not_now == 1) {
				if (Global.DBG) Log.d(TAG, "interval_not_now not yet");
				// not_nowはこの一回だけ
				interval_not_now = 0;
			} else if (isNetworkAlive()) {
				setYahooAcquisition();
			} else {
				Log.w(TAG, "any network not connect");
			}

			// 不要画像をDBから削除
		} else if (Const.DYNAMIC_SERVICE_DELETE_NULL.equals(intent.getAction())) {
			if (Global.DBG) Log.d(TAG, "receive DYNAMIC_SERVICE_DELETE_NULL_IMAGE");
			deleteImageThumbnailNull();
		}
	}


	/**
	 * Runs on a new thread so network and database work stay off the main thread; it ends by
	 * sending the results to DYNAMIC_SERVICE_START rather than storing them itself.
	 */
	private void setYahooAcquisition() {
		new Thread(new Runnable() {
			public void run() {
				if (Global.DBG) Log.d(TAG, "setYahooAcquisition::Thread.run() start");
				ArrayList<DrawImageYahoo> urllist = new ArrayList<DrawImageYahoo>();
				String keyword = null;
				DrawImageManager dbm = new DrawImageManager(getApplicationContext());
				// If the database cannot be opened here, the else branch reads the same settings
				// from the wallpaper service's shared manager, which is not closed afterwards.
				if (dbm.open()) {
					if (getPackageName().equals("jp.mb.android.dynamicpro")) {
						// Favorites cap the search: the pro package allows 300 and any other
						// package 100, and reaching the cap ends the run with no search at all.
						if (dbm.getFavoriteImageCount() >= 300) {
							Log.e(TAG, "dbm.getFavoriteImageCount(" + dbm.getFavoriteImageCount() + ") >= DB_MAX_ITEM_PRO(300)"
									+ " (error) end");
							dbm.close();
							return;
						}
					} else {
						if (dbm.getFavoriteImageCount() >= 100) {
							Log.e(TAG, "dbm.getFavoriteImageCount(" + dbm.getFavoriteImageCount() + ") >= DB_MAX_ITEM(100)"
									+ " (error) end");
							dbm.close();
							return;
						}
					}

					// 検索情報取得
					keyword = dbm.getKeyword();
					int start = dbm.getStart();

					// 取得開始位置を進め、上限を超えたら1に戻す
					start = start + Const.YAHOO_RESULTS_SERVICE;

					// The offset moves forward before the query and wraps at 1000; for a step of
					// 20, a stored 990 becomes 1010, which is over 1000, so this query uses 1.
					if (start > 1000) {
						if (Global.DBG) Log.d(TAG, "start(" + start + ") to 1");
						start = 1;
					}

					// The new offset is saved before the search, so a failed or empty search still
					// moves the next timer run on to the next page.
					dbm.setStart(start);

					int adult_ok = dbm.getAdult();
					int id_type = dbm.getYahooIdTpye();
					String yahooid = dbm.getYahooId();
					urllist = DrawImageAccess.getInternetResult(start, Const.YAHOO_RESULTS_SERVICE, keyword, adult_ok, yahooid, id_type);
					// A null result sends no follow-up intent, so nothing is downloaded on this
					// run.
					if (urllist == null) {
						if (Global.DBG) Log.d(TAG, "urllist is null");
						dbm.close();
						return;
					}
					dbm.close();
				} else {
					// With neither database available the run ends silently and the offset stays
					// as it was.
					if (DynamicWallPaperService.dim == null) {
						if (Global.DBG) Log.d(TAG, "setYahooAcquisition(error) end");
						return;
					}

					if (getPackageName().equals("jp.mb.android.dynamicpro")) {
						if (DynamicWallPaperService.dim.getFavoriteImageCount() >= 300) {
							Log.e(TAG, "dim.getFavoriteImageCount(" + DynamicWallPaperService.dim.getFavoriteImageCount() + ") >= DB_MAX_ITEM_PRO(300)"
									+ " (error) end");
							return;
						}
					} else {
						if (DynamicWallPaperService.dim.getFavoriteImageCount() >= 100) {
							Log.e(TAG, "dim.getFavoriteImageCount(" + DynamicWallPaperService.dim.getFavoriteImageCount() + ") >= DB_MAX_ITEM(100)"
									+ " (error) end");
							return;
						}
					}

					// 検索情報取得
					keyword = DynamicWallPaperService.dim.getKeyword();
					int start = DynamicWallPaperService.dim.getStart();

					// 取得開始位置を進め、上限を超えたら1に戻す
					start = start + Const.YAHOO_RESULTS_SERVICE;

					if (start > 1000) {
						if (Global.DBG) Log.d(TAG, "start(" + start + ") to 1");
						start = 1;
					}

					DynamicWallPaperService.dim.setStart(start);

					int adult_ok = DynamicWallPaperService.dim.getAdult();
					int id_type = DynamicWallPaperService.dim.getYahooIdTpye();
					String yahooid = DynamicWallPaperService.dim.getYahooId();
					urllist = DrawImageAccess.getInternetResult(start, Const.YAHOO_RESULTS_SERVICE, keyword, adult_ok, yahooid, id_type);
					if (urllist == null) {
						if (Global.DBG) Log.d(TAG, "urllist is null");
						return;
					}
				}


				// The keyword and list go back through this same service so that the download step
				// passes the network check in onStart; the class loader is set so that the
				// DrawImageYahoo parcelables can be read back from the extras.
				Intent intent = new Intent(getApplicationContext(), DynamicService.class);
				intent.setAction(Const.DYNAMIC_SERVICE_START);
				intent.putExtra(Const.INTENT_PACKAGE_KEYWORD, keyword);
				intent.putParcelableArrayListExtra(Const.INTENT_PACKAGE_DATA, urllist);
				intent.setExtrasClassLoader(getClassLoader());
				startService(intent);


			}
		}).start();
	}

	// 不要な画像をDBから削除
	private void deleteImageThumbnailNull() {
		if (Global.DBG) Log.d(TAG, "deleteImageThumbnailNull(" + lasttimedelete + ") start");
		// １時間に一回さえDBに触らないようにする
		if (lasttimedelete + 60000L + 3600000L > System.currentTimeMillis()) {
			if (Global.DBG) Log.d(TAG, "deleteImageThumbnailNull() not yet");
			return;
		}

		DrawImageManager dbm = new DrawImageManager(getApplicationContext());
		if (dbm.open()) {
			dbm.deleteImageThumbnailNull();
			dbm.close();
		} else {
			if (DynamicWallPaperService.dim == null) {
				if (Global.DBG) Log.d(TAG, "deleteImageThumbnailNull(error) end");
				return;
			}
			// The shared manager is left open here, because this service does not own it.
			DynamicWallPaperService.dim.deleteImageThumbnailNull();
		}



		// レシーバーへ更新ブロードキャストを通知
		Intent intent = new Intent(this, DynamicWallPaperReceiver.class);
		sendBroadcast(intent);

		// Set only after a delete attempt, so an early return with no database leaves the next
		// call free to try again.
		lasttimedelete = System.currentTimeMillis();

	}





	/**
	 * Rebuilds the repeating alarm from the extras; each call replaces any alarm set before.
	 */
	private void setInterval(Intent intent) {
		if (Global.DBG) Log.d(TAG, "setInterval() start");

		Bundle bundle = intent.getExtras();
		int interval_type = bundle.getInt(Const.DYNAMIC_SERVICE_INTERVAL_TYPE);
		long interval_time = bundle.getLong(Const.DYNAMIC_SERVICE_INTERVAL_TIME);
		// Kept in the static field so the next TIMER_START, which arrives as a separate intent,
		// can see it.
		interval_not_now = bundle.getInt(Const.DYNAMIC_SERVICE_INTERVAL_NOT_NOW);
		if (Global.DBG) Log.d(TAG, "interval_type=" + interval_type + ", interval_time=" + interval_time + ", interval_not_now=" + interval_not_now);

		// AlarmManagerに次回実行を登録しておく
		Intent sintent = new Intent(getApplicationContext(), DynamicService.class);
		sintent.setAction(Const.DYNAMIC_SERVICE_TIMER_START);
		// Request code 0 and the same action give the same PendingIntent on every call, so cancel
		// below removes the alarm set on an earlier call.
		PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, sintent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
		am.cancel(pi);


		// Type 1 repeats every 10 min, 2 every hour and 3 every 3 h, each first firing 10 ms from
		// now. Type 4 repeats daily from the caller's interval_time. A missing or other type
		// leaves the alarm cancelled, which stops the timer.
		switch (interval_type) {
			case 1:
				interval_time = System.currentTimeMillis() + 10L;
				// RTC uses wall-clock time without waking the device, so a firing due in sleep is
				// delivered when the device next wakes; 600000 ms is 10 minutes.
				am.setRepeating(AlarmManager.RTC, interval_time, 600000L, pi);
				break;
			case 2:
				interval_time = System.currentTimeMillis() + 10L;
				am.setRepeating(AlarmManager.RTC, interval_time, AlarmManager.INTERVAL_HOUR, pi);
				break;
			case 3:
				interval_time = System.currentTimeMillis() + 10L;
				// 10800000 ms is 3 hours.
				am.setRepeating(AlarmManager.RTC, interval_time, 10800000L, pi);
				break;
			case 4:
				// Here interval_time is taken as given, an absolute wall-clock time in
				// milliseconds, and the alarm repeats daily from it.
				am.setRepeating(AlarmManager.RTC, interval_time, AlarmManager.INTERVAL_DAY, pi);
				break;
			default:
				break;
		}
	}


	/**
	 * Stores what setYahooAcquisition found, on its own thread; the intent is captured final so
	 * the thread can read its extras.
	 */
	private void doYahooAcquisition(final Intent intent) {
		new Thread(new Runnable() {
			public void run() {
				if (Global.DBG) Log.d(TAG, "doYahooAcquisition::Thread.run() start");

				// 検索情報取得
				Bundle extras = intent.getExtras();
				String keyword = extras.getString(Const.INTENT_PACKAGE_KEYWORD);
				if (Global.DBG) Log.d(TAG, "keyword=" + keyword);
				ArrayList<DrawImageYahoo> urllist = extras.getParcelableArrayList(Const.INTENT_PACKAGE_DATA);
				if (Global.DBG) Log.d(TAG, "urllist.size()=" + urllist.size());

				DrawImageManager dbm = new DrawImageManager(getApplicationContext());
				if (!dbm.open()) {
					if (DynamicWallPaperService.dim == null) {
						if (Global.DBG) Log.d(TAG, "doYahooAcquisition::Thread.run(error) end");
						return;
					}

					// これで、全取得してからDBに格納する
					for (Object elementObject : urllist) {
						if (elementObject instanceof DrawImageYahoo) {
							DynamicWallPaperService.dim.downloadInsertThumbnailImage(((DrawImageYahoo) elementObject).url, ((DrawImageYahoo) elementObject).thumbnail_url, keyword);
						}
					}
					for (Object elementObject : urllist) {
						if (elementObject instanceof DrawImageYahoo) {
							DynamicWallPaperService.dim.downloadInsertImage((DrawImageYahoo) elementObject, keyword);
						}
					}

					// 不要な画像をDBから削除
					DynamicWallPaperService.dim.deleteImageThumbnailNull();

					// DBの中から一定値を超えていたら削除する
					int item = DynamicWallPaperService.dim.getImageCount();
					// Trimming keeps at most 300 images for the pro package and 100 otherwise; for
					// example, 305 rows in the pro package give 5 deleteOldest calls, leaving 300.
					if (getPackageName().equals("jp.mb.android.dynamicpro")) {
						if (300 < item) {
							if (Global.DBG) Log.d(TAG, "pro too many db item=" + item);
							item -= 300;
							if (Global.DBG) Log.d(TAG, "pro delete item=" + item);
							for (int i = 0; i < item; i++) {
								DynamicWallPaperService.dim.deleteOldest();
							}
						}
					} else {
						if (100 < item) {
							if (Global.DBG) Log.d(TAG, "too many db item=" + item);
							item -= 100;
							if (Global.DBG) Log.d(TAG, "delete item=" + item);
							for (int i = 0; i < item; i++) {
								DynamicWallPaperService.dim.deleteOldest();
							}
						}
					}
				} else {
					// これで、全取得してからDBに格納する
					for (Object elementObject : urllist) {
						if (elementObject instanceof DrawImageYahoo) {
							dbm.downloadInsertThumbnailImage(((DrawImageYahoo) elementObject).url, ((DrawImageYahoo) elementObject).thumbnail_url, keyword);
						}
					}
					for (Object elementObject : urllist) {
						if (elementObject instanceof DrawImageYahoo) {
							dbm.downloadInsertImage((DrawImageYahoo) elementObject, keyword);
						}
					}

					// 不要な画像をDBから削除
					dbm.deleteImageThumbnailNull();

					// DBの中から一定値を超えていたら削除する
					int item = dbm.getImageCount();
					if (getPackageName().equals("jp.mb.android.dynamicpro")) {
						if (300 < item) {
							if (Global.DBG) Log.d(TAG, "pro too many db item=" + item);
							item -= 300;
							if (Global.DBG) Log.d(TAG, "pro delete item=" + item);
							for (int i = 0; i < item; i++) {
								dbm.deleteOldest();
							}
						}
					} else {
						if (100 < item) {
							if (Global.DBG) Log.d(TAG, "too many db item=" + item);
							item -= 100;
							if (Global.DBG) Log.d(TAG, "delete item=" + item);
							for (int i = 0; i < item; i++) {
								dbm.deleteOldest();
							}
						}
					}

					// Only the locally opened manager is closed; the shared one in the other
					// branch is left open.
					dbm.close();
				}

				// レシーバーへ更新ブロードキャストを通知
				Intent intent = new Intent(DynamicService.this, DynamicWallPaperReceiver.class);
				// Sent after either branch, so the receiver refreshes once the downloads and
				// trimming are done.
				sendBroadcast(intent);

				if (Global.DBG) Log.d(TAG, "doYahooAcquisition::Thread.run() end");

			}
		}).start();
	}

	/**
	 * Returns true when the active network is connected, unless it is a mobile network and the
	 * stored Wi-Fi-only flag is 1; other network types are allowed, and so is mobile when neither
	 * database can be read.
	 */
	private boolean isNetworkAlive() {
		if (Global.DBG) Log.d(TAG, "isNetworkAlive() start");
		boolean bNetwork = false;
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		if (cm == null) {
			if (Global.DBG) Log.d(TAG, "cm is null bNetwork=" + bNetwork);
			return bNetwork;
		}

		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if (nInfo == null) {
			if (Global.DBG) Log.d(TAG, "nInfo is null bNetwork=" + bNetwork);
			return bNetwork;
		}

		bNetwork = nInfo.isConnected();
		if (bNetwork) {
			if (Global.DBG) Log.d(TAG, "nInfo.getTypeName()=" + nInfo.getTypeName());
			// Type names are compared ignoring case, and only "mobile" leads to the Wi-Fi-only
			// check.
			if (nInfo.getTypeName().equalsIgnoreCase("WIFI")) {
				// WIFIならなにもしない
				if (Global.DBG) Log.d(TAG, "WIFI can connect");
			} else if (nInfo.getTypeName().equalsIgnoreCase("mobile")) {
				if (Global.DBG) Log.d(TAG, "mobile can connect");
				// WiFiのみ設定ならモバイル回線では接続しない
				DrawImageManager dbm = new DrawImageManager(getApplicationContext());
				if (dbm.open()) {
					int wifi_only = dbm.getWifiOnly();
					if (wifi_only == 1) { // true
						if (Global.DBG) Log.d(TAG, "wifi only");
						bNetwork = false;
					}
					dbm.close();
				} else if (DynamicWallPaperService.dim != null) {
					int wifi_only = DynamicWallPaperService.dim.getWifiOnly();
					if (wifi_only == 1) { // true
						if (Global.DBG) Log.d(TAG, "wifi only");
						bNetwork = false;
					}
				}
			} else {
				if (Global.DBG) Log.d(TAG, "nInfo.getTypeName()=" + nInfo.getTypeName());
			}
		} else {
			if (Global.DBG) Log.d(TAG, "network not connect");
		}

		if (Global.DBG) Log.d(TAG, "bNetwork=" + bNetwork);
		return bNetwork;
	}

}

/*
 * Holds the app's shared constants in one class, read statically by other code: preference keys,
 * intent action strings and extra keys for the service, XML tag and attribute names for two feed
 * formats, folder paths for export and backup, SQLite table and column names, activity request
 * codes, and a few numeric limits. Every member is a static final value except one plain static
 * boolean flag. The class has no methods, so nothing here depends on call order.
 */
package jp.mb.android.dynamic;

public class Const {
	// プリファレンス情報
	public static final String PREF_PACKAGE_NAME    = "jp.mb.android.dynamic";							// パッケージ名
	public static final String APP_VERSION    		= "ver.1.1.0";										// アプリケーションバージョン
	
	/**
	 * Sender and receiver must use the same key string; these three keys carry no package prefix.
	 */
	public static final String INTENT_PACKAGE_DATA = "package_data";										// イメージデータのパッケージ情報
	public static final String INTENT_PACKAGE_KEYWORD = "package_keyword";									// キーワードのパッケージ情報
	public static final String INTENT_PACKAGE_SIZE = "package_size";										// サイズのパッケージ情報

	/**
	 * These strings name stored settings, so changing a value leaves earlier saved data under the
	 * old key and reads fall back to defaults.
	 */
	public static final String KEY_KEYWORD_PREFERENCE = "keyword_preference";								// キーワード設定
	public static final String KEY_ACQ_TIME_PREFERENCE = "acq_time_preference";								// 取得時間設定
	public static final String KEY_ACQ_INTERVAL_PREFERENCE = "acq_interval_preference";						// 取得間隔設定
	public static final String KEY_SLIDE_SETTING_PREFERENCE = "slide_setting_preference";					// スライド表示設定
	public static final String KEY_SLIDE_TYPE_PREFERENCE = "slide_type_preference";							// スライド表示タイプ設定
	
	public static final String KEY_SLIDE_MOVE_PREFERENCE = "slide_move_preference";							// スライド移動タイプ
	public static final String KEY_SLIDE_ROTATION_PREFERENCE = "slide_rotation_preference";					// スライド回転タイプ
	
	public static final String KEY_ACQ_LIST_PREFERENCE = "acq_list_preference";								// 取得情報リスト設定
	public static final String KEY_ADULT_PREFERENCE = "adult_preference";									// 成年警告設定
	public static final String KEY_STATUS_BAR_PREFERENCE = "status_bar_preference";							// ステータスバー設定
	public static final String KEY_WIFI_ONLY_PREFERENCE = "wifi_only_preference";							// wifi通信のみ
	public static final String KEY_YAHOO_ID_PREFERENCE = "yahoo_id_preference";								// app_id 設定
	public static final String KEY_MATCH_TYPE_PREFERENCE = "match_type_preference";							// 画面適合方法設定
	public static final String KEY_TOUCH_EFFECT_PREFERENCE = "touch_effect_preference";						// タッチイフェクト設定
	
	public static final String KEY_GUIDE_PREFERENCE = "guide_preference";									// ガイドボタン設定

	public static final String KEY_BACKUP_RESTORE_PREFERENCE = "backup_restore_preference";					// バックアップ
	public static final String KEY_ALL_EXPORT_PREFERENCE = "all_export_preference";							// エクスポート
	public static final String KEY_RESTORE_PREFERENCE = "restore_preference";								// リストア
	public static final String KEY_IMPORT_PREFERENCE = "import_preference";									// 一括インポート

	public static final String KEY_SYSYTEM_PREFERENCE = "system_preference";									// システム情報
	public static final String KEY_APP_VERSION_PREFERENCE = "app_version_preference";						// バージョン情報
	public static final String KEY_APP_DEBUG_PREFERENCE = "app_debug_preference";							// デバッグ情報
	
	// Service関連定数
	public static final String DYNAMIC_SERVICE_SET_INTERVAL = "jp.mb.android.dynamic.DYNAMIC_SERVICE_SET_INTERVAL";			//取得間隔の補正時間補正
	/**
	 * Action strings here and at 45 and 68 carry the full package prefix. The extra keys that
	 * follow are just the bare constant name, so they stay distinct only while those names differ.
	 */
	public static final String DYNAMIC_SERVICE_TIMER_START = "jp.mb.android.dynamic.DYNAMIC_SERVICE_TIMER_START";				//スレッド時間変更

	public static final String DYNAMIC_SERVICE_START = "jp.mb.android.dynamic.DYNAMIC_SERVICE_START";							//ここから始める
	public static final String DYNAMIC_SERVICE_INTERVAL_TYPE = "DYNAMIC_SERVICE_INTERVAL_TYPE";									//Intent  取得間隔変更タイプ情報
	public static final String DYNAMIC_SERVICE_INTERVAL_TIME = "DYNAMIC_SERVICE_INTERVAL_TIME";									//Intent  取得間隔変更情報
	public static final String DYNAMIC_SERVICE_INTERVAL_NOT_NOW = "DYNAMIC_SERVICE_INTERVAL_NOT_NOW";						//Intent  取得間隔入力中
	
	
	public static final String DYNAMIC_SERVICE_YAHOO_START = "DYNAMIC_SERVICE_YAHOO_START";									//取得Start
	public static final String DYNAMIC_SERVICE_KEYWORD = "DYNAMIC_SERVICE_KEYWORD";												//Intent  更新キーワード
	public static final String DYNAMIC_SERVICE_KEYWORDS = "DYNAMIC_SERVICE_KEYWORDS";											//Intent  更新キーワード(複数)
	public static final String DYNAMIC_SERVICE_YAHOO_ID = "DYNAMIC_SERVICE_YAHOO_ID";											//Intent  設定STRING　Yahooid or PicasaId
	public static final String DYNAMIC_SERVICE_YAHOO_ID_TYPE = "DYNAMIC_SERVICE_YAHOO_ID_TYPE";								//Intent  yahoo or picasa
	public static final String DYNAMIC_SERVICE_SLIDE_TYPE = "DYNAMIC_SERVICE_SLIDE_TYPE";										//Intent  スライドタイプ
	public static final String DYNAMIC_SERVICE_SLIDE_SETTING = "DYNAMIC_SERVICE_SLIDE_SETTING";									//Intent  スライド取得タイマー
	public static final String DYNAMIC_SERVICE_SLIDE_MOVE = "DYNAMIC_SERVICE_SLIDE_MOVE";										//Intent  スライド移動タイマー
	public static final String DYNAMIC_SERVICE_SLIDE_ROTATION = "DYNAMIC_SERVICE_SLIDE_ROTATION";								//Intent  スライド回転タイマー
	
	public static final String DYNAMIC_SERVICE_ADULT_OK = "DYNAMIC_SERVICE_ADULT_OK";										//Intent  アダルト
	public static final String DYNAMIC_SERVICE_WIFI_ONLY = "DYNAMIC_SERVICE_WIFI_ONLY";										//Intent  Wifionly
	public static final String DYNAMIC_SERVICE_MATCH_FIT = "DYNAMIC_SERVICE_MATCH_FIT";										//Intent  FitType
	
	public static final String DYNAMIC_SERVICE_BACKGRAND = "DYNAMIC_SERVICE_BACKGRAND";										//Intent  バックグランド処理
	public static final String DYNAMIC_SERVICE_GUIDE = "DYNAMIC_SERVICE_GUIDE";												//Intent  ガイドプレビュー利用

	/**
	 * Has no existing comment, but its form matches the other prefixed action strings rather than
	 * the bare extra keys.
	 */
	public static final String DYNAMIC_SERVICE_DELETE_NULL = "jp.mb.android.dynamic.DYNAMIC_SERVICE_DELETE_NULL";

	
	// データ処理定数
	public static final int YAHOO_RESULTS = 8;									// 8件取得
	/**
	 * Two separate counts per fetch, so changing the service count leaves the interactive count of
	 * 8 untouched.
	 */
	public static final int YAHOO_RESULTS_SERVICE = 5;							// 5件取得
	
	// 画面適合方法定数
	public static final int VERTICAL_MATCH = 0;		// 縦適合
	/**
	 * Only the two values 0 and 1 are defined, and they must stay distinct so that a stored choice
	 * maps back to one fitting mode.
	 */
	public static final int HORIZONTAL_MATCH = 1;	// 横適合
	
	// リクエスト番号
	public static final int REQUEST_FAVORITE_IMAGE = 101;								// お気に入り
	/**
	 * Request codes must be unique among results handled by the same receiver. Codes 101 to 110
	 * and 201 are taken: 107 and 108 are declared out of order further down, and 109, 110 and 201
	 * follow them.
	 */
	public static final int REQUEST_TRIMING_IMAGE = 102;								// トリミング
	public static final int REQUEST_DECO_IMAGE = 103;									// デコレーション
	public static final int REQUEST_EFFECT_IMAGE = 104;									// エフェクト
	public static final int REQUEST_FRAME_IMAGE = 105;									// フレーム
	public static final int REQUEST_DELETE_IMAGE = 106;									// デリート
	
	//XML Tag定数
	public static final String XML_TAG_RESULT_SET = "ResultSet";
	/**
	 * The parsers compare tag names with equalsIgnoreCase.
	 */
	public static final String XML_TAG_SUMMARY = "Summary";
	/**
	 * These capitalised names belong to the ResultSet and Result layout. The Picasa group below
	 * uses lowercase names.
	 */
	public static final String XML_TAG_RESULT = "Result";
	public static final String XML_TAG_THUMBNAIL = "Thumbnail";
	public static final String XML_TAG_TITLE = "Title";
	public static final String XML_TAG_URL = "Url";
	public static final String XML_TAG_FILESIZE = "FileSize";
	public static final String XML_TAG_FILEFORMAT = "FileFormat";
	public static final String XML_TAG_WIDTH = "Width";
	public static final String XML_TAG_HEIGHT = "Height";
	public static final String XML_TAG_CLICKURL = "ClickUrl";
	public static final String XML_TAG_REFERERURL = "RefererUrl";

	/**
	 * Lowercase and apart from both other groups; it is the only tag defined for the trend query
	 * feed.
	 */
	public static final String XML_TAG_GOOGLE_TRAND_QUERY = "query";

	// PICASA
	public static final String XML_TAG_PICASA_FEED = "feed";				// 最上位タグ
	public static final String XML_TAG_PICASA_ENTRY = "entry";				// エントリーグループタグ
	public static final String XML_TAG_PICASA_THUMBNAIL = "thumbnail";		// サムネイルタグ
	public static final String XML_TAG_PICASA_ID = "id";
	public static final String XML_TAG_PICASA_TITLE = "title";
	public static final String XML_TAG_PICASA_TIME = "time";
	
	public static final String XML_TAG_PICASA_CONTENT = "content";			// コンテントタグ
	public static final String XML_TAG_PICASA_LINK = "link";				// リンクタグ
	
	public static final String XML_TAG_PICASA_ATTRI_HREF = "href";			// リファラタグ
	public static final String XML_TAG_PICASA_ATTRI_REL = "rel";
	/**
	 * In Atom, alternate is a value of the rel attribute rather than an attribute name. Code
	 * testing it therefore compares the rel attribute's value against this string.
	 */
	public static final String XML_TAG_PICASA_ATTRI_ALTERNATE = "alternate";
	public static final String XML_TAG_PICASA_ATTRI_URL = "url";			// 画像タグ
	
	// 保存ファイル名
	public static final String SAVE_FILE_NAME = "DynamicWallPaper";

	/**
	 * Each path starts with a slash and has no trailing one. It is meant to be appended to a root
	 * with no trailing separator, otherwise the result holds a doubled slash. The thumbnail and
	 * decoration export folders nest under /netwallpaper/export.
	 */
	public static final String DYNAMIC_EXPORT_IMAGE_DIR	= "/netwallpaper/export";					//ファイルエクスポート先フォルダ
	public static final String DYNAMIC_EXPORT_THUMBNAIL_DIR	= "/netwallpaper/export/thumbnail";		//サムネイルエクスポート先フォルダ
	public static final String DYNAMIC_EXPORT_DECORATION_DIR= "/netwallpaper/export/decoration";	//デコレーションフォルダ	

	/**
	 * Every other folder in this group, including export, sits under /netwallpaper. An operation
	 * that walks this folder recursively therefore also reaches all the others.
	 */
	public static final String DYNAMIC_BACKUP_IMAGE_DIR	= "/netwallpaper";						//ファイルバックアップ先フォルダ
	public static final String DYNAMIC_BACKUP_URL_DIR	= "/netwallpaper/url";					//リファラーURL保存先
	public static final String DYNAMIC_BACKUP_KEYWORD_DIR = "/netwallpaper/keyword";				//キーワード保存先
	public static final String DYNAMIC_BACKUP_THUMBNAIL_DIR = "/netwallpaper/thumbnail";			//サムネイル保存先
	
	public static final String DYNAMIC_BACKUP_DECORATION_DIR = "/netwallpaper/decoration";			//デコレーション
	
	public static final String DYNAMIC_BACKUP_SHARE_DIR= "/netwallpaper/share";					//シェアー送信先
	
	public static final String DYNAMIC_DEBUG_DIR		= "/netwallpaper/debug";					//ログファイル保存先	

	// データベース定数
	public static final String DATABASE_NAME = "drawimage.db";
	public static final int DATABASE_VERSION = 1;
	public static final String DRAW_IMAGE_TABLE = "draw_image";
	/**
	 * Android cursor adapters require a column named exactly _id, so this value must not be
	 * renamed.
	 */
	public static final String DB_ID = "_id";
	/**
	 * These values are column names in databases already created on devices. A changed value no
	 * longer matches existing tables.
	 */
	public static final String DB_F_IMAGE = "f_image";
	/**
	 * The stored column is literally f_thumnail, so hand-written SQL must use that spelling, not
	 * the spelling of the constant's name.
	 */
	public static final String DB_F_THUMBNAIL = "f_thumnail";
	public static final String DB_F_DELETE = "f_delete";
	public static final String DB_F_DECO = "f_deco";
	public static final String DB_F_FAVORITE = "f_favorite";	// お気に入り
	
	public static final String DB_URI = "uri";
	
	public static final String DB_KEYWORD = "keyword";
	public static final String DB_TIME = "dl_time";
	public static final String DB_IMAGE = "image";
	public static final String DB_THUMBNAIL = "thumbnail";
	public static final String DB_DECO = "deco";
	
	/**
	 * Two separate item caps, where the second (300) is three times the first (100).
	 */
	public static final int DB_MAX_ITEM = 100;
	public static final int DB_MAX_ITEM_PRO = 300;
	
	// ダブルクリック間隔(ms)
	public static final int DOUBLE_CLICK_INTERVAL = 210;

	/**
	 * Differs from the package name at the top only by the pro suffix. A startsWith test against
	 * the shorter name would therefore also match this one, while an equals test tells the two
	 * apart.
	 */
	public static final String PACKAGE_NAME_PRO = "jp.mb.android.dynamicpro";

	// 各種変数
	public static boolean visible = false;		// 表示状態

	/**
	 * Declared after 101 to 106 but numbered 107 and 108, so a new code must also avoid these two.
	 */
	public static final int REQUEST_GALLERY_IMAGE = 108;								// ギャラリー
	public static final int REQUEST_THUMBNAIL_IMAGE = 107;								// サムネイル

	public static final int REQUEST_YAHOO_ID = 109;									// APP_ID
	
	/**
	 * Highest code in the 100 range, so a new code in this series would start at 111.
	 */
	public static final int REQUEST_SYSYTEM_SETTING = 110;							// システム設定画面

	//リサイズ表示設定
	public static final int REQUEST_TRIMING_PREVIEW = 201;							// プレビュー表示

}

package jp.mb.android.dynamic;

import android.graphics.Bitmap;

/**
 * Every field is static and mutable, shared by all code in the process. Each starts again from the
 * values below when the process starts.
 */
public class Global {
	
	// 震動制御ON/OFF
	public static boolean anim_wall = false;
	public static boolean anim_touch = false;

	// デバッグログ
	public static boolean DBG = true;
	public static boolean DBG_TOUCH = false;
	public static boolean DBG_DRAW = true;
	public static boolean DBG_DB = true;
	public static boolean DBG_HTTP = true;
	
	// スレッド間隔
	public static long nextinterval = 30000;
	
	// 画面解像度
	public static int width = 480;
	public static int height = 800;
	
	// スライド数
	public static int pict = 25;
	
	// 画像オブジェクト
	public static Bitmap image = null;
	
	/**
	 * Current position and size, kept apart from the original set further down.
	 */
	// 現在位置
	public static int x = 0;
	public static int y = 0;
	public static int w = 0;
	public static int h = 0;
	
	// 最終タッチ位置
	public static int last_dx = 0;
	public static int last_dy = 0;
	
	// オリジナル画面
	public static int xr = 0;
	public static int yr = 0;
	public static int wr = 0;
	public static int hr = 0;

	// 拡大率
	public static float scale = 1.0f;

	// 画像取得設定
	public static boolean bPict = false;

}

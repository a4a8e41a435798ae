/*
 * Plain mutable holder for one image entry: its URL, keyword, delete flag, time, image flags, size
 * and up to three bitmaps, with id defaulting to -1.
 */
package jp.mb.android.dynamic.utility;

import android.graphics.Bitmap;

// DrawImageDB class
public class DrawImageDB {
	public int id = -1;
	public String url;
	public String keyword;
	public boolean delete = false;
	public long time = 0;
	public int f_image = 0;
	public int f_deco = 0;
	public int f_thumbnail = 0;
	public int width = 0;
	public int height = 0;
	public Bitmap image = null;
	public Bitmap img_deco = null;
	public Bitmap img_thumbnail = null;
}

/*
 * Pairs an image id, defaulting to -1, with its thumbnail bitmap.
 */
package jp.mb.android.dynamic.utility;

import android.graphics.Bitmap;

// DrawImageThumbnailDB class
public class DrawImageThumbnailDB {
	public int id = -1;
	public Bitmap image = null;
}

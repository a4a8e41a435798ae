/*
 * Runs two frame-by-frame animations and provides static helpers that load images. setTouchImageXY
 * queues touch points as KeyPress entries in objectList. Each drawTouchAnimation call draws them
 * growing and fading, removes spent ones and clears Global.anim_touch when none are left.
 * setOldWallXY stores one wallpaper transition in old_status and drawWallPaperAnimation advances
 * it, clearing Global.anim_wall at the end; old_status stays set until reset_old_status or
 * resetAll, and setOldWallXY does nothing while it is set. The static methods decode images from
 * files, content Uris, resources or DynamicWallPaperService.dim streams, subsample and scale them
 * to a target size, and turn them by a 0–3 quarter-turn code from getOrientation or getExif.
 * logSend writes logcat to a file and offers it through a send intent after a media scan.
 */
package jp.mb.android.dynamic.utility;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import jp.mb.android.dynamic.Const;
import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

public class DrawObject {
	private static final String TAG = "DynaDrawObject";
	/**
	 * One animated image and its per-frame state; the draw methods read it, draw, then advance it.
	 * alpha is the Paint alpha, starting at 255 and lowered by alpha_dt each frame. scale and
	 * scale_dt set the size change. degrees and degrees_dt set a rotation that only
	 * drawWallPaperAnimation applies. In that method scale_type picks uniform scaling (0), a
	 * centered width crop (1) or a centered height crop (2).
	 */
	public class KeyPress {
		public Bitmap img;
		public int 	  color = Color.BLACK;
		public int 	  alpha = 0xFF;
		public int 	  alpha_dt = 10;
		public float  x = 0;
		public float  y = 0;
		public float  scale = 1.0f;
		public float  scale_dt = 1.2f;
		public float  degrees = 0.0f;
		public float  degrees_dt = 20f;
		public int  scale_type = 0;
 	}
	/**
	 * Pending touch animations: entries are added at the end and removed from any position as they
	 * are drawn; objectListMax limits additions.
	 */
	private ArrayList<KeyPress> objectList = new ArrayList<KeyPress>();
	private int objectListMax = 10;
	/**
	 * The single wallpaper transition. It is non-null from setOldWallXY until reset_old_status or
	 * resetAll, even after its animation has ended.
	 */
	private KeyPress old_status = null;
	/**
	 * Set only by logSend and read later by its scan listener, so a newer logSend call replaces
	 * the context that an earlier pending scan will use.
	 */
	private static Context mContext = null;

	/**
	 * Drops pending touch animations but keeps the wallpaper transition, so setOldWallXY still
	 * returns false until old_status is cleared.
	 */
	public void reset() {
		objectList.clear();
	}
	public void resetAll() {
		objectList.clear();
		old_status = null;
	}
	/**
	 * Queues a touch animation centered at x, y with the KeyPress defaults. Once the list holds
	 * more than objectListMax entries, the touch is dropped with only a debug log. The bitmap
	 * reference is stored and read on every frame, so it must stay usable until the entry is
	 * removed.
	 */
	public void setTouchImageXY(Bitmap img, float x, float y) {
		if (objectList.size() > objectListMax) {
			if(Global.DBG){Log.d(TAG,"setTouchImageXY() end too many object" );}
		} else {
			KeyPress status = new KeyPress();
			status.img = img;
			status.x = x;
			status.y = y;
			objectList.add(status);
		}
	}
	
	/**
	 * Sets up a new wallpaper transition only when none is held, and returns whether it did. The
	 * image is centered on the default display. Rotation speed, start scale and crop type come
	 * from DynamicWallPaperService.dim, or are drawn at random when its slide setting is 1.
	 */
	public boolean setOldWallXY(Bitmap img, Context context) {
		boolean ret = false;
		if (old_status == null) {
			old_status = new KeyPress();
			old_status.img = img;

		    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		    Display display = wm.getDefaultDisplay();  
		    old_status.x = display.getWidth() / 2;
			old_status.y = display.getHeight() / 2;

			int setting    = DynamicWallPaperService.dim.getSlideSetting();
			int degrees_dt = DynamicWallPaperService.dim.getSlideRotation();
			
			if (setting == 1) {
				// round(random*11) gives 0 to 11. A draw of 0, 3, 6 or 9 turns rotation on, and
				// round(random*3)+1 then picks rotation code 1 to 4.
				int ramdom = (int)Math.round(Math.random()*11);
				if (ramdom % 3 == 0) {
					degrees_dt = (int)Math.round(Math.random()*3)+1;
				} else {
					degrees_dt = 0;
				}
				if(Global.DBG){Log.d(TAG,"ramdom degrees_dt="+degrees_dt);}
			}
			// Rotation code to degrees per frame: 1, 2, 3 and 4 give 10, 20, 30 and 50; 0 and any
			// other code give no rotation.
			if(degrees_dt == 0) old_status.degrees_dt = 0.0f; else
			if(degrees_dt == 1) old_status.degrees_dt = 10.0f; else
			if(degrees_dt == 2) old_status.degrees_dt = 20.0f; else
			if(degrees_dt == 3) old_status.degrees_dt = 30.0f; else
			if(degrees_dt == 4) old_status.degrees_dt = 50.0f; else old_status.degrees_dt = 0.0f;
			
			int scale_move_type = DynamicWallPaperService.dim.getSlideMove();
			if (setting == 1) {
				// A draw of 0, 3, 6 or 9 out of 0..9 picks move type 1, which starts the image at
				// 1.25 times its size.
				int ramdom = (int)Math.round(Math.random()*9);
				if (ramdom % 3 == 0) {
					scale_move_type = 1;
				} else {
					scale_move_type = 0;
				}
				if(Global.DBG){Log.d(TAG,"ramdom scale_move_type="+scale_move_type);}
			}
			if(scale_move_type==0) old_status.scale = 1.0f; else
			if(scale_move_type==1) old_status.scale = 1.25f; else old_status.scale = 1.0f;

			old_status.scale_type = DynamicWallPaperService.dim.getSlideType();
			if (setting == 1) {
				// An even draw keeps uniform scaling; an odd one picks crop type 1 or 2 through
				// round(random)+1.
				int ramdom = (int)Math.round(Math.random()*9);
				if (ramdom % 2 == 0) {
					old_status.scale_type = 0;
				} else {
					old_status.scale_type = (int)Math.round(Math.random()*1)+1;
				}
				if(Global.DBG){Log.d(TAG,"ramdom old_status.scale_type="+old_status.scale_type);}
			}
			// Both crop types start at 0.8, so cropping begins at 80 percent of the side,
			// overriding a 1.25 start scale.
			if (old_status.scale_type != 0) old_status.scale = 0.8f;

			// With alpha starting at 255, alpha_dt 40 and the stop at alpha 20 in
			// drawWallPaperAnimation, six frames are drawn: 255, 215, 175, 135, 95, 55; the next
			// value, 15, ends it.
			old_status.alpha_dt = 40;
			ret = true;
			if(Global.DBG){Log.d(TAG,"setOldWallXY() end set success" );}
		} else {
			if(Global.DBG){Log.d(TAG,"setOldWallXY() end old_status is busy");}
		}
		
		return ret;
	}

	/**
	 * Walks the list from the end, so removing entry i leaves the indexes still to visit
	 * unchanged. Each frame draws the image scaled about its center, then lowers alpha by
	 * alpha_dt, doubles alpha_dt and multiplies scale by scale_dt. With the defaults, alpha goes
	 * 255, 245, 225, 185, 105, then -55, and scale goes 1, 1.2, 1.44, 1.728, 2.07. So five frames
	 * are drawn and the sixth call removes the entry.
	 */
	public void drawIncreaseAnimation(Canvas canvas) {
		if(Global.DBG){Log.d(TAG,"drawIncreaseAnimation("+objectList.size()+") start");}
		for(int i=objectList.size()-1;i>-1;i--) {
			KeyPress status = objectList.get(i);
			if (status.alpha > 0) {
				Paint paint = new Paint();
				paint.setAlpha(status.alpha);
				
				Matrix matrix = new Matrix();
		        matrix.postScale(status.scale, status.scale);
		        Bitmap bm = Bitmap.createBitmap(status.img, 0, 0,
		        		status.img.getWidth(), status.img.getHeight(), matrix, true);
				// createBitmap with a scale matrix returns the scaled size; subtracting half of it
				// keeps the image centered on the touch point as it grows.
				canvas.drawBitmap(bm, status.x - (bm.getWidth()/2), status.y - (bm.getHeight()/2), paint);

				status.alpha -= status.alpha_dt;
				status.alpha_dt *= 2;
				status.scale *= status.scale_dt;
			} else {
				// A spent entry is removed without drawing. When the list empties,
				// Global.anim_touch is cleared and the walk stops.
				objectList.remove(i);
				if (objectList.size() == 0) {
					Global.anim_touch = false;
					return;
				}
			}
		}
	}
	
	/**
	 * Like drawIncreaseAnimation, but the image shrinks by dividing scale by scale_dt. An entry
	 * stays while alpha is positive or scale is above 0.1. From scale 1 with scale_dt 1.2,
	 * thirteen frames are drawn, the last at about 0.112, before scale drops to about 0.093 and
	 * the entry is removed.
	 */
	public void drawDecreaseAnimation(Canvas canvas) {
		if(Global.DBG){Log.d(TAG,"drawDecreaseAnimation("+objectList.size()+") start");}
		for(int i=objectList.size()-1;i>-1;i--) {
			KeyPress status = objectList.get(i);
			if (status.alpha > 0 || status.scale > 0.1f) {
				Paint paint = new Paint();
				paint.setAlpha(status.alpha);
				
				Matrix matrix = new Matrix();
		        matrix.postScale(status.scale, status.scale);
		        Bitmap bm = Bitmap.createBitmap(status.img, 0, 0,
		        		status.img.getWidth(), status.img.getHeight(), matrix, true);
				canvas.drawBitmap(bm, status.x - (bm.getWidth()/2), status.y - (bm.getHeight()/2), paint);

				status.alpha -= status.alpha_dt;
				status.alpha_dt *= 2;
				status.scale /= status.scale_dt;
			} else {
				objectList.remove(i);
				if (objectList.size() == 0) {
					Global.anim_touch = false;
					return;
				}
			}
		}
	}
	
	/**
	 * Draws one frame of the held transition and advances it. It stops once alpha is 20 or less or
	 * scale is 0.001 or less, then clears Global.anim_wall but leaves old_status set. scale_dt
	 * itself grows by 1.3 each frame, so from a start scale of 1 the frames are drawn at about 1,
	 * 0.833, 0.534, 0.263, 0.100 and 0.029.
	 */
	public void drawWallPaperAnimation(Canvas canvas) {
		if(Global.DBG){Log.d(TAG,"drawWallPaperAnimation() start");}
		if (old_status == null) {
			if(Global.DBG){Log.d(TAG,"drawWallPaperAnimation() end old_status == null");}
			return;
		}
		int dtw = 0;
		int dth = 0;
		if (old_status.alpha > 20 && old_status.scale > 0.001f) {
			 try {
				Paint paint = new Paint();
				paint.setAlpha(old_status.alpha);

				Matrix matrix = new Matrix();
				// Rotation is added to the matrix for every scale type, so cropped images also
				// turn; each frame turns degrees_dt further than the last.
				matrix.postRotate(old_status.degrees);
				old_status.degrees += old_status.degrees_dt;

				if (old_status.scale_type == 0) {
					matrix.postScale(old_status.scale, old_status.scale);
				} else if (old_status.scale_type == 1) {
					// Type 1 keeps a centered strip whose width is the source width times scale. A
					// 1000-pixel-wide image at scale 0.8 loses 200 pixels, 100 from each side, and
					// keeps its full height. Type 2 does the same on the height.
					dtw = old_status.img.getWidth()
							- ((int) ((float) old_status.img.getWidth() * old_status.scale));
				} else if (old_status.scale_type == 2) {
					dth = old_status.img.getHeight()
							- ((int) ((float) old_status.img.getHeight() * old_status.scale));
				}
		        // The output holds the rotated bounding box, so centering it on x, y keeps the
		        // turning image centered at any angle.
		        Bitmap bm = Bitmap.createBitmap(old_status.img, dtw / 2, dth / 2, old_status.img.getWidth()
		        		- dtw, old_status.img.getHeight() - dth, matrix, true);
				canvas.drawBitmap(bm, old_status.x - (bm.getWidth() / 2), old_status.y - (bm.getHeight() / 2),paint);
				
				old_status.alpha -= old_status.alpha_dt;
				old_status.scale /= old_status.scale_dt;
				old_status.scale_dt *= 1.3f;
			 } catch (OutOfMemoryError e) {
			 	Log.e(TAG,"drawWallPaperAnimation() OutOfMemoryError");
			 	Log.e(TAG,"old_status.img.getWidth()="+old_status.img.getWidth()+", old_status.img.getHeight()="+old_status.img.getHeight()
			 			+ "old_status.scale="+old_status.scale+", dtw="+dtw+", dth="+dth);
			 	e.printStackTrace();
				Global.anim_wall = false;
			 }
		} else {
			if(Global.DBG){Log.d(TAG,"drawWallPaperAnimation() end old_status to null");}
			Global.anim_wall = false;
		}
	}
	/**
	 * Must be called before setOldWallXY can start another transition.
	 */
	public void reset_old_status() {
		if(Global.DBG){Log.d(TAG,"reset_old_status()");}
		old_status = null;
	}
	
	/**
	 * Clears Global.anim_touch at once when nothing is queued; otherwise draws the frame through
	 * drawIncreaseAnimation.
	 */
	public void drawTouchAnimation(Canvas canvas)
	{
		if (objectList.size() == 0) {
			if(Global.DBG){Log.d(TAG,"drawTouchAnimation objectList is zero");}
			Global.anim_touch = false;
			return;
		}
		
		drawIncreaseAnimation(canvas);
	}
	
	/**
	 * Cuts from the image file fname the region xs, ys, ws, hs, given in the coordinates of a wp
	 * by hp preview. It returns that region scaled to its size divided by the sample size and
	 * turned by the rotate code. A first pass reads only the file's size. Returns null when the
	 * decoder throws, decodes nothing, or runs out of memory.
	 */
	public static Bitmap getPreviewBitmap(String fname, int rotate, int wp, int hp, int xs, int ys, int ws, int hs) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fname, options);
		if(Global.DBG){Log.d(TAG,"Global.width("+Global.width+"),Global.height("+Global.height+"):outWidth("+options.outWidth+"),outHeight("+options.outHeight+"):"
										  +", rotate="+rotate);}
		
		if(Global.DBG){Log.d(TAG,"wp="+wp+", hp="+hp+", xs="+xs+", ys="+ys+", ws="+ws+", hs="+hs);}
		int scaleW;
		int scaleH;
		if (rotate == 1 || rotate == 3) {
			// The preview-to-file factors keep their fraction: a 3000-pixel side over an
			// 800-pixel preview gives 3.75, and a file side smaller than the preview gives less
			// than 1. For rotate 1 or 3, the file's height runs along the preview width.
			ws = (int)(ws * ((float)options.outHeight / wp));
			xs = (int)(xs * ((float)options.outHeight / wp));
			hs = (int)(hs * ((float)options.outWidth / hp));
			ys = (int)(ys * ((float)options.outWidth / hp));
			// The sample size is one more than how many times the region's side holds the matching
			// Global side, taken on the larger result. Example: a 3000 by 2000 region against 720
			// by 1280 gives 3000/720+1 = 5 and 2000/1280+1 = 2, so the sample size is 5.
			scaleW = ws/Global.height+1;
			scaleH = hs/Global.width+1;
		} else {
			ws = (int)(ws * ((float)options.outWidth / wp));
			xs = (int)(xs * ((float)options.outWidth / wp));
			hs = (int)(hs * ((float)options.outHeight / hp));
			ys = (int)(ys * ((float)options.outHeight / hp));
			scaleW = ws/Global.width+1;
			scaleH = hs/Global.height+1;
		}
		int scale = Math.max(scaleW, scaleH);
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		if(Global.DBG){Log.d(TAG,"scale="+scale+", xs="+xs+", ys="+ys+", ws="+ws+", hs="+hs);}
		// The region divided by the same sample size is its size in the decoded bitmap's pixels.
		int w1 = ws/scale;
		int x0 = xs/scale;
		int h1 = hs/scale;
		int y0 = ys/scale;
		// The decoder takes the region in file pixels; for rotate 1 or 3 the preview's x runs
		// along the file's height.
		Rect rt = new Rect();
		if (rotate == 1 || rotate == 3) {
			rt.left=ys; rt.top=xs; rt.right=hs+ys; rt.bottom=ws+xs;
		} else {
			rt.left=xs; rt.top=ys; rt.right=ws+xs; rt.bottom=hs+ys;
		}
		if(Global.DBG){Log.d(TAG,"xs="+x0+", ys="+y0+", ws="+w1+", hs="+h1);}
		Bitmap img;
		try {
			// The decoder opens and closes the file itself.
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(fname, false);
			img = decoder.decodeRegion(rt, options);
			decoder.recycle();
		} catch (Exception e) {
			Log.e(TAG,"getPreviewBitmap() Exception");
			e.printStackTrace();
			return null;
		}
		if (img == null) {
			return null;
		}
		int w, h;
		if (rotate == 1 || rotate == 3) {
			w = img.getHeight();
			h = img.getWidth();
		} else {
			w = img.getWidth();
			h = img.getHeight();
		}
		if(Global.DBG){Log.d(TAG,"ratio = (float)ws/w="+((float)w1/(float)w));}
		if(Global.DBG){Log.d(TAG,"ratio = (float)hs/h="+((float)h1/(float)h));}
		// The ratio brings the decoded bitmap to w1 by h1, the region size over the sample size.
		// If the 3000-pixel-wide region at sample 5 decodes 750 pixels wide, the ratio is 600/750
		// = 0.8. Taking the larger of the two ratios makes the result cover both sides.
		float ratio = Math.max((float)w1/(float)w, (float)h1/(float)h);
		if(Global.DBG){Log.d(TAG,"ratio="+ratio+", w="+w+", h="+h);}
		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio);
		//rotate
		if (rotate == 1) {
			matrix.postRotate(90);
		} else if (rotate == 2) {
			matrix.postRotate(180);
		} else if (rotate == 3) {
			matrix.postRotate(270);
		}
		// For quarter turns, w and h hold swapped sides, so passing h, w gives createBitmap the
		// whole decoded bitmap in its own width and height; the matrix then scales and turns it.
		if (rotate != 1 && rotate != 3) {
			try {
				return Bitmap.createBitmap(img, 0, 0, w, h, matrix, true);
			} catch (OutOfMemoryError e) {
				Log.e(TAG,"catch(0) OutOfMemoryError(w="+w+"h="+h+")");
				e.printStackTrace();
			}
		} else {
			try {
				return Bitmap.createBitmap(img, 0, 0, h, w, matrix, true);
			} catch (OutOfMemoryError e) {
				Log.e(TAG,"catch(0) OutOfMemoryError(w="+w+"h="+h+")");
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Reads the orientation column for aUri from the content resolver. It maps 90, 180 and 270
	 * degrees to rotate codes 1, 2 and 3, and any other value to 0. Returns -1, unlike getExif,
	 * when the query gives no cursor or not exactly one row.
	 */
	public static int getOrientation(Context aContext, Uri aUri) {
		Log.d(TAG, "getOrientation() uri = " + aUri);
		Cursor cursor = aContext.getContentResolver().query(
				aUri,
				new String[] { Media.ORIENTATION, MediaColumns.DISPLAY_NAME, ImageColumns.BUCKET_DISPLAY_NAME },
				null, null, null);
		if(cursor==null || cursor.getCount() != 1){
			Log.d(TAG, "error cursor is " + cursor);
			if (cursor != null) {
				cursor.close();
			}
			return -1;
		}
		Log.d(TAG, "cursor count is " + cursor.getCount());
		cursor.moveToFirst();
		int rotate = 0;
		Log.d(TAG, "name = "+cursor.getString(1)+"; orientation="+cursor.getInt(0)+"; orientation_str="+cursor.getString(0));
		int orient = cursor.getInt(0);
		cursor.close();
		if (orient == 90) {
			rotate = 1;
		} else
		if (orient == 180) {
			rotate = 2;
		} else
		if (orient == 270) {
			rotate = 3;
		}
		return rotate;
	}
	
	/**
	 * Exifの向き情報を取得する(取得できない場合は0)
	 */
	public static int getExif(Context aContext, Uri aUri) {
		// Maps the EXIF orientation tag to the rotate code that getOrientation gives: a turn of
		// 90, 180 or 270 degrees gives 1, 2 or 3. Any other tag, an absent one, or a read that
		// fails gives 0.
		int rotate = 0;
		try {
			// The Uri is read through the content resolver, which takes file and content Uris.
			InputStream is = aContext.getContentResolver().openInputStream(aUri);
			// The stream is closed in the finally block whether or not the tag can be read. A
			// failed open is an IOException and also gives 0.
			try {
				ExifInterface exif = new ExifInterface(is);
				String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
				int exifOrientation2 = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -123);
				if (exifOrientation2 == ExifInterface.ORIENTATION_ROTATE_90) {
					rotate = 1;
				} else if (exifOrientation2 == ExifInterface.ORIENTATION_ROTATE_180) {
					rotate = 2;
				} else if (exifOrientation2 == ExifInterface.ORIENTATION_ROTATE_270) {
					rotate = 3;
				}
				Log.d(TAG, "exifOrientation = " + exifOrientation);
				Log.d(TAG, "exifOrientation2 = " + exifOrientation2);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			Log.e(TAG,"getExif() Exception");
			e.printStackTrace();
		}
		return rotate;
	}
	
	/**
	 * Decodes the image at uri in two passes: first only its size, then pixels subsampled toward
	 * iw by ih. It returns the result scaled and turned by the rotate code. The stream is opened
	 * again for the second pass because the first pass has read it. Any exception, including a
	 * failed open or a failed decode, gives null.
	 */
	public static Bitmap getMatchBitmap(Context context, Uri uri, int iw, int ih, int rotate, int max) {
		Bitmap img = null;
		InputStream is;
		try {
			if(Global.DBG){Log.d(TAG,"uri="+uri);}
			if(Global.DBG){Log.d(TAG,"uri.getPath()="+uri.getPath());}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			is = context.getContentResolver().openInputStream(uri);
			img = BitmapFactory.decodeStream(is, null, options);
			is.close();
			if(Global.DBG){Log.d(TAG,"outWidth("+options.outWidth+"),outHeight("+options.outHeight+"):iw("+iw+"),ih("+ih+"), rotate="+rotate);}
			int scale;
			if (rotate == 1 || rotate == 3) {
				// A 4000 by 3000 image for a 720 by 1280 target gives max(4000/720+1, 3000/1280+1)
				// = max(6, 3) = 6. For quarter turns, the image's height is measured against iw.
				scale = Math.max( options.outHeight/iw+1, options.outWidth/ih+1);
			} else {
				scale = Math.max( options.outWidth/iw+1, options.outHeight/ih+1);
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			if(Global.DBG){Log.d(TAG,"scale="+scale);}
			is = context.getContentResolver().openInputStream(uri);
			img = BitmapFactory.decodeStream(is, null, options);
			is.close();
			int w, h;
			if (rotate == 1 || rotate == 3) {
				w = img.getHeight();
				h = img.getWidth();
			} else {
				w = img.getWidth();
				h = img.getHeight();
			}
			float ratio;
			// With max 1, the image fills iw by ih and one side overflows; otherwise it fits
			// inside. For a 1000 by 750 bitmap and a 720 by 1280 target, max gives 1.707, about
			// 1707 by 1280, and min gives 0.72, 720 by 540.
			if (max == 1) {
				ratio = Math.max((float)iw/(float)w, (float)ih/(float)h);
			} else {
				ratio = Math.min((float)iw/(float)w, (float)ih/(float)h);
			}
			if(Global.DBG){Log.d(TAG,"ratio="+ratio+", w="+w+", h="+h);}
			Matrix matrix = new Matrix();
			matrix.postScale(ratio, ratio);
			//rotate
			if (rotate == 1) {
				matrix.postRotate(90);
			} else if (rotate == 2) {
				matrix.postRotate(180);
			} else if (rotate == 3) {
				matrix.postRotate(270);
			}
			if (rotate != 1 && rotate != 3) {
				try {
					return Bitmap.createBitmap(img, 0, 0, w, h, matrix, true);
				} catch (OutOfMemoryError e) {
					Log.e(TAG,"catch(1) OutOfMemoryError(w="+w+"h="+h+")");
					e.printStackTrace();
					return null;
				}
			} else {
				try {
					return Bitmap.createBitmap(img, 0, 0, h, w, matrix, true);
				} catch (OutOfMemoryError e) {
					Log.e(TAG,"catch(1) OutOfMemoryError(w="+w+"h="+h+")");
					e.printStackTrace();
					return null;
				}
			}
		} catch (Exception e) {
			Log.e(TAG,"getMatchBitmap() Exception");
			return null;
		}
	}
	
	/**
	 * リソースの画像を設定サイズに合わせる
	 * 
	 * @param context コンテキスト
	 * @param id 画像ID
	 * @param iw 設定するイメージサイズ
	 * @param ih 設定するイメージサイズ
	 * @param rotate 回転角度(0:0度、1：90度、2：180度、3：270度)
	 * @param max 1の場合：拡大率を高くする
	 * 
	 * @return Bitmap
	 */
	public static Bitmap getMatchBitmap(Context context, int id, int iw, int ih, int rotate, int max) {
		Bitmap img = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The first decode reads only the size. The resource is then decoded again with the sample
		// size and goes through the same steps as the Uri version. Only an out-of-memory error is
		// caught here.
		BitmapFactory.decodeResource(context.getResources(), id, options);
		if(Global.DBG){Log.d(TAG,"id="+id+", outWidth("+options.outWidth+"),outHeight("+options.outHeight+"):iw("+iw+"),ih("+ih+"), rotate="+rotate);}
		int scale;
		if (rotate == 1 || rotate == 3) {
			// The +1 keeps the sample size at least 1 even when the resource is smaller than the
			// target; the ratio later scales such an image up.
			scale = Math.max( options.outHeight/iw+1, options.outWidth/ih+1);
		} else {
			scale = Math.max( options.outWidth/iw+1, options.outHeight/ih+1);
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		if(Global.DBG){Log.d(TAG,"scale="+scale);}
		img = BitmapFactory.decodeResource(context.getResources(), id, options);
		int w, h;
		if (rotate == 1 || rotate == 3) {
			w = img.getHeight();
			h = img.getWidth();
		} else {
			w = img.getWidth();
			h = img.getHeight();
		}
		float ratio;
		if (max == 1) {
			ratio = Math.max((float)iw/(float)w, (float)ih/(float)h);
		} else {
			ratio = Math.min((float)iw/(float)w, (float)ih/(float)h);
		}
		if(Global.DBG){Log.d(TAG,"ratio="+ratio+", w="+w+", h="+h);}
		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio);
		//rotate
		if (rotate == 1) {
			matrix.postRotate(90);
		} else if (rotate == 2) {
			matrix.postRotate(180);
		} else if (rotate == 3) {
			matrix.postRotate(270);
		}
		if (rotate != 1 && rotate != 3) {
			try {
				return Bitmap.createBitmap(img, 0, 0, w, h, matrix, true);
			} catch (OutOfMemoryError e) {
				Log.e(TAG,"catch(2) OutOfMemoryError(w="+w+"h="+h+")");
				e.printStackTrace();
				return null;
			}
		} else {
			try {
				return Bitmap.createBitmap(img, 0, 0, h, w, matrix, true);
			} catch (OutOfMemoryError e) {
				Log.e(TAG,"catch(2) OutOfMemoryError(w="+w+"h="+h+")");
				e.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * 画像を設定サイズに合わせる
	 * org = 1 の場合：getImage() で取得
	 * それ以外の場合：getAutoImage() で取得し、画面サイズ+20を超える部分を切り取る
	 * 
	 * @param id 画像ID
	 * @param iw 設定するイメージサイズ(Pixel) 
	 * @param ih 設定するイメージサイズ(Pixel)
	 * @param rotate 回転角度(0:0度、1：90度、2：180度、3：270度)
	 * @param max 1の場合：拡大率を高くする
	 * @param org 画像の参照元(0 or 1)
	 * 
	 * @return Bitmap
	 */
	public static Bitmap getMatchBitmap(int id, int iw, int ih, int rotate, int max, int org) {
		if(Global.DBG){Log.d(TAG,"id="+id+", iw="+iw+", ih="+ih+", rotate="+rotate+", max="+max+", org="+org);}
		Bitmap img = null;
		int w = 0, h = 0;
		try {
			if (org == 1) {
				// The stream from DynamicWallPaperService.dim is decoded whole, with no sample
				// size, so the full image is in memory before scaling.
				img = BitmapFactory.decodeStream(DynamicWallPaperService.dim.getImage(id));
			} else {
				img = BitmapFactory.decodeStream(DynamicWallPaperService.dim.getAutoImage(id));
			}
			if (img == null) {
				Log.d(TAG,"error:bitmap("+id+") is null");
				return null;
			}
			if (rotate == 1 || rotate == 3) {
				w = img.getHeight();
				h = img.getWidth();
			} else {
				w = img.getWidth();
				h = img.getHeight();
			}
			float ratio;
			if (max == 1) {
				ratio = Math.max((float)iw/(float)w, (float)ih/(float)h);
			} else {
				ratio = Math.min((float)iw/(float)w, (float)ih/(float)h);
			}
			if(Global.DBG){Log.d(TAG,"ratio="+ratio+", w="+w+", h="+h);}
			Matrix matrix = new Matrix();
			matrix.postScale(ratio, ratio);
			//rotate
			if (rotate == 1) {
				matrix.postRotate(90);
			} else if (rotate == 2) {
				matrix.postRotate(180);
			} else if (rotate == 3) {
				matrix.postRotate(270);
			}
			if (org == 1) {
				if (rotate != 1 && rotate != 3) {
					return Bitmap.createBitmap(img, 0, 0, w, h, matrix, true);
				} else {
					return Bitmap.createBitmap(img, 0, 0, h, w, matrix, true);
				}
			} else {
				int x0 = 0, y0 = 0;
				if (rotate != 1 && rotate != 3) {
					// Offsets and sizes are in source pixels, found by dividing by ratio, because
					// createBitmap crops before the matrix applies. Example, rotate 0: a 2000 by
					// 1500 image with iw 720, ih 1280, max 1 and Global sides 720 by 1280 gives
					// ratio max(0.36, 0.853) = 0.853. The scaled width of about 1707 is above 740,
					// so x0 = (1707 - 740) / 0.853 / 2 = 566 and w = 740 / 0.853 = 867. The scaled
					// height of 1280 is not above 1300, so the height stays whole.
					if ((float)w*ratio > Global.width + 20) {
						x0 = (int)(((float)w*ratio - (float)(Global.width+20))/ratio / 2);
						w  = (int)((float)(Global.width + 20)/ratio);
					}
					if ((float)h*ratio > Global.height + 20) {
						y0 = (int)(((float)h*ratio - (float)(Global.height+20))/ratio / 2);
						h  = (int)((float)(Global.height + 20)/ratio);
					}
					if(Global.DBG){Log.d(TAG,"ratio="+ratio+", x00="+x0+", y00="+y0+", w="+w+", h="+h);}
					return Bitmap.createBitmap(img, x0, y0, w, h, matrix, true);
				} else {
					// For quarter turns w, the source height, becomes the on-screen width, so it is cut
					// against Global.width from y0; h, the source width, is cut against
					// Global.height from x0.
					if ((float)h*ratio > Global.height + 20) {
						x0 = (int)(((float)h*ratio - (float)(Global.height+20))/ratio / 2);
						h  = (int)((float)(Global.height + 20)/ratio);
					}
					if ((float)w*ratio > Global.width + 20) {
						y0 = (int)(((float)w*ratio - (float)(Global.width+20))/ratio / 2);
						w  = (int)((float)(Global.width + 20)/ratio);
					}
					if(Global.DBG){Log.d(TAG,"ratio="+ratio+", x00="+x0+", y00="+y0+", w="+w+", h="+h);}
					return Bitmap.createBitmap(img, x0, y0, h, w, matrix, true);
				}
			}
		} catch (OutOfMemoryError e) {
			Log.e(TAG,"catch(3) OutOfMemoryError(w="+w+"h="+h+")");
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 画像を設定サイズに合わせる
	 * 
	 * @param id 画像ID
	 * @param iw 設定するイメージサイズ(Pixel)
	 * @param ih 設定するイメージサイズ(Pixel)
	 * @param rotate 回転角度(0:0度、1：90度、2：180度、3：270度)
	 * 
	 * @return Bitmap
	 */
	public static Bitmap getMatchSizeBitmap(int id, int iw, int ih, int rotate) {
		// Fits the whole image from getImage inside iw by ih, without cropping.
		return getMatchBitmap(id, iw, ih, rotate, 0, 1);
	}
	
	/**
	 * 画像を設定サイズに合わせる
	 * 
	 * @param id 画像ID
	 * @param iw 設定するイメージサイズ(Pixel)
	 * @param ih 設定するイメージサイズ(Pixel)
	 * @param rotate 回転角度(0:0度、1：90度、2：180度、3：270度)
	 * 
	 * @return Bitmap
	 */
	public static Bitmap getMaxMatchSizeBitmap(int id, int iw, int ih, int rotate, int org) {
		// Fills iw by ih. With org other than 1, it reads getAutoImage and crops the overflow down
		// to the Global size plus 20.
		return getMatchBitmap(id, iw, ih, rotate, 1, org);
	}
	
	/**
	 * 画像を設定サイズに合わせる
	 * 
	 * @param id 画像ID
	 * @param iw 設定するイメージサイズ(Pixel)
	 * @param ih 設定するイメージサイズ(Pixel)
	 * @param rotate 回転角度(0:0度、1：90度、2：180度、3：270度)
	 * 
	 * @return Bitmap
	 */
	public static Bitmap getMatchSizeBitmap(Context context, int id, int iw, int ih, int rotate) {
		// Fits the resource image inside iw by ih.
		return getMatchBitmap(context, id, iw, ih, rotate, 0);
	}
	
	/**
	 * 画像を設定サイズに合わせる
	 * 
	 * @param id 画像ID
	 * @param iw 設定するイメージサイズ(Pixel)
	 * @param ih 設定するイメージサイズ(Pixel)
	 * @param rotate 回転角度(0:0度、1：90度、2：180度、3：270度)
	 * 
	 * @return Bitmap
	 */
	public static Bitmap getMaxMatchSizeBitmap(Context context, int id, int iw, int ih, int rotate) {
		// Fills iw by ih with the resource image, letting one side overflow.
		return getMatchBitmap(context, id, iw, ih, rotate, 1);
	}
	
	/**
	 * Bitmap画像を90度回転
	 * @param bm
	 * @return Bitmap
	 */
	public static Bitmap getRotateBitmap(Bitmap bm) {
		if(Global.DBG){Log.d(TAG,"getRotateBitmap() start");}
		Bitmap img = null;
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		try {
			// The result's width and height are the input's swapped; null is returned on
			// out-of-memory.
			img = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
		} catch (OutOfMemoryError e) {
		 	Log.e(TAG,"onClick() OutOfMemoryError");
		 	Log.e(TAG,"bm.getWidth()="+bm.getWidth()+", bm.getHeight()="+bm.getHeight());
			e.printStackTrace();
		}
		return img;
	}

	/**
	 * Bitmap画像を270度回転
	 * @param bm
	 * @return Bitmap
	 */
	public static Bitmap getRotate270Bitmap(Bitmap bm) {
		if(Global.DBG){Log.d(TAG,"getRotate270Bitmap() start");}
		Bitmap img = null;
		Matrix matrix = new Matrix();
		matrix.postRotate(270);
		try {
			// Same as getRotateBitmap with a 270-degree turn; null on out-of-memory.
			img = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
		} catch (OutOfMemoryError e) {
		 	Log.e(TAG,"onClick() OutOfMemoryError");
		 	Log.e(TAG,"bm.getWidth()="+bm.getWidth()+", bm.getHeight()="+bm.getHeight());
			e.printStackTrace();
		}
		return img;
	}
	
	/**
	 * Compresses into memory and returns the bytes. quality runs from 0 to 100, and lossless PNG
	 * ignores it.
	 */
	public byte[] chngBmpToData(Bitmap bmp, Bitmap.CompressFormat cformat, int quality) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(cformat, quality, baos);
		return baos.toByteArray();
	}
	
	/**
	 * Errors while opening or writing are logged and passed on to the caller, after the file is
	 * closed.
	 */
	public void saveDataToStorage(byte[] data, String fName) throws Exception {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fName);
			fos.write(data);
		} catch (Exception e) {
			Log.e(TAG,"saveDataToStorage() Exception");
			throw e;
		} finally {
			// If close throws, that exception replaces any exception already thrown in the try
			// block.
			if (fos != null) fos.close();
		}
	}
	
	/**
	 * Dumps the current logcat buffer to log.txt in external storage under
	 * Const.DYNAMIC_DEBUG_DIR, then asks the media scanner to index it. When the scan yields a
	 * Uri, the listener starts ACTION_SEND with that Uri attached and read permission granted.
	 * Returns true once the scan is requested, before any send, and false if an earlier step
	 * throws.
	 */
	public static boolean logSend(Context con) {
		if(Global.DBG){Log.d(TAG,"logSend() start");}
		mContext = con;
		Process process = null;
		PrintWriter printWriter = null;
		try {
			// The -d flag makes logcat print its buffer and exit, so the read loop below ends when
			// the output ends.
			process = Runtime.getRuntime().exec("logcat -d -v time");
			if(Global.DBG){Log.d(TAG,"process.exec()");}
			String dirpath	= Environment.getExternalStorageDirectory().getAbsolutePath() + Const.DYNAMIC_DEBUG_DIR;
			String target	= "/log.txt";
			File targetFile = new File(dirpath + target);
			File dirPath	= targetFile.getParentFile();
			// Parent directories are created first; the FileOutputStream then replaces any earlier
			// log.txt.
			dirPath.mkdirs();
			FileOutputStream fileOut = new FileOutputStream(targetFile);
			printWriter = new PrintWriter(new OutputStreamWriter(fileOut, "UTF-8"));

			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
			int i = 0;
			printWriter.append("logcat -d -v threadtime");
			printWriter.append("\n");
			// i counts the lines copied, only for the debug log.
			for (String line = ""; (line = reader.readLine()) != null; i++) {
				printWriter.append(line);
				printWriter.append("\n");
			}
			// write buffered output to the file before it is scanned and attached
			printWriter.close();
			if(Global.DBG){Log.d(TAG,"i="+i);}
			String[] file = { dirpath + target };
			String[] type = { "text/plain" };
			MediaScannerConnection.OnScanCompletedListener mMediaScannerConnectionClient =
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						if(Global.DBG){Log.d(TAG,"MediaScannerConnectio.onScanCompleted path ="+path);}
						if(Global.DBG){Log.d(TAG,"MediaScannerConnection.onScanCompleted->uri="+uri);}
						// A null Uri means the file was not indexed, so nothing is sent.
						if (uri == null) {
							if(Global.DBG){Log.d(TAG,"MediaScannerConnection.onScanCompleted() uri is null");}
							return;
						}
						Intent mIntent = new Intent();
						mIntent.setAction(Intent.ACTION_SEND);
						mIntent.setType("text/Gmail");
						mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						mIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"debug-log@mail.example"});
						mIntent.putExtra(Intent.EXTRA_SUBJECT, "debug");
						mIntent.putExtra(Intent.EXTRA_TEXT, "send debug log.txt");
						mIntent.putExtra(Intent.EXTRA_STREAM, uri);
						mContext.startActivity(mIntent);
					}
				};
			MediaScannerConnection.scanFile(mContext, file, type, mMediaScannerConnectionClient);
			return true;
		} catch (Exception e) {
			Log.e(TAG,"logSend() Exception");
			e.printStackTrace();
		} finally {
			// Closes the log file on error too, and ends logcat with its output stream.
			if (printWriter != null) printWriter.close();
			if (process != null) process.destroy();
		}
		return false;
	}
}

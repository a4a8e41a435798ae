/*
 * Runs a live wallpaper that draws one image at a time, centred on white, with DrawObject
 * animations layered on top. onCreate opens a DrawImageManager into the static dim and sends
 * DynamicService the stored interval. onDestroy sends interval type 0, then closes dim and sets it
 * to null. The static ids list and index are shared by every engine and by outside callers through
 * setIndex, setIndexbydbid, deleteIdsbydbid, resetImageIds and resetIndex. Each engine redraws
 * through drawFrame, which picks the image at index from ids or from bundled drawables and reposts
 * itself every 10 ms while visible and animating. Flings move index forward or back, and a double
 * tap opens a settings activity.
 */
package jp.mb.android.dynamic.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.StrictMode;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;

import jp.mb.android.dynamic.Const;
import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.service.DynamicService;
import jp.mb.android.dynamic.utility.DrawImageManager;
import jp.mb.android.dynamic.utility.DrawObject;

public class DynamicWallPaperService extends WallpaperService 
{
	private static final String TAG = "DynamicWallPaperService";
	/**
	 * Created while the service is constructed, so drawRunnable runs on that thread's looper.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Non-null only between onCreate and onDestroy; the receiver and resetImageIds depend on it
	 * being open.
	 */
	public static DrawImageManager dim = null;
	/**
	 * Database ids of stored images in display order; null until resetImageIds first runs.
	 */
	public static ArrayList<Integer> ids = null;
	/**
	 * Position in ids, or 0 to 9 choosing a bundled drawable when no stored image is found there.
	 */
	private static int index = 0;
	DrawObject drawObject = new DrawObject();
	/**
	 * Counts ACTION_DOWN touches so the guide toast appears for at most the first two.
	 */
	private int ifirst = 0;
	/**
	 * Id of the stored image now shown, or -1 when the image came from a bundled drawable.
	 */
	private int dbid = -1;
	/**
	 * Last visibility an engine reported; drawFrame returns without drawing while it is false.
	 */
	private boolean bvisible = false;
	private Toast toast = null;

	@Override
	public void onCreate() {
		super.onCreate();
		if (Global.DBG) Log.d(TAG, "onCreate() start");
	    // permitAll turns off StrictMode checks on this thread, so disk or network work done here
	    // by dim is not reported.
	    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        if (Global.DBG) Log.d(TAG, "getPackageName()=" + getPackageName());

		dim = new DrawImageManager(getApplicationContext());
		dim.open();
		dim.setBackgrand(0);

		// Asks DynamicService to apply the interval type and time stored in dim; the not-now extra
		// is 1 here and 0 in onDestroy.
		Intent intent = new Intent(getApplicationContext(), DynamicService.class);
		intent.setAction(Const.DYNAMIC_SERVICE_SET_INTERVAL);
		int acq_interval = dim.getIntervalType();
		intent.putExtra(Const.DYNAMIC_SERVICE_INTERVAL_TYPE, acq_interval);
		intent.putExtra(Const.DYNAMIC_SERVICE_INTERVAL_NOT_NOW, 1);
		Long time = dim.getIntervalTime();
		intent.putExtra(Const.DYNAMIC_SERVICE_INTERVAL_TIME, time);
		startService(intent);

		ifirst=0;
		bvisible = false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (Global.DBG) Log.d(TAG, "onDestroy() start");
		{
			// Must run before dim.close, since it works through the open manager.
			dim.deleteImageThumbnailNull();
		}
		//間隔設定の解除
		{
			// Interval type 0 is sent with the stored time, replacing the setting made in
			// onCreate.
			Intent intent = new Intent(getApplicationContext(), DynamicService.class);
			intent.setAction(Const.DYNAMIC_SERVICE_SET_INTERVAL);
			intent.putExtra(Const.DYNAMIC_SERVICE_INTERVAL_TYPE, 0);
			Long time = dim.getIntervalTime();
			intent.putExtra(Const.DYNAMIC_SERVICE_INTERVAL_TIME, time);
			intent.putExtra(Const.DYNAMIC_SERVICE_INTERVAL_NOT_NOW, 0);
			startService(intent);
		}
		dim.close();
		// Nulling dim makes the receiver skip its reload once the service is gone.
		dim = null;
	}
	
	/**
	 * No range check is made here; nextIndex and preIndex wrap any value that falls outside the
	 * range they expect.
	 */
	public static void setIndex(int idx) {
		if (Global.DBG) Log.d(TAG, "setIndex("+idx+") start");
		index = idx;
	}

	/**
	 * Removes the first entry equal to dbid and leaves index unchanged. It returns false only for
	 * null ids or a negative dbid, and true even when dbid is not in the list.
	 */
	public static boolean deleteIdsbydbid(int dbid) {
		if (Global.DBG) Log.d(TAG, "deleteIdsbydbid("+dbid+") start");
		if (ids == null) {
			Log.e(TAG, "ids==null dbid="+dbid);
			return false;
		}
		if (dbid >= 0) {
			int cnt;
			int icnt = ids.size();
			for(cnt = 0; cnt < icnt; cnt++) {
				// The Integer is unboxed, so values are compared rather than references.
				if (ids.get(cnt) == dbid) {
					if (Global.DBG) Log.d(TAG, "delete ids.get("+cnt+")="+ String.valueOf(ids.get(cnt)) +", dbid="+dbid);
					// remove(int) removes by position, not by value.
					ids.remove(cnt);
					return true;
				}
			}
			if (Global.DBG) Log.d(TAG, "delete ids.size()="+ ids.size());
			return true;
		} else {
			Log.e(TAG, "under zero dbid="+dbid);
			return false;
		}
	}

	/**
	 * Puts index one place before the matching entry, so the nextIndex run on the next visibility
	 * change lands on it. For ids [7,3,9] and dbid 3, index becomes 0. For dbid 7 it becomes -1
	 * and wraps to 2, and nextIndex then takes it to 3, which wraps to 0.
	 */
	public static boolean setIndexbydbid(int dbid) {
		if (Global.DBG) Log.d(TAG, "setIndexbydbid("+dbid+") start");
		if (ids == null) {
			Log.e(TAG, "ids==null dbid="+dbid);
			return false;
		}
		if (dbid >= 0) {
			int cnt;
			int icnt = ids.size();
			for(cnt = 0; cnt < icnt; cnt++) {
				if (ids.get(cnt) == dbid) {
					if (Global.DBG) Log.d(TAG, "setIndexbydbid ids.get("+cnt+")="+ String.valueOf(ids.get(cnt)) +", dbid="+dbid);
					index = cnt - 1;
					if (index < 0)
						index = icnt - 1;
					if (Global.DBG) Log.d(TAG, "setIndexbydbid index="+index);
					return true;
				}
			}
			if (Global.DBG) Log.d(TAG, "setIndexbydbid ids.size()="+ ids.size());
			return true;
		} else {
			Log.e(TAG, "under zero dbid="+dbid);
			return false;
		}
	}

	@Override
	public Engine onCreateEngine() {
		if (Global.DBG) Log.d(TAG, "onCreateEngine() start");
		// Reloads ids for each new engine; this relies on onCreate having already opened dim.
		DynamicWallPaperService.resetImageIds();
		if (Global.DBG) Log.d(TAG, "ids.size()="+ids.size());
		return new DynamicWallPaperEngine();
	}

	public static void resetImageIds() {
		if (Global.DBG) Log.d(TAG, "resetImageIds() start");
		// Replaces the list reference; engines read the new list on their next access.
		ids = DynamicWallPaperService.dim.getImageIds();
	}

	public static void resetIndex() {
		if (Global.DBG) Log.d(TAG, "resetIndex() start");
		index = 0;
	}

	/**
	 * One engine is made per onCreateEngine call, but index, ids, dbid, bvisible, ifirst and toast
	 * live on the outer service and are shared by all engines.
	 */
	public class DynamicWallPaperEngine extends Engine {
		private final String TAG = "DynamicWallPaperEngine";

		/**
		 * Kept between frames and replaced only when setNextImage decides to load a new one.
		 */
		private Bitmap image = null;

		public DynamicWallPaperEngine() {
			super();
			if (Global.DBG) Log.d(TAG, "DynamicWallPaperEngine() start");
			image = null;
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			if (Global.DBG) Log.d(TAG, "onCreate() start");
			
			// Both flags are cleared so no redraw loop runs until the wallpaper becomes visible.
			Global.anim_touch = false;
			Global.anim_wall = false;
			
			WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			if (Global.DBG) Log.d(TAG, "display.w="+display.getWidth()+", h="+display.getHeight());
			Global.width = display.getWidth();
			Global.height = display.getHeight();

			// 25 dp converted to pixels and rounded up; at density 1.5 this gives ceil(37.5) = 38.
			Global.pict = (int) Math.ceil(25 * getApplicationContext().getResources().getDisplayMetrics().density);
			if (Global.DBG) Log.d(TAG, "Global.pict="+Global.pict);
			// onTouchEvent uses gesDetect, so touches must not be handled before this line has
			// run.
			gesDetect = new GestureDetector(getApplicationContext(), onGestureListener);
			// onTouchEvent gets no touches until the engine asks for them.
			setTouchEventsEnabled(true);
		}

		@Override 
		public void onDestroy() {
			super.onDestroy();
			if (Global.DBG) Log.d(TAG, "onDestroy() start");
			// Stop the animation when the wallpaper is destroyed
			mHandler.removeCallbacks(drawRunnable);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (Global.DBG) Log.d(TAG, "onVisibilityChanged(visible="+visible+") start");
			// Stored first, so the drawFrame call below sees the new value.
			bvisible = visible;
			if (visible == false) {
				if (toast != null) {
					if (Global.DBG) Log.d(TAG, "toast.cancel()");
					toast.cancel();
					toast = null;
				}
				
				Global.anim_touch = false;
				Global.anim_wall = false;
				// Removing the pending post stops the redraw loop while hidden.
				mHandler.removeCallbacks(drawRunnable);
			} else {
				// Each time the wallpaper is shown it moves to the next image and then starts the
				// loop.
				nextIndex();
				Global.anim_touch = true;
				Global.anim_wall = true;
				drawFrame();
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
			super.onSurfaceCreated(surfaceHolder);
			if (Global.DBG) Log.d(TAG, "onSurfaceCreated(visible="+bvisible+") start");
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			super.onSurfaceChanged(holder, format, width, height);
			if (Global.DBG) Log.d(TAG, "onSurfaceChanged(width="+width+", height="+height+") start");
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			if (Global.DBG) Log.d(TAG, "onSurfaceDestroyed() start");
			// No frame can be drawn once the surface is gone, so the pending redraw is dropped.
			mHandler.removeCallbacks(drawRunnable);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
				float yOffsetStep, int xPixelOffset, int yPixelOffset) {
		}

		/**
		 * Posted by drawFrame to itself, which forms the redraw loop.
		 */
		private final Runnable drawRunnable = new Runnable() {
			public void run() {
				if (Global.DBG) Log.d(TAG, "Runnable.run() start");
				drawFrame();
			}
		};

		/**
		 * Chooses the image, paints one frame, then decides whether to schedule another.
		 */
		private void drawFrame() {
			if (Global.DBG_DRAW) Log.d(TAG, "drawFrame() start");
			if (bvisible == false) {
				if (Global.DBG_DRAW) Log.d(TAG, "drawFrame(visible=false) end");
				return;
			}
            // The image is chosen before the canvas is locked, so loading happens outside the
            // lock.
            setNextImage();
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					c.drawColor(Color.WHITE);
					if (image != null) {
						// Centres the image on the screen. For a 1080 px width and an 800 px
						// image, x = 540 - 400 = 140; a wider image gets a negative offset and is
						// cropped equally on both sides.
						int x = Global.width/2  - image.getWidth()/2;
						int y = Global.height/2 - image.getHeight()/2;
						c.drawBitmap(image, x, y, null);
					}
					// The wallpaper animation draws only while its flag is set; the touch
					// animation is drawn on every frame.
					if (Global.anim_wall) {
						DynamicWallPaperService.this.drawObject.drawWallPaperAnimation(c);
					}
					DynamicWallPaperService.this.drawObject.drawTouchAnimation(c);
				}
			} finally {
				// Inside finally, so the surface is released even if drawing throws.
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}

			// Reschedule the next redraw
			mHandler.removeCallbacks(drawRunnable);
			// Removing first keeps at most one post pending; the 10 ms delay continues until the
			// wallpaper is hidden or both flags are false.
			if (bvisible && (Global.anim_wall || Global.anim_touch)) {
				mHandler.postDelayed(drawRunnable, 10L);
			}
		}

		private GestureDetector gesDetect;
		/**
		 * Turns double taps and flings into settings and image-change actions.
		 */
		private GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (Global.DBG_TOUCH) Log.d(TAG, "onDoubleTap() start");
				
				Intent i = new Intent("jp.mb.android.dynamic.ui.DemandSetting");
				// NEW_TASK is required to start an activity from a service context.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("index", index);
				i.putExtra("dbid", dbid);
				// The bitmap reaches the activity through the static Global field rather than
				// through the intent.
				Global.image = image; 
				startActivity(i);
				return super.onDoubleTap(e);
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return super.onDoubleTapEvent(e);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (Global.DBG_TOUCH) Log.d(TAG, "onLongPress() start");
				super.onLongPress(e);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float x, float y) {
				if (Global.DBG_TOUCH) Log.d(TAG, "onFling(x="+x+"y="+y+") start");
				// The larger velocity component decides the axis. Horizontally, a positive x goes
				// to the next image; vertically, an upward fling (negative y) does.
				if (Math.abs(x) > Math.abs(y)) {
					if (x > 0) {
						nextIndex();
						Global.anim_wall = true;
						drawFrame();
					} else {
						preIndex();
						Global.anim_wall = true;
						drawFrame();
					}
				} else {
					if (y < 0) {
						nextIndex();
						Global.anim_wall = true;
						drawFrame();
					} else {
						preIndex();
						Global.anim_wall = true;
						drawFrame();
					}
				}
				return super.onFling(e1, e2, x, y);
			}
		    
		};
		@Override 
		public void onTouchEvent(MotionEvent event) {
			// Only events the detector reports as not handled reach the guide-toast logic.
			if (!gesDetect.onTouchEvent(event)) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The first two touches show the guide toast
					if (ifirst < 2) {
						ifirst++;
						// The toast appears only when the guide setting is 1.
						if (dim.getGuide() == 1) {
							if (toast == null) {
								toast = Toast.makeText(DynamicWallPaperService.this, R.string.guide_menu, Toast.LENGTH_SHORT);
								toast.setGravity(8, 0, 0);
								toast.show();
							} else {
								// The previous toast is cancelled so a new one replaces it instead
								// of queuing behind it.
								toast.cancel();
								toast = Toast.makeText(DynamicWallPaperService.this, R.string.guide_menu, Toast.LENGTH_SHORT);
								toast.setGravity(8, 0, 0);
								toast.show();
							}
						}
					}
					break;
				default:
					break;
				}
			}
		}

		/**
		 * Advances index and wraps it to 0 past the end of ids. With an empty list it steps
		 * through 0 to 9 for the bundled drawables, so 9 becomes 10 and then 0.
		 */
		void nextIndex() {
			if (Global.DBG) Log.d(TAG, "nextIndex() index="+ index +", ids.size()="+ ids.size());
			// Animation state is reset before the index moves.
			DynamicWallPaperService.this.drawObject.reset_old_status();
			
			index++;
			if (ids.size() <= 0) {
				if (index > 9) 
					if (index >= ids.size()) {
						index = 0;
						if (Global.DBG) Log.d(TAG, "index to 0");
					}
				return;
			}
			if (index >= ids.size()) {
				index = 0;
				if (Global.DBG) Log.d(TAG, "index to 0");
			}
		}

		/**
		 * Steps back and wraps below 0 to the last position: ids.size() - 1, or 9 when the list is
		 * empty.
		 */
		void preIndex() {
			if (Global.DBG) Log.d(TAG, "preIndex() index="+ index);
			DynamicWallPaperService.this.drawObject.reset_old_status();
			
			index--;
			if (index < 0) {
				index = 9;
				if (ids.size() <= 0) {
					index = 9;
				} else {
					index = ids.size() - 1;
				}
				if (Global.DBG) Log.d(TAG, "index to max="+ index);
			}
		}

		/**
		 * 次の画像を背景にセットする
		 */
		void setNextImage() {
			if (Global.DBG) Log.d(TAG, "setNextImage("+index+")1 start");
			// A new image is loaded when none is held or when setOldWallXY returns true; otherwise
			// the current image is kept. Because of short-circuiting, setOldWallXY is never called
			// with a null image.
			if (image == null || DynamicWallPaperService.this.drawObject.setOldWallXY(image, getApplicationContext()) == true) {
				// Reset so dbid stays -1 when the image falls back to a bundled drawable.
				dbid = -1;
				if (Global.DBG) Log.d(TAG, "setNextImage("+index+")2");
				image = getNextImage(index);
				if (image == null) {
					// Used when index is past the end of ids or when decoding returned null.
					image = getNextResourceImage(index);
				}
			} else {
				if (Global.DBG) Log.d(TAG, "drawObject.setOldWallXY() == false");
			}
		}

		/**
		 * ファイル保存画像から次の画像を取得する
		 */
		Bitmap getNextImage(int idx) {
			if (Global.DBG) Log.d(TAG, "getNextImage("+idx+") start");
			try {
				// An index at or beyond the list size yields null, which makes the caller use a
				// drawable.
				if (ids.size() <= idx) return null;

				dbid = ids.get(idx);
				// A match-fit of 0 selects getMaxMatchSizeBitmap; any other value selects
				// getMatchSizeBitmap.
				int gettype = dim.getMatchFit();
				if (gettype == 0) {
					return DrawObject.getMaxMatchSizeBitmap(ids.get(idx), Global.width, Global.height, 0, 0);
				} else {
					return DrawObject.getMatchSizeBitmap(ids.get(idx), Global.width, Global.height, 0);
				}
			}
			catch (OutOfMemoryError eo) {
				eo.printStackTrace();
				if (Global.DBG) Log.d(TAG, "catch OutOfMemoryError()");
			}
			return null;
		}

		/**
		 * 内部保存画像から次の画像を取得する
		 */
		Bitmap getNextResourceImage(int idx) {
			if (Global.DBG) Log.d(TAG, "getNextResourceImage("+idx+") start");
			int gettype = dim.getMatchFit();
			Bitmap bitmap = null;
			// Index 1 to 9 maps to image02 to image10, and any other index, 0 included, to
			// image01; with no stored images nextIndex cycles through all ten.
			switch(idx) {
			case(1): 
				if (gettype == 0) {
					bitmap = DrawObject.getMaxMatchSizeBitmap(getApplicationContext(), 
							R.drawable.image02, Global.width, Global.height, 0);
				} else {
					bitmap = DrawObject.getMatchSizeBitmap(getApplicationContext(), 
						R.drawable.image02, Global.width, Global.height, 0);
				}
				break;
			case(2): 
				if (gettype == 0) {
					bitmap = DrawObject.getMaxMatchSizeBitmap(getApplicationContext(), 
						R.drawable.image03, Global.width, Global.height, 0);
				} else {
					bitmap = DrawObject.getMatchSizeBitmap(getApplicationContext(), 
						R.drawable.image03, Global.width, Global.height, 0);
				}
				break;
			case(3): 
				if (gettype == 0) {
					bitmap = DrawObject.getMaxMatchSizeBitmap(getApplicationContext(), 
						R.drawable.image04, Global.width, Global.height, 0);
				} else {
					bitmap = DrawObject.getMatchSizeBitmap(getApplicationContext(), 
						R.drawable.image04, Global.width, Global.height, 0);
				}
				break;
			case(4): 
				if (gettype == 0) {
					bitmap = DrawObject.getMaxMatchSizeBitmap(getApplicationContext(), 
						R.drawable.image05, Global.width, Global.height, 0);
				} else {
					bitmap = DrawObject.getMatchSizeBitmap(getApplicationContext(), 
						R.drawable.image05, Global.width, Global.height, 0);
				}
				break;
			case(5): 
				if (gettype == 0) {
					bitmap = DrawObject.getMaxMatchSizeBitmap(getApplicationContext(), 
						R.drawable.image06, Global.width, Global.height, 0);
				} else {
					bitmap = DrawObject.getMatchSizeBitmap(getApplicationContext(), 
						R.drawable.image06, Global.width, Global.height, 0);
				}
				break;
			case(6): 
				if (gettype == 0) {
					bitmap = DrawObject.getMaxMatchSizeBitmap(getApplicationContext(), 
						R.drawable.image07, Global.width, Global.height, 0);
				} else {
					bitmap = DrawObject.getMatchSizeBitmap(getApplicationContext(), 
						R.drawable.image07, Global.width, Global.height, 0);
				}
				break;
			case(7): 
				if (gettype == 0) {
					bitmap = DrawObject.getMaxMatchSizeBitmap(getApplicationContext(), 
						R.drawable.image08, Global.width, Global.height, 0);
				} else {
					bitmap = DrawObject.getMatchSizeBitmap(getApplicationContext(), 
						R.drawable.image08, Global.width, Global.height, 0);
				}
				break;
			case(8): 
				if (gettype == 0) {
					bitmap = DrawObject.getMaxMatchSizeBitmap(getApplicationContext(), 
						R.drawable.image09, Global.width, Global.height, 0);
				} else {
					bitmap = DrawObject.getMatchSizeBitmap(getApplicationContext(), 
						R.drawable.image09, Global.width, Global.height, 0);
				}
				break;
			case(9): 
				if (gettype == 0) {
					bitmap = DrawObject.getMaxMatchSizeBitmap(getApplicationContext(), 
						R.drawable.image10, Global.width, Global.height, 0);
				} else {
					bitmap = DrawObject.getMatchSizeBitmap(getApplicationContext(), 
						R.drawable.image10, Global.width, Global.height, 0);
				}
				break;
			default: 
				if (gettype == 0) {
					bitmap = DrawObject.getMaxMatchSizeBitmap(getApplicationContext(), 
						R.drawable.image01, Global.width, Global.height, 0);
				} else {
					bitmap = DrawObject.getMatchSizeBitmap(getApplicationContext(), 
						R.drawable.image01, Global.width, Global.height, 0);
				}
				break;
			}
			// Null only if the DrawObject helper returns null.
			return bitmap;
		}

	}

}

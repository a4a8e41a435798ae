/*
 * Builds a preview of how the current image will look as wallpaper and shows it scaled to fit this
 * view. When the view is sized, onSizeChanged draws onto a white canvas of Global.width by
 * Global.height. It places the part of Global.image that is visible at the current position, drag
 * offset (last_dx, last_dy) and zoom. It then shrinks that canvas by the ratio of the view height
 * to Global.height and keeps it in bm for onDraw. getPreViewBitmap returns null until bm has been
 * set, and encodes the full-size canvas as JPEG.
 */
package jp.mb.android.dynamic.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;

import jp.mb.android.dynamic.Global;

public class PreView extends View {
	
	private static final String TAG = "DynaPreView";
	private int viewWidth = 0;
	private int viewHeight = 0;
	private Paint paintRec;
	/**
	 * Ratio of the view height to Global.height, used to shrink the full-size canvas into the
	 * view.
	 */
	private float scaleRec = 1.0f;
	/**
	 * x, y, w and h give the rectangle, in view coordinates, where the shrunk canvas is drawn.
	 */
	private int x = 0;
	private int y = 0;
	private int w = 0;
	private int h = 0;
	/**
	 * Last bitmap produced by onSizeChanged and the one drawn by onDraw.
	 */
	private Bitmap bm = null;
	/**
	 * Full-size composite canvas, Global.width by Global.height, which getPreViewBitmap encodes.
	 */
	Bitmap newbitmap;
	
	public PreView(Context context) {
		super(context);
		if (Global.DBG) Log.d(TAG, "PreView(0) start");
		paintRec = new Paint();
	}
	
	public PreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Global.DBG) Log.d(TAG, "PreView(1) start");
		paintRec = new Paint();
	}
	
	public PreView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (Global.DBG) Log.d(TAG, "PreView(2) start");
		paintRec = new Paint();
	}
	
	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);

		if (Global.DBG) Log.d(TAG, "onSizeChanged("+xNew+", "+yNew+", "+xOld+", "+yOld+
				", this.getWidth()="+this.getWidth()+", this.getHeight()="+this.getHeight()+") start");

		if (Global.DBG_DRAW) Log.d(TAG, "scale="+Global.scale+", image.getWidth()="+Global.image.getWidth()+", image.getHeight()="+Global.image.getHeight());
		if (Global.DBG_DRAW) Log.d(TAG, "Global xr="+Global.xr+", yr="+Global.yr+", wr="+Global.wr+", hr="+Global.hr);
		if (Global.DBG_DRAW) Log.d(TAG, "Global x="+Global.x+", y="+Global.y+", w="+Global.w+", h="+Global.h);
		if (Global.DBG_DRAW) Log.d(TAG, "Global scale="+Global.scale+", last_dx="+Global.last_dx+", last_dy="+Global.last_dy);

		// On failure the view keeps whatever bm and rectangle it had before, and nothing new is
		// drawn.
		try {
			newbitmap = Bitmap.createBitmap(Global.width, Global.height, Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "onSizeChanged(1) OutOfMemoryError");
			Log.e(TAG, "Global.width="+Global.width+", Global.height="+Global.height);
			e.printStackTrace();
			return;
		}

        Canvas canvas= new Canvas(newbitmap);
        canvas.drawColor(Color.WHITE);

        //描画オプション
        Matrix matrix0 = new Matrix();
        
        // Maps the selected region's height onto the canvas height, then offsets by the position
        // plus drag minus the region origin. Example: height 800 and hr 400 give 2; x 10, last_dx
        // 5 and xr 25 give x0 = -10, which becomes -20.
        float scale0 = (float)Global.height/(float)Global.hr;
        int x0 = Global.x + Global.last_dx - Global.xr;
        int y0 = Global.y + Global.last_dy - Global.yr;
        if (Global.DBG_DRAW) Log.d(TAG, "scale0="+scale0+", x0="+x0+", y0="+y0);
        x0 = (int)Math.floor(x0*scale0); //int型にキャスト
        y0 = (int)Math.floor(y0*scale0);  //int型にキャスト
        if (Global.bPict) {
        	y0 = y0 + Global.pict; // pictピクセルだけずれる 
        }
        // The zoom factor is applied after the offset has been scaled, so the offset is not
        // multiplied by Global.scale.
        scale0 = scale0*Global.scale;
        if (Global.DBG_DRAW) Log.d(TAG, "scale0="+scale0+", x0="+x0+", y0="+y0);
        matrix0.setScale(0.01f+scale0, 0.01f+scale0);
        
        int x00 = 0;
        int y00 = 0;
        int w00 = Global.image.getWidth();
        int h00 = Global.image.getHeight();
		if (Global.DBG_DRAW) Log.d(TAG, "scale0="+scale0+", x0="+x0+", y0="+y0+", x00="+x00+", y00="+y00+", w00="+w00+", h00="+h00);
        // A negative offset starts the image left of the canvas, so skip the source pixels that
        // would fall off and keep the width that is left. With the numbers above and scale 1,
        // x00 = 80/2 = 40.
        if (x0<0) {
        	x00 = (int)((0-x0)/scale0);
 			w00 = w00 - x00;
 			x0 = 0;
        }
        // Crops source columns the canvas cannot show, keeping 10 extra, but never past the
        // image's right edge. Example: width 480 and scale0 2 give 250; with x00 10 and an image
        // 255 wide this becomes 245.
        if (w00*scale0 > Global.width) {
 			w00 = (int)(((float)Global.width)/scale0) + 10; // 10(padding)pxだけプラス
          	if (x00+w00>Global.image.getWidth()) {
        		w00 = Global.image.getWidth() - x00;
          	}
        }
        if (y0<0) {
        	y00 = (int)((0-y0)/scale0);
 			h00 = h00 - y00;
 			y0 = 0;
        }
        // Same limit as for the width, applied to rows and the canvas height.
        if (h00*scale0 > Global.height) {
 			h00 = (int)(((float)Global.height)/scale0) + 10; // 10(padding)pxだけプラス
           	if (y00+h00>Global.image.getHeight()) {
           		h00 = Global.image.getHeight() - y00;
           	}
       }
		if (Global.DBG_DRAW) Log.d(TAG, "scale0="+scale0+", x0="+x0+", y0="+y0+", x00="+x00+", y00="+y00+", w00="+w00+", h00="+h00);
		
		try {
			bm = Bitmap.createBitmap(Global.image, x00, y00, w00, h00, matrix0, true);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "onSizeChanged(1) OutOfMemoryError");
			Log.e(TAG, "x00="+x00+", y00="+y00+"w00="+w00+", h00="+h00+", scale0="+scale0);
			e.printStackTrace();
			return;
		}
		
        //ｘ座標, ｙ座標, ペイント
        canvas.drawBitmap(bm, x0, y0, null);
        if (Global.DBG_DRAW) Log.d(TAG, "bm.getWidth()="+bm.getWidth()+", bm.getHeight()="+bm.getHeight());

        // The new size is used only when it lies between 0 and the canvas size; otherwise the
        // width falls back to the canvas width and the height to the canvas height minus 100.
        if (Global.width >=xNew && xNew>=0) {
    		viewWidth = xNew;
        } else {
    		viewWidth = Global.width;
        }

        if (Global.height >=yNew && yNew>=0) {
        	viewHeight = yNew;
        } else {
        	viewHeight = Global.height - 100;
        }

        // Example: viewHeight 600 and Global.height 800 give 0.75, so w = 360 for width 480, and h
        // = 600. The centring uses integer division before ceil, so a 481-wide view gives x = 60.
        scaleRec = ((float)viewHeight)/((float)(Global.height));
        
        paintRec.setAntiAlias(true);
        paintRec.setStyle(Style.FILL_AND_STROKE);
        paintRec.setColor(Color.WHITE);
        
        w = (int)Math.ceil(Global.width*scaleRec);
        h = (int)Math.ceil(Global.height*scaleRec);
        x = (int)Math.ceil((viewWidth-w)/2);
        y = (int)Math.ceil((viewHeight-h)/2);

        matrix0.setScale(scaleRec, scaleRec);
        
		try {
			// Replaces bm with the shrunk canvas; if this allocation fails, bm still holds the
			// cropped image from the step above.
			bm = Bitmap.createBitmap(newbitmap, 0, 0, newbitmap.getWidth(), newbitmap.getHeight(), matrix0, true);
			if (Global.DBG_DRAW) Log.d(TAG, "x="+x+", y="+y+", w="+w+", h="+h+", scaleRec="+scaleRec+", viewHeight="+viewHeight);
			if (Global.DBG_DRAW) Log.d(TAG, "bm.getWidth()="+bm.getWidth()+", bm.getHeight()="+bm.getHeight());
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "onSizeChanged(2) OutOfMemoryError");
			Log.e(TAG, "x="+x+", y="+y+"w="+w+", h="+h+", scale0="+scale0+", newbitmap.getWidth()="+newbitmap.getWidth()+", newbitmap.getHeight()="+newbitmap.getHeight());
			e.printStackTrace();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Global.DBG_DRAW) {
			Log.d(TAG, "onDraw() start");
		}
		
		canvas.drawColor(Color.BLACK);
		
		// The white backdrop stops 5 pixels short of the shrunk canvas on the right and bottom.
		canvas.drawRect(x, y, w+x-5, h+y-5, paintRec);

		if (bm != null) {
			//ｘ座標, ｙ座標, ペイント
			canvas.drawBitmap(bm, x, y, null);
		}
	}
	
	/**
	 * Returns null when onSizeChanged has not yet produced bm; otherwise the unshrunk canvas as
	 * JPEG at quality 100.
	 */
	public ByteArrayOutputStream getPreViewBitmap() {
		if (bm == null) {
			return null;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		newbitmap.compress(CompressFormat.JPEG, 100, out);
		return out;
	}
}

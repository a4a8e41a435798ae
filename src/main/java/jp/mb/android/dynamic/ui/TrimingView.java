/*
 * Shows the editing image held in Global, lets the user pan it with one finger and zoom it with a
 * two-finger pinch, and draws a red frame for the area being trimmed. Frame and image geometry
 * live in Global fields (xr/yr/wr/hr for the frame, x/y/w/h and scale for the image,
 * last_dx/last_dy for the committed pan), so other code can read the result. onSizeChanged must
 * run first: it sets the view size, the starting zoom, the frame and the paints. Touch events only
 * record finger positions; onDraw turns them into a pan offset and a zoom factor, clamps them, and
 * draws. Finger-up events then fold those values into the Global totals.
 */
package jp.mb.android.dynamic.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.utility.DrawObject;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

/**
 * Gesture state in this view covers only the gesture under way. Committed pan and zoom are kept in
 * Global, so each draw starts from Global and adds the current dx, dy and scale_dt.
 */
public class TrimingView extends View {

    private static final String TAG = "DynaTrimingView";

    /**
     * Size of the points array, indexed by pointer id.
     */
    static final int MULTI_TOUCH_MAX = 5;

    /**
     * Last position seen for each pointer id, written at the end of onTouchEvent.
     */
    private PointF[] points = new PointF[MULTI_TOUCH_MAX];
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Pan of the gesture under way, in pixels, not yet added to Global.last_dx/last_dy. onDraw
     * recomputes and clamps it, and the up handlers commit the clamped value.
     */
    private int dx, dy;
    /**
     * Pointer count of the latest touch event; onDraw treats 1 as a drag and 2 as a pinch.
     */
    private int count = 0;

    /**
     * Start (last) and current (curr) position of the finger with pointer id 0; -1 means no
     * finger. Because both pairs are reset to -1 together, their difference is 0 when no gesture
     * is active.
     */
    private float lastSingleX = -1.0f;
    private float lastSingleY = -1.0f;
    private float lastMultiX  = -1.0f;
    private float lastMultiY  = -1.0f;
    /**
     * The Multi pairs play the same role for the finger with pointer id 1.
     */
    private float currSingleX = -1.0f;
    private float currSingleY = -1.0f;
    private float currMultiX  = -1.0f;
    private float currMultiY  = -1.0f;
    /**
     * Frame scale set in onSizeChanged, the view height over the screen height times 0.8; unlike
     * Global.scale, zoom gestures do not change it.
     */
    private float scaleRec = 1.0f;
    private Paint paintRec = new Paint();
    private Paint paintPict = null;
    /**
     * Zoom factor of the pinch under way. It is multiplied into Global.scale when a finger lifts.
     */
    private float scale_dt = 1.0f;
    /**
     * Set when a finger of a pinch lifts. Until a new first-finger down, or any of the image
     * commands, clears it, onDraw redraws the last rectangle, and moves and second-finger downs
     * are ignored.
     */
    private boolean multiTap = false;
    /**
     * Quarter turns applied so far, kept in 0..3, passed to DrawObject so a reloaded image gets
     * the same rotation.
     */
    private int rotate = 0;

    /*-------------------------------------------
        TrimingView
      -------------------------------------------*/
    public TrimingView(Context context) {
        super(context);
        if (Global.DBG) {
            Log.d(TAG, "TrimingView(0) start");
        }
        // Each constructor ends in init so all three start from the same state.
        init();
    }
 
    /*-------------------------------------------
        TrimingView
      -------------------------------------------*/
    public TrimingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Global.DBG) {
            Log.d(TAG, "TrimingView(1) start");
        }
        init();
    }
 
    /*-------------------------------------------
        TrimingView
      -------------------------------------------*/
    public TrimingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Global.DBG) {
            Log.d(TAG, "TrimingView(2) start");
        }
        init();
    }
 
    /*-------------------------------------------
        init
      -------------------------------------------*/
    private void init() {

        // Fills the array so the writes at the end of onTouchEvent always find an object.
        for (int i = 0; i < MULTI_TOUCH_MAX; i++) {
            points[i] = new PointF(-1.0f, -1.0f);
        }

        viewWidth = 0;
        viewHeight = 0;
        count = 0;
        lastSingleX = -1.0f;
        lastSingleY = -1.0f;
        lastMultiX  = -1.0f;
        lastMultiY  = -1.0f;
        currSingleX = -1.0f;
        currSingleY = -1.0f;
        currMultiX  = -1.0f;
        currMultiY  = -1.0f;
        // Creating a view drops any pan left in Global from an earlier one.
        Global.last_dx = 0;
        Global.last_dy = 0;
        paintRec = new Paint();
        paintPict = new Paint();
        scale_dt = 1.0f;
        rotate = 0;
    }

    /*-------------------------------------------
        onPict
      -------------------------------------------*/
    public void onPict() {
        if (Global.DBG) {
            Log.d(TAG, "onPict() start");
        }

        // Recomputes the frame with the current scaleRec and bPict but leaves Global.scale alone,
        // unlike onSizeChanged. With bPict set, the frame height leaves out Global.pict, the band
        // drawn above the frame.
        if (Global.bPict) {
            Global.wr = (int)Math.ceil ((float)Global.width * scaleRec);
            Global.hr = (int)Math.ceil ((float)(Global.height - Global.pict) * scaleRec);
            Global.xr = (viewWidth - Global.wr) / 2;
            Global.yr = (viewHeight - Global.hr) / 2;
        } else {
            Global.wr = (int)Math.ceil ((float)Global.width * scaleRec);
            Global.hr = (int)Math.ceil ((float)Global.height * scaleRec);
            Global.xr = (viewWidth - Global.wr) / 2;
            Global.yr = (viewHeight - Global.hr) / 2;
        }

        invalidate();
    }

    /*-------------------------------------------
        onRotate
      -------------------------------------------*/
    public void onRotate() {
        if (Global.DBG) {
            Log.d(TAG, "onRotate() start");
        }

        // Clearing multiTap makes the next draw recompute the image rectangle from the new bitmap.
        multiTap = false;

        Global.image = DrawObject.getRotateBitmap (Global.image);

        // Counts quarter turns modulo 4: 3 plus one gives 0.
        rotate++;
        if (rotate >= 4) {
            rotate = 0;
        }

        invalidate();
    }

    /*-------------------------------------------
        onRotate270
      -------------------------------------------*/
    public void onRotate270() {
        if (Global.DBG) {
            Log.d(TAG, "onRotate270() start");
        }

        multiTap = false;

        Global.image = DrawObject.getRotate270Bitmap (Global.image);

        // Counts the other way, so 0 minus one gives 3; the two methods undo each other's count.
        rotate--;
        if (rotate < 0) {
            rotate = 3;
        }

        invalidate();
    }

    /*-------------------------------------------
        onMatch
      -------------------------------------------*/
    public void onMatch(int idx) {
        if (Global.DBG) {
            Log.d(TAG, "onMatch(" + idx + ") start");
        }

        multiTap = false;

        // Dividing the frame size by scaleRec gives it back in screen pixels. For example, wr 450
        // and scaleRec 0.625 give 720.
        Global.image = DrawObject.getMatchSizeBitmap (idx, (int)Math.ceil((float)Global.wr / scaleRec), (int)Math.ceil((float)Global.hr / scaleRec), rotate);

        invalidate();

        if (Global.DBG) {
           Log.d(TAG, "Global.scale=" + Global.scale + ", scaleRec=" + scaleRec);
        }

        // Zoom is set to the frame's scale, so a bitmap of the requested size is drawn exactly
        // over the frame.
        Global.scale = scaleRec;
    }

    /*-------------------------------------------
        onMaxMatchOrignal
      -------------------------------------------*/
    public void onMaxMatchOrignal(int idx) {
        if (Global.DBG) {
            Log.d(TAG, "onMaxMatchOrignal(" + idx + ") start");
        }

        multiTap = false;

        // Same sizing as onMatch(int), with a final argument of 1 where onMaxMatch(int) passes 0.
        Global.image = DrawObject.getMaxMatchSizeBitmap (idx, (int)Math.ceil((float)Global.wr / scaleRec), (int)Math.ceil((float)Global.hr / scaleRec), rotate, 1);

        // The update for this index is removed only when a bitmap came back.
        if (Global.image != null) {
            DynamicWallPaperService.dim.deleteUpdateDecoImage (idx);
        }

        invalidate();

        if (Global.DBG) {
           Log.d(TAG, "Global.scale=" + Global.scale + ", scaleRec=" + scaleRec);
        }

        Global.scale = scaleRec;
    }

    /*-------------------------------------------
        onMaxMatch
      -------------------------------------------*/
    public void onMaxMatch(int idx) {
        if (Global.DBG) {
            Log.d(TAG, "onMaxMatch(" + idx + ") start");
        }

        multiTap = false;

        // Unlike the other index-only overloads, this divides the frame size by the current zoom,
        // and it leaves Global.scale unchanged.
        Global.image = DrawObject.getMaxMatchSizeBitmap (idx, (int)Math.ceil((float)Global.wr / Global.scale), (int)Math.ceil((float)Global.hr / Global.scale), rotate, 0);

        invalidate();
    }

    /*-------------------------------------------
        onMatch
      -------------------------------------------*/
    public void onMatch(Context context, int idx) {
        if (Global.DBG) {
            Log.d(TAG, "onMatch() start");
        }

        multiTap = false;

        // The bundled pictures image01 to image10 have consecutive resource ids
        Global.image = DrawObject.getMatchSizeBitmap (context, R.drawable.image01 + idx - 1, (int)Math.ceil((float)Global.wr / Global.scale), (int)Math.ceil((float)Global.hr / Global.scale), rotate);

        invalidate();
    }

    /*-------------------------------------------
        onMaxMatch
      -------------------------------------------*/
    public void onMaxMatch(Context context, int idx) {
        if (Global.DBG) {
            Log.d(TAG, "onMaxMatch() start");
        }

        multiTap = false;

        // Same resource-id arithmetic and sizing as onMatch(Context, int).
        Global.image = DrawObject.getMaxMatchSizeBitmap (context, R.drawable.image01 + idx - 1, (int)Math.ceil((float)Global.wr / Global.scale), (int)Math.ceil((float)Global.hr / Global.scale), rotate);

        invalidate();
    }

    /*-------------------------------------------
        onExpansion
      -------------------------------------------*/
    public void onExpansion() {
        if (Global.DBG) {
            Log.d(TAG, "onExpansion(" + Global.scale + ") start");
        }

        multiTap = false;

        scale_dt = 1.0f;
        // Steps the zoom up by 0.001 per call.
        Global.scale = (float)(Global.scale + 0.001);

        // Rejects the step if the scaled image area would exceed four screens. For a 720 by 1280
        // screen that cap is 3,686,400 pixels.
        if (Global.scale * scale_dt * (float)Global.image.getWidth() *
            (Global.scale * scale_dt * (float)Global.image.getHeight()) >
            Global.width * Global.height * 4) {

            // Undoes the step; no redraw is needed since nothing changed.
            Global.scale = (float)(Global.scale - 0.001);
        } else {
            invalidate();
        }
    }

    /*-------------------------------------------
        onReduction
      -------------------------------------------*/
    public void onReduction() {
        if (Global.DBG) {
            Log.d(TAG, "onReduction(" + Global.scale + ") start");
        }

        multiTap = false;

        scale_dt = 1.0f;
        // Steps the zoom down by 0.001 per call and undoes it below.
        Global.scale = (float)(Global.scale - 0.001);

        int shortSide = (int)Math.min(Global.scale * scale_dt * (float)Global.image.getWidth(),
                              Global.scale * scale_dt * (float)Global.image.getHeight());

        if (Global.DBG_DRAW) {
          Log.d(TAG, "shortSide=" + shortSide);
        }    

        // Keeps the shorter scaled side at 50 pixels or more, the same floor a pinch uses in
        // onDraw.
        if (shortSide < 50) {
            Global.scale = (float)(Global.scale + 0.001);
        } else {
            invalidate();
        }
    }

    /*-------------------------------------------
        onSizeChanged
      -------------------------------------------*/
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged (w, h, oldw, oldh);

        if (Global.DBG) {
            Log.d(TAG, "onSizeChanged(" + w + ", " + h + ", " + oldw + ", " + oldh + ", this.getWidth()=" + this.getWidth() + ", this.getHeight()=" + this.getHeight() + ") start");
        }

        // A width at or above the screen width, or a negative one, falls back to the screen width.
        if ((w >= Global.width) || (w < 0)) {
            viewWidth = Global.width;
        } else {
            viewWidth = w;
        }

        // A height above the screen height, or a negative one, falls back to the screen height
        // less 250.
        if ((h > Global.height) || (h < 0)) {
            viewHeight = Global.height - 250;
        } else {
            viewHeight = h;
        }

        // Both scales fit 80% of the screen height into the view height. For example, a view
        // height of 1000 on a 1280-high screen gives 0.78125 times 0.8, or 0.625. This overwrites
        // any zoom made so far.
        Global.scale = (float)viewHeight / (float)Global.height;
        scaleRec =  (float)viewHeight / (float)Global.height;
        Global.scale *= 0.8f;
        scaleRec *= 0.8f;

        // Centers the frame in the view. With width 720, height 1280, scale 0.625 and a 720 by
        // 1000 view, the frame is 450 by 800 at 135, 100.
        if (Global.bPict) {
            Global.wr = (int)Math.ceil ((float)Global.width * scaleRec);
            Global.hr = (int)Math.ceil ((float)(Global.height - Global.pict) * scaleRec);
            Global.xr = (viewWidth - Global.wr) / 2;
            Global.yr = (viewHeight - Global.hr) / 2;
        } else {
            Global.wr = (int)Math.ceil ((float)Global.width * scaleRec);
            Global.hr = (int)Math.ceil ((float)Global.height * scaleRec);
            Global.xr = (viewWidth - Global.wr) / 2;
            Global.yr = (viewHeight - Global.hr) / 2;
        }

        if (paintRec == null) {
            paintRec = new Paint();
        }
        // The frame is a 4-pixel red outline; paintPict fills the band above it in black.
        paintRec.setAntiAlias(true);
        paintRec.setStyle(Style.STROKE);
        paintRec.setColor(Color.RED);
        paintRec.setStrokeWidth(4);

        if (paintPict == null) {
            paintPict = new Paint();
        }
        paintPict.setStyle(Style.FILL);
        paintPict.setColor(Color.BLACK);

        if (Global.DBG_DRAW) {
            Log.d(TAG, "Global.width=" + Global.width + ", Global.height=" + Global.height + "viewWidth=" + viewWidth + ", viewHeight=" + viewHeight);
        }

        if (Global.DBG_DRAW) {
            Log.d(TAG, "xr=" + Global.xr + ", yr=" + Global.yr + ", wr=" + Global.wr + ", hr=" + Global.hr);
        }
    }

    /*-------------------------------------------
        onDraw
      -------------------------------------------*/
    @Override
    protected void onDraw(Canvas canvas) {
        Rect src;
        Rect dst;
        int shortSide;

        if (Global.DBG_DRAW) {
            Log.d(TAG, "onDraw() start");
        }

        super.onDraw(canvas);
        // The gray background shows where neither the image nor the frame covers the view.
        canvas.drawColor(Color.LTGRAY);

        // After a pinch ends, the rectangle from the last full pass is reused. Its size already
        // equals the scale that was just committed, and dx and dy are 0.
        if (multiTap == true) {
            if (Global.DBG_TOUCH) {
                Log.d(TAG, "error multiTap is true count=" + count);
            }

            // Source covers the whole bitmap, so the image is stretched to the destination size.
            src = new Rect (0, 0, Global.image.getWidth(), Global.image.getHeight());
            dst = new Rect (Global.x + dx + Global.last_dx,
                            Global.y + dy + Global.last_dy,
                            Global.x + dx + Global.last_dx + Global.w,
                            Global.y + dy + Global.last_dy + Global.h);

            canvas.drawBitmap(Global.image, src, dst, null);
        } else {
            if (Global.image != null) {
                if (Global.DBG_DRAW) {
                    Log.d(TAG, "scale=" + Global.scale + ", image.getWidth()=" + Global.image.getWidth() + ", image.getHeight()=" + Global.image.getHeight());
                }

                // Deltas and zoom factor start neutral, so with no finger down the image sits at
                // its committed pan and zoom.
                dx = 0;
                dy = 0;
                scale_dt = 1.0f;

                // Drag: the offset is how far finger 0 has moved since it went down.
                if (count == 1) {
                    dx = (int)Math.ceil(currSingleX - lastSingleX);
                    dy = (int)Math.ceil(currSingleY - lastSingleY);

                } else if (count == 2) {
                    // Pan during a pinch is the mean movement of both fingers.
                    dx = (int)Math.ceil(((currMultiX - lastMultiX) + (currSingleX - lastSingleX)) / 2.0f);
                    dy = (int)Math.ceil(((currMultiY - lastMultiY) + (currSingleY - lastSingleY)) / 2.0f);

                    // The ratio of the fingers' current spacing to their starting spacing, on each
                    // axis, gives the pinch factor. A NaN ratio fails both tests below and gives
                    // no zoom.
                    float x_scale = (currMultiX - currSingleX) / (lastMultiX - lastSingleX);
                    float y_scale = (currMultiY - currSingleY) / (lastMultiY - lastSingleY);

                    // Both axes shrinking uses the stronger shrink, damped to a third. For
                    // example, 0.7 becomes 1 - 0.3 / 3 = 0.9.
                    if ((x_scale < 1.0f) && (y_scale < 1.0f)) {
                        if (x_scale < y_scale) {
                            scale_dt = x_scale;
                        } else {
                            scale_dt = y_scale;
                        }
                        // Damping keeps the image from collapsing quickly under a small pinch.
                        scale_dt = 1.0f - ((1.0f - scale_dt) / 3.0f);

                    } else if ((x_scale > 1.0f) && (y_scale > 1.0f)) {
                        if (x_scale < y_scale) {
                            scale_dt = y_scale;
                        } else {
                            scale_dt = x_scale;
                        }
                        // Both axes growing uses the stronger growth, damped to a tenth. For
                        // example, 1.5 becomes 1 + 0.5 / 10 = 1.05.
                        scale_dt = 1.0f + ((scale_dt - 1.0f) / 10.0f);

                    } else {
                        // Axes that disagree, one in and one out, give no zoom.
                        x_scale = 1.0f;
                        y_scale = 1.0f;
                        scale_dt = 1.0f;
                    }

                    shortSide = (int)Math.min(Global.scale * scale_dt * (float)Global.image.getWidth(),
                                      Global.scale * scale_dt * (float)Global.image.getHeight());

                    if (Global.DBG_DRAW) {
                        Log.d(TAG, "shortSide=" + shortSide);
                    }

                    // A factor that would make the shorter side less than 50 pixels is dropped.
                    if (shortSide < 50) {
                        scale_dt = 1.0f;
                    }

                    // The pinch cap is eight screens of area, twice the cap in onExpansion; a
                    // factor over it is dropped.
                    if (Global.scale * scale_dt * (float)Global.image.getWidth() *
                       (Global.scale * scale_dt * (float)Global.image.getHeight()) >
                        Global.width * 2 * Global.height * 4) {
                        scale_dt = 1.0f;
                    }

                    if (Global.DBG_DRAW) {
                        Log.d(TAG, "currSingleX=" + currSingleX + ", currSingleY=" + currSingleY + ", lastSingleX=" + lastSingleX + ", lastSingleY=" + lastSingleY);
                    }

                    if (Global.DBG_DRAW) {
                        Log.d(TAG, "currMultiX=" + currMultiX + ", currMultiY=" + currMultiY + ", lastMultiX=" + lastMultiX + ", lastMultiY=" + lastMultiY);
                    }

                    if (Global.DBG_DRAW) {
                        Log.d(TAG, "dx=" + dx + ", dy=" + dy + ", x_scale=" + x_scale + ", y_scale=" + y_scale + ", scale_dt=" + scale_dt);
                    }
                }

                // The image size is stored in Global so the multiTap branch and other code can
                // reuse it.
                Global.w = (int)Math.ceil(Global.scale * scale_dt * (float)Global.image.getWidth());
                Global.h = (int)Math.ceil(Global.scale * scale_dt * (float)Global.image.getHeight());
                // The image is centered in the view before the committed pan and the gesture
                // offset are added.
                Global.x = (viewWidth - Global.w) / 2;
                Global.y = (viewHeight - Global.h) / 2;

                if (Global.DBG_DRAW) {
                    Log.d(TAG, "x=" + Global.x + ", y=" + Global.y + ", w=" + Global.w + ", h=" + Global.h);
                }            

                if (Global.DBG_DRAW) {
                    Log.d(TAG, "Global.x+dx+Global.last_dx=" + (Global.x + dx + Global.last_dx) + ", Global.y+dy+Global.last_dy=" + (Global.y + dy + Global.last_dy));
                }

                // The image's left edge may not pass the frame's right edge. Only dx is corrected;
                // last_dx is kept. For example, a frame right of 585 with x 100 and last_dx 400
                // turns dx 200 into 85.
                if ((Global.x + dx + Global.last_dx) > (Global.xr + Global.wr)) {
                    if (Global.DBG_DRAW) {
                        Log.d(TAG, "error too large x Global.x=" + Global.x + ", dx=" + dx + ", Global.last_dx=" + Global.last_dx);
                    }
                    dx = (Global.xr + Global.wr) - (Global.x + Global.last_dx);
                    if (Global.DBG_DRAW) {
                        Log.d(TAG, "dx=" + dx);
                    }
                }

                // The image's right edge may not pass the frame's left edge, so some part of the
                // image always meets or touches the frame horizontally.
                if ((Global.x + dx + Global.last_dx) < (Global.xr - Global.w)) {
                    if (Global.DBG_DRAW) {
                        Log.d(TAG, "error too short x Global.x=" + Global.x + ", dx=" + dx + ", Global.last_dx=" + Global.last_dx);
                    }
                    dx = (Global.xr - Global.w) - (Global.x + Global.last_dx);
                    if (Global.DBG_DRAW) {
                        Log.d(TAG, "dx=" + dx);
                    }
                }

                // The same two limits apply vertically: the top edge may not pass the frame
                // bottom, and the bottom edge may not pass the frame top.
                if ((Global.y + dy + Global.last_dy) > (Global.yr + Global.hr)) {
                    if (Global.DBG_DRAW) {
                        Log.d(TAG, "error too large y Global.y=" + Global.y + ", dy=" + dy + ", Global.last_dy=" + Global.last_dy);
                    }
                    dy = (Global.yr + Global.hr) - (Global.y + Global.last_dy);
                    if (Global.DBG_DRAW) {
                        Log.d(TAG, "dy=" + dy);
                    }
                }

                if ((Global.y + dy + Global.last_dy) < (Global.yr - Global.h)) {
                    if (Global.DBG_DRAW) {
                        Log.d(TAG, "error too short y Global.y=" + Global.y + ", dy=" + dy + ", Global.last_dy=" + Global.last_dy);
                    }
                    dy = (Global.yr - Global.h) - (Global.y + Global.last_dy);
                    if (Global.DBG_DRAW) {
                        Log.d(TAG, "dy=" + dy);
                    }
                }

                if (Global.DBG_DRAW) {
                    Log.d(TAG, "Global.x+dx+Global.last_dx=" + (Global.x + dx + Global.last_dx) + ", Global.y+dy+Global.last_dy=" + (Global.y + dy + Global.last_dy));
                }

                // This rectangle uses the clamped dx and dy, the values the up handlers will
                // commit.
                src = new Rect (0, 0, Global.image.getWidth(), Global.image.getHeight());
                dst = new Rect (Global.x + dx + Global.last_dx,
                                Global.y + dy + Global.last_dy,
                                Global.x + dx + Global.last_dx + Global.w,
                                Global.y + dy + Global.last_dy + Global.h);

                canvas.drawBitmap(Global.image, src, dst, null);
            }
        }

        // The frame is drawn last so it stays visible over the image.
        canvas.drawRect(Global.xr, Global.yr, Global.xr + Global.wr, Global.yr + Global.hr, paintRec);

        // The band sits directly above the frame, Global.pict scaled by scaleRec high.
        if (Global.bPict) {
            canvas.drawRect(Global.xr, Global.yr - ((float)Global.pict * scaleRec), Global.xr + Global.wr, Global.yr, paintRec);
            // The fill is inset by 2 pixels, so half of the 4-pixel outline stays red.
            canvas.drawRect(Global.xr + 2, Global.yr + 2 - ((float)Global.pict * scaleRec), Global.xr - 2 + Global.wr, Global.yr - 2, paintPict);
        }
    }
 
    /*-------------------------------------------
        onTouchEvent
      -------------------------------------------*/
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int action = event.getAction();

        // Stored in the field so the next onDraw knows whether to drag or pinch.
        count = event.getPointerCount();
        // This value is only logged; every other use reassigns id from getPointerId first.
        int id = (action & MotionEvent.ACTION_POINTER_ID_MASK)
                      >> MotionEvent.ACTION_POINTER_ID_SHIFT;

        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            if (Global.DBG_TOUCH) {
                Log.d(TAG, "DOWN count=" + count);
            }

            // A gesture starts only with a single finger whose pointer id is 0. The start and
            // current points are made equal, so the first draw moves nothing.
            if (count == 1) {               // シングルタッチ
                multiTap = false;

                if (event.getPointerId(0) == 0) {
                    lastSingleX = event.getX(0);
                    lastSingleY = event.getY(0);
                    currSingleX = event.getX(0);
                    currSingleY = event.getY(0);
                    lastMultiX = -1.0f;
                    lastMultiY = -1.0f;
                    currMultiX = -1.0f;
                    currMultiY = -1.0f;
                } else {
                    if (Global.DBG_TOUCH) {
                        Log.d(TAG, "DOWN error count=" + count);
                    }
                    return true;
                }
            } else {
                if (Global.DBG_TOUCH) {
                    Log.d(TAG, "DOWN error count=" + count);
                }
                return true;
            }
            break;

        case MotionEvent.ACTION_UP:
            if (Global.DBG_TOUCH) {
                Log.d(TAG, "UP count=" + count);
            }

            // All positions reset to -1 so later draws see zero deltas.
            lastSingleX = -1.0f;
            lastSingleY = -1.0f;
            currSingleX = -1.0f;
            currSingleY = -1.0f;
            lastMultiX = -1.0f;
            lastMultiY = -1.0f;
            currMultiX = -1.0f;
            currMultiY = -1.0f;

            // The drag's clamped offset is committed to the Global pan. The method returns without
            // invalidate, and the image already sits there.
            if (count == 1) {               // シングルタッチ
                if (event.getPointerId(0) == 0) {
                    Global.last_dx += dx;
                    Global.last_dy += dy;
                    dx = 0;
                    dy = 0;
                }
            }
            return true;

        case MotionEvent.ACTION_MOVE:
            if (Global.DBG_TOUCH) {
                Log.d(TAG, "MOVE count=" + count);
            }

            // During a drag only finger 0 moves the image; a lone finger left after a pinch is
            // ignored while multiTap is set.
            if (count == 1) {   // シングルタッチ
                if (multiTap == true) {
                    if (Global.DBG_TOUCH) {
                        Log.d(TAG, "multiTap is true MOVE error count=" + count + ", id=" + id);
                    }
                    return true;
                }

                id = event.getPointerId(0);

                if (id == 0) {
                    currSingleX = event.getX(0);
                    currSingleY = event.getY(0);
                } else {
                    if (Global.DBG_TOUCH) {
                        Log.d(TAG, "MOVE error count=" + count + ", id=" + id);
                    }
                    return true;
                }
            } else if (count == 2) {    // マルチタッチ
                // Each finger is matched by pointer id, not index, so the pair stays right
                // whichever order the system lists them in.
                id = event.getPointerId(0);

                if (id == 0) {
                    currSingleX = event.getX(0);
                    currSingleY = event.getY(0);
                } else if (id == 1) {
                    currMultiX = event.getX(0);
                    currMultiY = event.getY(0);
                }

                id = event.getPointerId(1);

                if (id == 0) {
                    currSingleX = event.getX(1);
                    currSingleY = event.getY(1);
                } else if (id == 1) {
                    currMultiX = event.getX(1);
                    currMultiY = event.getY(1);
                }
            } else {
                if (Global.DBG_TOUCH) {
                    Log.d(TAG, "MOVE error count=" + count);
                }

                for (int i = 0; i < count; i++) {
                    if (Global.DBG_TOUCH) {
                        Log.d(TAG, "MOVE error X=" + event.getX(i) + ", Y=" + event.getY(i) + ", id=" + event.getPointerId(i));
                    }
                }

                return true;
            }
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            if (Global.DBG_TOUCH) {
                Log.d(TAG, "POINTER DOWN count=" + count);
            }

            // A pinch needs exactly two fingers with the new one as pointer id 1. Its start point
            // is taken as the first sample, so the starting spread is fixed here.
            if (count == 2) {               // マルチタッチ
                if (multiTap == true) {
                    if (Global.DBG_TOUCH) {
                        Log.d(TAG, "multiTap is true POINTER DOWN error count=" + count + ", id=" + id);
                    }
                    return true;
                }

                if (event.getPointerId(0) == 1) {
                    lastMultiX = event.getX(0);
                    lastMultiY = event.getY(0);
                    currMultiX = event.getX(0);
                    currMultiY = event.getY(0);
                } else {
                    id = event.getPointerId(1);
                    if (id == 1) {
                        lastMultiX = event.getX(1);
                        lastMultiY = event.getY(1);
                        currMultiX = event.getX(1);
                        currMultiY = event.getY(1);
                    } else {
                        if (Global.DBG_TOUCH) {
                            Log.d(TAG, "POINTER DOWN error count=" + count + ", id=" + id);
                        }
                        return true;
                    }
                }

                // The first finger's drag so far is committed, as UP does, and its start moves to
                // where it is now, so the pinch starts from the image as it stands.
                Global.last_dx += dx;
                Global.last_dy += dy;
                dx = 0;
                dy = 0;
                lastSingleX = currSingleX;
                lastSingleY = currSingleY;
            } else {
                if (Global.DBG_TOUCH) {
                    Log.d(TAG, "POINTER DOWN error count=" + count);
                }

                for (int i = 0; i < count; i++) {
                    if (Global.DBG_TOUCH) {
                        Log.d(TAG, "POINTER DOWN error X=" + event.getX(i) + ", Y=" + event.getY(i) + ", id=" + event.getPointerId(i));
                    }
                }

                return true;
            }
            break;

        case MotionEvent.ACTION_POINTER_UP:
            if (Global.DBG_TOUCH) {
                Log.d(TAG, "POINTER UP count=" + count);
            }

            // Set before the count check, so any second-finger lift holds the image until a new
            // first-finger down.
            multiTap = true;

            if (count == 2) {               // マルチタッチ
                lastSingleX = -1.0f;
                lastSingleY = -1.0f;
                currSingleX = -1.0f;
                currSingleY = -1.0f;
                lastMultiX = -1.0f;
                lastMultiY = -1.0f;
                currMultiX = -1.0f;
                currMultiY = -1.0f;

                // Whichever index holds pointer id 1, the pinch's pan and zoom factor are
                // committed to Global the same way. The clamped dx from the last draw goes into
                // last_dx.
                if (event.getPointerId(0) == 1) {
                    Global.last_dx += dx;
                    Global.last_dy += dy;
                    dx = 0;
                    dy = 0;

                    Global.scale *= scale_dt;

                    scale_dt = 1.0f;
                } else if (event.getPointerId(1) == 1) {
                    Global.last_dx += dx;
                    Global.last_dy += dy;
                    dx = 0;
                    dy = 0;

                    Global.scale *= scale_dt;

                    scale_dt = 1.0f;
                }
            }

            // Returns without invalidate; the next draw takes the multiTap branch.
            for (int i = 0; i < count; i++) {
                if (Global.DBG_TOUCH) {
                    Log.d(TAG, "MOVE error X=" + event.getX(i) + ", Y=" + event.getY(i) + ", id=" + event.getPointerId(i));
                }
            }
            return true;

        default:
            if (Global.DBG_TOUCH) {
                Log.d(TAG, "default error action=" + action + " count=" + count);
            }

            for (int i = 0; i < count; i++) {
                if (Global.DBG_TOUCH) {
                    Log.d(TAG, "default error X=" + event.getX(i) + ", Y=" + event.getY(i) + ", id=" + event.getPointerId(i));
                }
            }
            return true;
        }

        for (int i = 0; i < count; i++) {
            if (Global.DBG_TOUCH) {
                Log.d(TAG, " X=" + event.getX(i) + ", Y=" + event.getY(i) + ", id=" + event.getPointerId(i));
            }
            // Stored by pointer id; the events that reach here carry one or two pointers.
            id = event.getPointerId(i);
            points[id].x = event.getX(i);
            points[id].y = event.getY(i);
        }

        if (Global.DBG_TOUCH) {
            Log.d(TAG, "count=" + count + " Single x=" + lastSingleX + ", y=" + lastSingleY + ", x1=" + currSingleX + ", y1=" + currSingleY);
        }

        if (Global.DBG_TOUCH) {
            Log.d(TAG, "count=" + count + " Multi  x=" + lastMultiX + ", y=" + lastMultiY + ", x1=" + currMultiX + ", y1=" + currMultiY);
        }

        // Every move and accepted down event ends in a redraw, which is where the offsets are
        // computed.
        invalidate();

        return true;
    }
}

/*
 * Runs the image trimming screen: it reads a record id ("dbid") from the launching intent and
 * wires a panel of buttons that change shared offsets in Global or call methods on the
 * TrimingView, which then redraws. Arrow buttons either jump the offset to a computed edge value
 * or step it by one unit. Zoom and fine-step buttons also repeat their action every 20 ms while
 * held, using one shared bdraw flag that touch events set and clear. The finish flag lets the
 * preview screen open without this activity closing itself when the user leaves. On destroy the
 * dbid is handed back to DynamicWallPaperService.
 */
package jp.mb.android.dynamic.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import jp.mb.android.dynamic.Const;
import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

public class TrimingActivity extends Activity {
	
	/**
	 * Log tag used by every debug line here; logging only happens when Global.DBG is true.
	 */
	private static final String TAG = "DynaTrimingActivity";

	// ビュー 
	private TrimingView view = null;

	// dbidのインデックス
	private int dbid;

	// イベントハンドラ 
	Handler handler;
	
	// プレビュー画面からの遷移を区別する
	private boolean finish = true;
	
	/**
	 * Shared by all six press-and-hold buttons: ACTION_DOWN sets it and ACTION_UP or ACTION_CANCEL
	 * clears it. Each repeating Runnable checks it on every tick and stops re-posting itself once
	 * it is false. Because there is one flag for all of them, releasing any of these buttons stops
	 * whichever repeat loop is running.
	 */
	private boolean bdraw = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.triming);
		if(Global.DBG)Log.d(TAG, "onCreate() start");
		
		///////////////////////////////////////////////////////
		// DBID
		Intent i = getIntent();
		// -1 is the value kept when there is no intent or the intent carries no "dbid" extra. It
		// is still passed on to the preview, to onMatch and to setIndexbydbid in onDestroy.
		dbid = -1;
		if(i != null) {
			dbid = i.getIntExtra("dbid", -1);
			if(Global.DBG)Log.d(TAG, "dbid=" + dbid);
		}
		// The picture toggle always starts off each time this screen is created, whatever state an
		// earlier visit left in Global.
		Global.bPict = false;

		////////////////////////////////////////////////////
		// ハンドラ
		handler = new Handler();

		///////////////////////////////////////////////////////
		// ボタン(プレビュー)
		Button button00 = (Button) findViewById(R.id.button00);
		// Opens the preview screen. The visible display frame is read only so its top edge can be
		// logged as the status bar height; nothing else uses that value.
		button00.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(Global.DBG)Log.d(TAG, "button00.onClick(preview) start");
				
				Rect r = new Rect();
				Window w = getWindow();
				w.getDecorView().getWindowVisibleDisplayFrame(r);
				// Cleared before launching the preview so that onUserLeaveHint, which fires as
				// this activity goes to the background, does not finish this screen.
				// onActivityResult sets it back to true.
				finish = false;
				// ステータスバーの高さ
				int statusBarHeight = r.top;
				if(Global.DBG)Log.d(TAG, "statusBarHeight=" + statusBarHeight);
				
				// The preview is started by an action string and gets the same dbid. The request
				// code lets onActivityResult recognise the reply.
				final Intent intent = new Intent("jp.mb.android.dynamic.ui.PreviewActivity");
				intent.putExtra("dbid", dbid);
				TrimingActivity.this.startActivityForResult(intent, Const.REQUEST_TRIMING_PREVIEW);
			}
        });
          
		///////////////////////////////////////////////////////
		// ボタン(プレビュー)
		ImageButton button01 = (ImageButton) findViewById(R.id.button01);
		// A second preview trigger with the same behaviour as button00: it clears finish, forwards
		// dbid and uses the same request code.
		button01.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(Global.DBG)Log.d(TAG, "button01.onClick(preview) start");
				
				Rect r = new Rect();
				Window w = getWindow();
				w.getDecorView().getWindowVisibleDisplayFrame(r);
				finish = false;
				// ステータスバーの高さ
				int statusBarHeight = r.top;
				if(Global.DBG)Log.d(TAG, "statusBarHeight=" + statusBarHeight);
				
				final Intent intent = new Intent("jp.mb.android.dynamic.ui.PreviewActivity");
				intent.putExtra("dbid", dbid);
				TrimingActivity.this.startActivityForResult(intent, Const.REQUEST_TRIMING_PREVIEW);
			}
        });
        
		///////////////////////////////////////////////////////
		// ボタン(Pict 在る無し)
		ImageButton button02 = (ImageButton) findViewById(R.id.button02);
		button02.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(Global.DBG)Log.d(TAG, "button02.onClick(onPict) start");
				// Flips Global.bPict and swaps the button icon to match, so the icon always shows
				// the new state.
				if(Global.bPict){
					Global.bPict = false;
					ImageButton ib = (ImageButton) v;
					ib.setImageResource(R.drawable.pict_off_36x36);
				}
				else {
					Global.bPict = true;
					ImageButton ib = (ImageButton) v;
					ib.setImageResource(R.drawable.pict_on_36x36);
				}
				// Called after the flag is flipped, so the view sees the new Global.bPict. The
				// view field is read at click time, and by then the end of onCreate has assigned
				// it.
				view.onPict();
			}
        });
        
		///////////////////////////////////////////////////////
		// ボタン(Rotation)
		ImageButton button03 = (ImageButton) findViewById(R.id.button03);
		button03.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(Global.DBG)Log.d(TAG, "button03.onClick(onRotate) start");
				view.onRotate();
			}
        });

		///////////////////////////////////////////////////////
		// ボタン(Rotation270)
		ImageButton button03a = (ImageButton) findViewById(R.id.button03a);
		button03a.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(Global.DBG)Log.d(TAG, "button03a.onClick(onRotate270) start");
				view.onRotate270();
			}
        });
		
		///////////////////////////////////////////////////////
		// ボタン(Match)
		ImageButton button04 = (ImageButton) findViewById(R.id.button04);
		button04.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(Global.DBG)Log.d(TAG, "button04.onClick(onMatch) start");
				// Both offsets are cleared before onMatch, so the fitted image is drawn with no
				// leftover shift from earlier arrow presses.
				Global.last_dy = 0;
				Global.last_dx = 0;
				view.onMatch(dbid);
			}
        });
		
		///////////////////////////////////////////////////////
		// ボタン(Match Orignal)
		ImageButton button05 = (ImageButton) findViewById(R.id.button05);
		button05.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(Global.DBG)Log.d(TAG, "button05.onClick(onMaxMatchOrignal) start");
				// Same reset as the Match button, here before onMaxMatchOrignal, so that fit also
				// starts from zero offset.
				Global.last_dy = 0;
				Global.last_dx = 0;				
				view.onMaxMatchOrignal(dbid);
			}
        });
		
		///////////////////////////////////////////////////////
		// ボタン(←)
		ImageButton button06 = (ImageButton) findViewById(R.id.button06);
		button06.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(Global.DBG)Log.d(TAG, "button06.onClick(left) start");
				// Jumps the horizontal offset straight to xr - x rather than stepping it. For
				// example, xr = 10 and x = 40 give last_dx = -30. invalidate() then asks the view
				// to redraw with the new value.
				Global.last_dx = Global.xr - Global.x;
				view.invalidate();
			}
        });
        
		///////////////////////////////////////////////////////
		// ボタン(→)
		ImageButton button07 = (ImageButton) findViewById(R.id.button07);
		button07.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(Global.DBG)Log.d(TAG, "button07.onClick(right) start");
				// Same idea as the left jump, plus the width difference wr - w. For example, xr =
				// 10, x = 40, wr = 300 and w = 200 give 10 - 40 + 300 - 200 = 70.
				Global.last_dx = Global.xr - Global.x + Global.wr - Global.w;
				view.invalidate();
			}
        });

		///////////////////////////////////////////////////////
		// ボタン(↑)
		ImageButton button08 = (ImageButton) findViewById(R.id.button08);
		button08.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(Global.DBG)Log.d(TAG, "button08.onClick(up) start");
				// Vertical counterpart of the left jump. For example, yr = 5 and y = 25 give
				// last_dy = -20.
				Global.last_dy = Global.yr - Global.y;
				view.invalidate();
			}
        });
        
		///////////////////////////////////////////////////////
		// ボタン(↓)
		ImageButton button09 = (ImageButton) findViewById(R.id.button09);
		button09.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(Global.DBG)Log.d(TAG, "button09.onClick(down) start");
				// Vertical counterpart of the right jump. For example, yr = 5, y = 25, hr = 400
				// and h = 300 give 5 - 25 + 400 - 300 = 80.
				Global.last_dy = Global.yr - Global.y + Global.hr - Global.h;
				view.invalidate();
			}
        });
        
		///////////////////////////////////////////////////////
		// ボタン(水平中央)
		ImageButton button11 = (ImageButton) findViewById(R.id.button11);
		button11.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(Global.DBG)Log.d(TAG, "button11.onClick(center_h) start");
				// Clears only the horizontal shift; the vertical offset is left as it is.
				Global.last_dx = 0;
				view.invalidate();
			}
        });
        
		///////////////////////////////////////////////////////
		// ボタン(垂直中央)
		ImageButton button12 = (ImageButton) findViewById(R.id.button12);
		button12.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(Global.DBG)Log.d(TAG, "button12.onClick(center_v) start");
				// Clears only the vertical shift; the horizontal offset is left as it is.
				Global.last_dy = 0;
				view.invalidate();
			}
        });
        
		///////////////////////////////////////////////////////
		// ボタン(拡大)
		ImageButton button13 = (ImageButton) findViewById(R.id.button13);
        button13.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(Global.DBG)Log.d(TAG, "button13.onClick(expansion) start");
				// A single tap zooms in by one step. Holding the button uses the long-click loop
				// below.
				view.onExpansion();
			}
		});
		// Only tracks press state in bdraw. Returning false leaves the event unconsumed, so the
		// button's normal click and long-click detection still run.
		button13.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction() ){
	                case MotionEvent.ACTION_DOWN :
	                	if(Global.DBG)Log.d(TAG, "button13.expansion(down) start");
	            		bdraw = true;
	            		break;
	                case MotionEvent.ACTION_UP :
	                case MotionEvent.ACTION_CANCEL :
	                	if(Global.DBG)Log.d(TAG, "button13.expansion(up,cancel) start");
	            		bdraw = false;
	                    break;
	                case MotionEvent.ACTION_MOVE :
	                	if(Global.DBG)Log.d(TAG, "button13.expansion(move) start");
	            		break;
	            	default:
	            		break;
				}
				return false;
		    }
		});
		// After the long-press delay this starts a loop on the UI thread. The Runnable zooms in,
		// then re-posts itself 20 ms later, about fifty steps a second, until bdraw goes false.
		button13.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				if(Global.DBG)Log.d(TAG, "button13.onLongClick() start");
				// 押している間、繰り返し実行する
          		handler.post(new Runnable() {
          			public void run() {
              			if(Global.DBG)Log.d(TAG, "repeat_expansion.run() start");    						
    					// bdraw is checked before each step, so the loop ends on the first tick
    					// after the finger lifts or the gesture is cancelled.
    					if(bdraw){
    						// 拡大描画
    		    	        view.onExpansion();
    		            	// ウェイトを取る
    		            	handler.postDelayed(this, 20);  
    					}
    					else {
    						if(Global.DBG)Log.d(TAG, "bdraw is false");    					
    					}          				
  		    		  }
          		});
				// Returning false means the long click is not consumed. Android then also delivers
				// the normal click when the finger lifts, which adds one more zoom step at the end
				// of a hold.
				return false;
			}
		});
		// Long clicks must be enabled for the repeat listener above to fire.
		button13.setLongClickable(true);

		///////////////////////////////////////////////////////
		// ボタン(縮小)
		ImageButton button14 = (ImageButton) findViewById(R.id.button14);
        button14.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(Global.DBG)Log.d(TAG, "button14.onClick(reduction) start");
				// A single tap zooms out by one step.
				view.onReduction();
			}
		});
		// Same press tracking as the zoom-in button, writing to the same shared bdraw flag.
		button14.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction() ){
	                case MotionEvent.ACTION_DOWN :
	                	if(Global.DBG)Log.d(TAG, "button14.reduction(down) start");
	            		bdraw = true;
	            		break;
	                case MotionEvent.ACTION_UP :
	                case MotionEvent.ACTION_CANCEL :
	                	if(Global.DBG)Log.d(TAG, "button14.reduction(up,cancel) start");
	            		bdraw = false;
	                    break;
	                case MotionEvent.ACTION_MOVE :
	                	if(Global.DBG)Log.d(TAG, "button14.reduction(move) start");
	            		break;
	            	default:
	            		break;
				}
				return false;
		    }
		});
		// Zoom-out repeat loop. It calls onReduction every 20 ms while bdraw stays true.
		button14.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				if(Global.DBG)Log.d(TAG, "button14.onLongClick() start");
				// 押している間、繰り返し実行する
          		handler.post(new Runnable() {
          			public void run() {
              			if(Global.DBG)Log.d(TAG, "repeat_reduction.run() start");    						
    					if(bdraw){
    						// 縮小描画
    		    	        view.onReduction();
    		            	// ウェイトを取る
    		            	handler.postDelayed(this, 20);  
    					}
    					else {
    						if(Global.DBG)Log.d(TAG, "bdraw is false");    					
    					}          				
  		    		  }
          		});
				// Not consumed, so releasing after a hold also gives one more click and one more
				// reduction step.
				return false;
			}
		});
		// Long clicks must be enabled for the zoom-out repeat to fire.
		button14.setLongClickable(true);
			
		///////////////////////////////////////////////////////
		// ボタン(←)
		ImageButton button06a = (ImageButton) findViewById(R.id.button06a);
		button06a.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(Global.DBG)Log.d(TAG, "button06a.onClick(left) start");
				// Fine move: shifts the horizontal offset by one unit per tap, unlike button06,
				// which jumps to an edge value.
				Global.last_dx--;
				view.invalidate();
			}
        });
        // Press tracking for the fine left step. It sets and clears the same bdraw flag used by
        // the zoom buttons.
        button06a.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction() ){
	                case MotionEvent.ACTION_DOWN :
	                	if(Global.DBG)Log.d(TAG, "button06a.left(down) start");
	            		bdraw = true;
	            		break;
	                case MotionEvent.ACTION_UP :
	                case MotionEvent.ACTION_CANCEL :
	                	if(Global.DBG)Log.d(TAG, "button06a.left(up,cancel) start");
	            		bdraw = false;
	                    break;
	                case MotionEvent.ACTION_MOVE :
	                	if(Global.DBG)Log.d(TAG, "button06a.left(move) start");
	            		break;
	            	default:
	            		break;
				}
				return false;
		    }
		});
		// While held, decrements last_dx and redraws every 20 ms. For example, a one-second hold
		// moves it by about 50 units, plus one more from the click on release.
		button06a.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				if(Global.DBG)Log.d(TAG, "button06a.onLongClick() start");
				// 押している間、繰り返し実行する
          		handler.post(new Runnable() {
          			public void run() {
              			if(Global.DBG)Log.d(TAG, "repeat_left.run() start");    						
    					if(bdraw){
    						// 移動
    		    	        Global.last_dx--;
    		    	        view.invalidate();
    		            	// ウェイトを取る
    		            	handler.postDelayed(this, 20);  
    					}
    					else {
    						if(Global.DBG)Log.d(TAG, "bdraw is false");    					
    					}          				
  		    		  }
          		});
				return false;
			}
		});
		button06a.setLongClickable(true);
		
		///////////////////////////////////////////////////////
		// ボタン(→)
		ImageButton button07a = (ImageButton) findViewById(R.id.button07a);
		button07a.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(Global.DBG)Log.d(TAG, "button07a.onClick(right) start");
				// Fine move one unit in the positive horizontal direction per tap.
				Global.last_dx++;
				view.invalidate();
			}
        });
		// Press tracking for the fine right step, using the shared bdraw flag.
		button07a.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction() ){
	                case MotionEvent.ACTION_DOWN :
	                	if(Global.DBG)Log.d(TAG, "button07a.right(down) start");
	            		bdraw = true;
	            		break;
	                case MotionEvent.ACTION_UP :
	                case MotionEvent.ACTION_CANCEL :
	                	if(Global.DBG)Log.d(TAG, "button07a.right(up,cancel) start");
	            		bdraw = false;
	                    break;
	                case MotionEvent.ACTION_MOVE :
	                	if(Global.DBG)Log.d(TAG, "button07a.right(move) start");
	            		break;
	            	default:
	            		break;
				}
				return false;
		    }
		});
		// Repeats the one-unit increment of last_dx every 20 ms while held.
		button07a.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				if(Global.DBG)Log.d(TAG, "button07a.onLongClick() start");
				// 押している間、繰り返し実行する
          		handler.post(new Runnable() {
          			public void run() {
              			if(Global.DBG)Log.d(TAG, "repeat_right.run() start");    						
    					if(bdraw){
    						// 移動
    		    	        Global.last_dx++;
    		    	        view.invalidate();
    		            	// ウェイトを取る
    		            	handler.postDelayed(this, 20);  
    					}
    					else {
    						if(Global.DBG)Log.d(TAG, "bdraw is false");    					
    					}          				
  		    		  }
          		});
				return false;
			}
		});
		button07a.setLongClickable(true);

		///////////////////////////////////////////////////////
		// ボタン(↑)
		ImageButton button08a = (ImageButton) findViewById(R.id.button08a);
		button08a.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(Global.DBG)Log.d(TAG, "button08a.onClick(up) start");
				// Fine move: decrements the vertical offset by one unit per tap.
				Global.last_dy--;
				view.invalidate();
			}
        });
        // Press tracking for the fine up step, using the shared bdraw flag.
        button08a.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction() ){
	                case MotionEvent.ACTION_DOWN :
	                	if(Global.DBG)Log.d(TAG, "button08a.up(down) start");
	            		bdraw = true;
	            		break;
	                case MotionEvent.ACTION_UP :
	                case MotionEvent.ACTION_CANCEL :
	                	if(Global.DBG)Log.d(TAG, "button08a.up(up,cancel) start");
	            		bdraw = false;
	                    break;
	                case MotionEvent.ACTION_MOVE :
	                	if(Global.DBG)Log.d(TAG, "button08a.up(move) start");
	            		break;
	            	default:
	            		break;
				}
				return false;
		    }
		});
		// Repeats the one-unit decrement of last_dy every 20 ms while held.
		button08a.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				if(Global.DBG)Log.d(TAG, "button08a.onLongClick() start");
				// 押している間、繰り返し実行する
          		handler.post(new Runnable() {
          			public void run() {
              			if(Global.DBG)Log.d(TAG, "repeat_up.run() start");    						
    					if(bdraw){
    						// 移動
    		    	        Global.last_dy--;
    		    	        view.invalidate();
    		            	// ウェイトを取る
    		            	handler.postDelayed(this, 20);  
    					}
    					else {
    						if(Global.DBG)Log.d(TAG, "bdraw is false");    					
    					}          				
  		    		  }
          		});
				return false;
			}
		});
		button08a.setLongClickable(true);

		///////////////////////////////////////////////////////
		// ボタン(↓)
		ImageButton button09a = (ImageButton) findViewById(R.id.button09a);
		button09a.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(Global.DBG)Log.d(TAG, "button09a.onClick(down) start");
				// Fine move: increments the vertical offset by one unit per tap.
				Global.last_dy++;
				view.invalidate();
			}
        });
        // Press tracking for the fine down step, using the shared bdraw flag.
        button09a.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction() ){
	                case MotionEvent.ACTION_DOWN :
	                	if(Global.DBG)Log.d(TAG, "button09a.down(down) start");
	            		bdraw = true;
	            		break;
	                case MotionEvent.ACTION_UP :
	                case MotionEvent.ACTION_CANCEL :
	                	if(Global.DBG)Log.d(TAG, "button09a.down(up,cancel) start");
	            		bdraw = false;
	                    break;
	                case MotionEvent.ACTION_MOVE :
	                	if(Global.DBG)Log.d(TAG, "button09a.down(move) start");
	            		break;
	            	default:
	            		break;
				}
				return false;
		    }
		});
		// Repeats the one-unit increment of last_dy every 20 ms while held.
		button09a.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				if(Global.DBG)Log.d(TAG, "button09a.onLongClick() start");
				// 押している間、繰り返し実行する
          		handler.post(new Runnable() {
          			public void run() {
              			if(Global.DBG)Log.d(TAG, "repeat_down.run() start");    						
    					if(bdraw){
    						// 移動
    		    	        Global.last_dy++;
    		    	        view.invalidate();
    		            	// ウェイトを取る
    		            	handler.postDelayed(this, 20);  
    					}
    					else {
    						if(Global.DBG)Log.d(TAG, "bdraw is false");    					
    					}          				
  		    		  }
          		});
				return false;
			}
		});
		button09a.setLongClickable(true);

		///////////////////////////////////////////////////////
		// ビュー
		view = (TrimingView) findViewById(R.id.view1);
		
		// 移動量をリセットする
        Global.last_dy = 0;
        // Both offsets are zeroed here, so a new trimming session never starts with a shift left
        // in Global from earlier use.
        Global.last_dx = 0;
		
        // The multi-touch hint is shown only when the service's guide setting returns 1.
        int guide = DynamicWallPaperService.dim.getGuide();
        if(guide == 1)Toast.makeText(this, R.string.multi_touch, Toast.LENGTH_LONG).show();
	}

	// このActivityから起動したActivityが終了した際にコールされる
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(Global.DBG)Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ") start");
		// Set back to true whatever the request or result, so leaving the app from this screen
		// closes it again after any child activity returns.
		finish = true;
		switch(requestCode){
    		case Const.REQUEST_TRIMING_PREVIEW:
            	switch (resultCode) {
                	// A RESULT_OK reply from the preview closes this trimming screen as well. A
                	// cancel keeps it open for more editing.
                	case Activity.RESULT_OK:
                		// プレビューから呼び出された場合
                		finish();
                		break;
                	case Activity.RESULT_CANCELED:
                		break;
                	default:
                		break;
            	}
            	break;
		}
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		if(Global.DBG)Log.d(TAG, "onUserLeaveHint(" + finish + ") start");
		// Finishes the screen when the user leaves it, for example with the home key. This is
		// skipped only while the preview is being launched, because finish is false then.
		if(finish){
			finish();
		}
	}
	
	protected void onResume() {
		super.onResume();
		if(Global.DBG)Log.d(TAG, "onResume() start");
		// Layout parameter sizes are read here only for the debug log; nothing is changed.
		int height = view.getLayoutParams().height;
		int width  = view.getLayoutParams().width;
      	if(Global.DBG)Log.d(TAG, "onResume TrimingView(" + width + ", " + height + ")");        	

	}
    
	protected void onPause() {
		super.onPause();
		if(Global.DBG)Log.d(TAG, "onPause() start");
        
	}

	protected void onDestroy() {
		super.onDestroy();
		if(Global.DBG)Log.d(TAG, "onDestroy() start");
		// Hands the dbid to the wallpaper service when the screen is destroyed. This includes -1
		// when the launching intent had no "dbid".
		DynamicWallPaperService.setIndexbydbid(dbid);		
	}
}

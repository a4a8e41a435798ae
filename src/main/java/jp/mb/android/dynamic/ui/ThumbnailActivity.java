/*
 * Lets the user search images by keyword, shows one page of up to eight thumbnails with a checkbox
 * each, and passes the checked ones to DynamicService. A search runs
 * DrawImageAccess.getInternetResult on a worker thread, using the page start, keyword and settings
 * held in DynamicWallPaperService.dim. The result is stored in urllist, and a Handler message on
 * the main thread then starts one ImageDownloadTask per filled slot. The static taskcount and
 * progDlg are shared with taskdone(), which counts down finished downloads and closes the progress
 * dialog when the count reaches zero. Prev and Next move the stored start by Const.YAHOO_RESULTS,
 * within 1 to 1000, and search again. Past keywords are kept in dim as one comma-joined string and
 * shown in an autocomplete list that ends with an entry for clearing that history.
 */
package jp.mb.android.dynamic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.mb.android.dynamic.Const;
import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.service.DynamicService;
import jp.mb.android.dynamic.utility.AutoCompleteAdapter;
import jp.mb.android.dynamic.utility.DrawImageAccess;
import jp.mb.android.dynamic.utility.DrawImageYahoo;
import jp.mb.android.dynamic.utility.ImageDownloadTask;
import jp.mb.android.dynamic.utility.InstantAutoComplete;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

public class ThumbnailActivity extends Activity implements OnClickListener {
	
	private static final String TAG = "DynaThumbnailActivity";	
	/**
	 * Downloads still outstanding for the current page; it is static so the static taskdone() can
	 * decrement it and close the shared dialog.
	 */
	private static int taskcount = 0;
	/**
	 * Created in onCreate on the main thread, so messages sent from the search thread are
	 * dispatched back on the main thread, where the views can be touched.
	 */
	private Handler handler = null;
	/**
	 * Static so taskdone() can reach it; it is nulled when the activity leaves, so later
	 * taskdone() calls skip it through the null check.
	 */
	private static ProgressDialog progDlg = null;
	/**
	 * Current page of results, written by the search thread and read on the main thread; index i
	 * belongs to slot i+1 (imageView0N and checkBox0N).
	 */
	private ArrayList<DrawImageYahoo> urllist = null;
	ImageView imageView01;
	ImageView imageView02;
	ImageView imageView03;
	ImageView imageView04;
	ImageView imageView05;
	ImageView imageView06;
	ImageView imageView07;
	ImageView imageView08;
	CheckBox checkBox01;
	CheckBox checkBox02;
	CheckBox checkBox03;
	CheckBox checkBox04;
	CheckBox checkBox05;
	CheckBox checkBox06;
	CheckBox checkBox07;
	CheckBox checkBox08;

	Button button00;
	Button button01;
	Button button02;
	Button button03;
	ArrayList<String> urlList;
	Context mContext;
	
    private AutoCompleteAdapter<String> autocompleteadapter;
    private InstantAutoComplete autoCompleteTextView;
    /**
     * Text of the history-clearing entry, which is matched by string equality both to color it and
     * to react when it is picked.
     */
    private String clear_histor;
    /**
     * Keyword shown when the screen opened; onDestroy compares the final text against it to decide
     * whether the service must be told.
     */
    private String old_key;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		if ( Global.DBG ) Log.d(TAG, "onCreate() start");
        setContentView(R.layout.thumbnail);
		mContext = this.getApplicationContext();
        
        taskcount = 0;
        progDlg = new ProgressDialog(this);
        progDlg.setMessage(getString(R.string.dl_message));
        progDlg.setCanceledOnTouchOutside(false);
        // Back while the progress dialog is up closes the whole activity instead of only the
        // dialog; returning true consumes the key.
        progDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if ( keyCode == KeyEvent.KEYCODE_BACK ) {
					if ( Global.DBG ) Log.d(TAG, "KEYCODE_BACK");
					finish();
					return true;
				} else {
					return false;
				}
			}
        });

        clear_histor = (String) getText(R.string.clear_histor);
        autoCompleteTextView = (InstantAutoComplete) findViewById(R.id.autoCompleteTextView1);
        autocompleteadapter = new AutoCompleteAdapter<String>(new ArrayList<String>()) {
        	@Override
        	protected View createView(int index) {
        		return LayoutInflater.from(ThumbnailActivity.this).inflate(
        		android.R.layout.simple_dropdown_item_1line, null);
        	}
        	@Override
        	protected boolean isMatch(CharSequence text, String item) {
        		// Case-sensitive prefix match, so "ca" matches "cat" but not "Cat"; empty input
        		// matches every item because startsWith("") is true.
        		return item.startsWith(text.toString());
        	}
        	@Override
        	protected void refreshView(int index, View view) {
        		if ( Global.DBG ) Log.d(TAG, "refreshView("+index+") start");
        		((TextView) view).setText((CharSequence) getItem(index));
        		// Both branches set a color, so a view that is filled again for another item never
        		// keeps the blue of the clear entry.
        		if ( clear_histor.equals(getItem(index)) ) {
        			if ( Global.DBG ) Log.d(TAG, "Color.BLUE getItem("+index+")="+getItem(index));
        			((TextView) view).setTextColor(Color.BLUE);
        		} else {
        			((TextView) view).setTextColor(Color.BLACK);
        		}
        	}
        };
        autoCompleteTextView.setAdapter(autocompleteadapter);
		if ( Global.DBG ) Log.d(TAG, "getApplication().getPackageName()="+getApplication().getPackageName());
		// Keywords come back as one comma-separated string; an empty string means no history, so
		// no entries and no clear entry are added.
		String key_csv = DynamicWallPaperService.dim.getKeywords();
		if ( key_csv.length() > 0 ) {
			String[] keys = key_csv.split(",");
			for ( String key : keys ) {
				if ( Global.DBG ) Log.d(TAG, "key="+key);
				autocompleteadapter.addItem(key);
			}
			// The clear entry is appended after the keywords, so it sits last in the dropdown.
			autocompleteadapter.addItem(clear_histor);
			DynamicWallPaperService.dim.setKeywords(key_csv);
		} else {
			if ( Global.DBG ) Log.d(TAG, "key_csv is null");
		}
        old_key = DynamicWallPaperService.dim.getKeyword();
        autoCompleteTextView.setText(old_key);
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			if ( Global.DBG ) Log.d(TAG, "onItemClick("+position+") start");
                ListView listView = (ListView) parent;
                String str = (String) listView.getItemAtPosition(position);
    			if ( Global.DBG ) Log.d(TAG, "str="+str);
    	        // Picking the clear entry empties the adapter list and erases both the current
    	        // keyword and the stored CSV; picking any other entry does nothing extra here.
    	        if ( clear_histor.equals(str) ) {
    	        	if ( Global.DBG_DB ) Log.d(TAG, "getItem(i) is clear_histor");
    	        	autocompleteadapter.allItems.clear();
    	        	autoCompleteTextView.setText("");
    	        	
    	            DynamicWallPaperService.dim.setKeyword("");
    	            DynamicWallPaperService.dim.setKeywords("");
    	        }
            }
        });
        autoCompleteTextView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( Global.DBG ) Log.d(TAG, "autoCompleteTextView.onClick() start");
			}
        });

        button00 = (Button) findViewById(R.id.button00);
        button00.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( Global.DBG ) Log.d(TAG, "button00.onClick(search) start");
		        // Trimming makes a keyword made only of spaces count as empty, which triggers the
		        // prompt branch instead of a search.
		        String keyword = autoCompleteTextView.getText().toString();
		        keyword = keyword.trim();
		        if ( keyword.length() > 0 ) {
			        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		        	// The placeholders and taskcount are set before the network check, so the
		        	// slots show the downloading image even if the search is then refused.
		        	downloading();
	            	DynamicWallPaperService.dim.setKeyword(keyword);

	            	int i;
	            	// Drop the "clear history" entry so it can be re-added at the end
	            	for (i=0; autocompleteadapter.allItems.size()>i; i++) {
	            		String str = autocompleteadapter.allItems.get(i);
	            		if ( str.equals(clear_histor) ) {
	            			autocompleteadapter.allItems.remove(i);
	            			break;
	            		}
	            	}
	            	// With the clear entry removed first, the join below sees only real keywords,
	            	// and the clear entry goes back on the end afterwards.
	            	autocompleteadapter.addItem(keyword);
	            	// Joins the items in list order, for example cat and dog give "cat,dog", which
	            	// is the format onCreate splits again on the next launch.
	            	String keys = "";
	        		for (i=0; autocompleteadapter.allItems.size()>i; i++) {
	            		String str = autocompleteadapter.allItems.get(i);
	            		if ( i == 0 ) {
	            			keys = str;
	            		} else {
	            			keys = keys + "," + str;
	            		}
	            	}
	            	DynamicWallPaperService.dim.setKeywords(keys);
	            	// An empty history gets no clear entry, matching onCreate, which adds none
	            	// when the stored string is empty.
	            	if ( keys.length() > 0 ) {
		            	autocompleteadapter.addItem(clear_histor);
	            	}
	        		
			        if ( Global.DBG ) Log.d(TAG, "keyword="+keyword);

					// Every new search starts again from the first result page.
					DynamicWallPaperService.dim.setStart(1);

					if ( ! DynamicWallPaperService.dim.isNetworkAlive() ) {
						Toast.makeText(ThumbnailActivity.this, R.string.not_connect_network, Toast.LENGTH_SHORT).show();
						// Offline, the slots and paging buttons stay hidden and no search thread
						// starts, so the progress dialog is never shown.
						setVisibility(View.GONE);
					} else {
						setVisibility(View.VISIBLE);
						// The first page has nothing before it, so Prev is disabled and Next
						// enabled.
						button01.setEnabled(false);
						button02.setEnabled(true);
						search();
			        }
		        } else {
		        	// Posting the toast and focus request runs them after the current click has
		        	// been handled.
		        	new Handler().post(new Runnable() {
						@Override
						public void run() {
				        	Toast.makeText(ThumbnailActivity.this, R.string.button_keyword, Toast.LENGTH_SHORT).show();
				        	autoCompleteTextView.requestFocus();
						}
		        	});
		        }
			}
        });
        
        button01 = (Button) findViewById(R.id.button01);
        button01.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( Global.DBG ) Log.d(TAG, "button01.onClick(pre) start");
		        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		        onClickPre();
			}
        });

        button03 = (Button) findViewById(R.id.button03);
        button03.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( Global.DBG ) Log.d(TAG, "button03.onClick(saved) start");
		        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		        onClickSaved();
			}
        });

        button02 = (Button) findViewById(R.id.button02);
        button02.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( Global.DBG ) Log.d(TAG, "button02.onClick(next) start");
		        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		        onClickNext();
			}
        });

        // Restores the paging buttons from the stored start: at the first page (start 1 or less)
        // both stay disabled until a search, otherwise both are enabled.
        int start = DynamicWallPaperService.dim.getStart();
        if ( start <= 1  ) {
    		DynamicWallPaperService.dim.setStart(1);
        	button01.setEnabled(false);
        	button02.setEnabled(false);
        } else {
        	button01.setEnabled(true);
        	button02.setEnabled(true);
        }

        imageView01 = (ImageView) findViewById(R.id.image01);
        imageView02 = (ImageView) findViewById(R.id.image02);
        imageView03 = (ImageView) findViewById(R.id.image03);
        imageView04 = (ImageView) findViewById(R.id.image04);
        imageView05 = (ImageView) findViewById(R.id.image05);
        imageView06 = (ImageView) findViewById(R.id.image06);
        imageView07 = (ImageView) findViewById(R.id.image07);
        imageView08 = (ImageView) findViewById(R.id.image08);
        imageView01.setOnClickListener(this);
        imageView02.setOnClickListener(this);
        imageView03.setOnClickListener(this);
        imageView04.setOnClickListener(this);
        imageView05.setOnClickListener(this);
        imageView06.setOnClickListener(this);
        imageView07.setOnClickListener(this);
        imageView08.setOnClickListener(this);

        checkBox01 = (CheckBox) findViewById(R.id.checkbox01);
        checkBox02 = (CheckBox) findViewById(R.id.checkbox02);
        checkBox03 = (CheckBox) findViewById(R.id.checkbox03);
        checkBox04 = (CheckBox) findViewById(R.id.checkbox04);
        checkBox05 = (CheckBox) findViewById(R.id.checkbox05);
        checkBox06 = (CheckBox) findViewById(R.id.checkbox06);
        checkBox07 = (CheckBox) findViewById(R.id.checkbox07);
        checkBox08 = (CheckBox) findViewById(R.id.checkbox08);

        init();
		// Thumbnails, checkboxes and the paging and save buttons stay hidden until a search
		// succeeds in starting.
		setVisibility(View.GONE);

		handler = new Handler() {
			public void dispatchMessage(Message msg) {
				if ( Global.DBG ) Log.d(TAG, "Handler.Runn() start");
				// A null result means the request failed, an empty one that the page is past the
				// last result. The slots are cleared and the progress dialog is closed here, because
				// no download task will call taskdone().
				if ( urllist == null || urllist.size() == 0 ) {
					if ( Global.DBG ) Log.d(TAG, "urllist is null");
					init();
					taskcount = 0;
					if ( progDlg != null ) progDlg.dismiss();
				} else {
			        // taskcount is reset from the page size preset by downloading() to the real
			        // result count; with 5 results it becomes 5, and taskdone() closes the dialog
			        // after the fifth download.
			        taskcount = urllist.size();

			        if ( Global.DBG_DB ) Log.d(TAG, "taskcount="+taskcount);
			        
					// Slot n gets a download task only when the list has at least n entries; with
					// 3 results, slots 1 to 3 download and slots 4 to 8 are blanked and unchecked.
					if ( urllist.size() >= 1 ) {
			        	// Each task gets its view, the full image URL, the thumbnail URL, the
			        	// 1-based slot number and that slot's checkbox.
			        	new ImageDownloadTask(imageView01, urllist.get(0).url, 
			        			urllist.get(0).thumbnail_url, 1, checkBox01).execute();
					} else {
						imageView01.setImageBitmap(null);
						checkBox01.setChecked(false);
					}
					if ( urllist.size() >= 2 ) {
			        	new ImageDownloadTask(imageView02, urllist.get(1).url, 
			        			urllist.get(1).thumbnail_url, 2, checkBox02).execute();
					} else {
						imageView02.setImageBitmap(null);
						checkBox02.setChecked(false);
					}
					if ( urllist.size() >= 3 ) {
						new ImageDownloadTask(imageView03, urllist.get(2).url, 
								urllist.get(2).thumbnail_url, 3, checkBox03).execute();
					} else {
						imageView03.setImageBitmap(null);
						checkBox03.setChecked(false);
					}
					if ( urllist.size() >= 4 ) {
						new ImageDownloadTask(imageView04, urllist.get(3).url, 
								urllist.get(3).thumbnail_url, 4, checkBox04).execute();
					} else {
						imageView04.setImageBitmap(null);
						checkBox04.setChecked(false);
					}
					if ( urllist.size() >= 5 ) {
						new ImageDownloadTask(imageView05, urllist.get(4).url, 
								urllist.get(4).thumbnail_url, 5, checkBox05).execute();
					} else {
						imageView05.setImageBitmap(null);
						checkBox05.setChecked(false);
					}
					if ( urllist.size() >= 6 ) {
						new ImageDownloadTask(imageView06, urllist.get(5).url, 
								urllist.get(5).thumbnail_url, 6, checkBox06).execute();
					} else {
						imageView06.setImageBitmap(null);
						checkBox06.setChecked(false);
					}
					if ( urllist.size() >= 7 ) {
						new ImageDownloadTask(imageView07, urllist.get(6).url, 
								urllist.get(6).thumbnail_url, 7, checkBox07).execute();
					} else {
						imageView07.setImageBitmap(null);
						checkBox07.setChecked(false);
					}
					if ( urllist.size() >= 8 ) {
						new ImageDownloadTask(imageView08, urllist.get(7).url, 
								urllist.get(7).thumbnail_url, 8, checkBox08).execute();
					} else {
						imageView08.setImageBitmap(null);
						checkBox08.setChecked(false);
					}
				}
		    }  
		};
	}

	/**
	 * Shows the progress dialog and fetches one page on a worker thread; offline it instead clears
	 * the slots, resets the counter and closes the dialog.
	 */
	public void search() {
		if ( Global.DBG ) Log.d(TAG, "search() start");
		if ( ! DynamicWallPaperService.dim.isNetworkAlive() ) {
			Toast.makeText(ThumbnailActivity.this, R.string.not_connect_network, Toast.LENGTH_SHORT).show();
			init();
			taskcount = 0;
			if ( progDlg != null ) progDlg.dismiss();
		} else {
			if ( progDlg != null ) progDlg.show();
	        new Thread(new Runnable() {  
	            public void run() {  
					if ( Global.DBG ) Log.d(TAG, "Thread.Runn() start");
	                // The keyword is read from the field when the thread runs, not from the
	                // trimmed value saved in button00's handler.
	                String keyword = autoCompleteTextView.getText().toString();
	                int adult_ok = DynamicWallPaperService.dim.getAdult();
	                int id_type = DynamicWallPaperService.dim.getYahooIdTpye();
	        		int start = DynamicWallPaperService.dim.getStart();
					String yahooid = DynamicWallPaperService.dim.getYahooId();
					// The result replaces urllist whether it is null, empty or filled; the handler
					// message sent next decides which case applies.
					urllist = DrawImageAccess.getInternetResult(start, Const.YAHOO_RESULTS, keyword, adult_ok, yahooid, id_type);
					if ( urllist == null ) {
						if ( Global.DBG ) Log.d(TAG, "urllist is null");
					} else {
				        if ( Global.DBG_DB ) Log.d(TAG, "list.size()="+urllist.size());
					}
					handler.sendEmptyMessage(0);
	            }  
	        }).start();
		}
	}

	/**
	 * Synchronized on the class, so concurrent calls decrement the count one at a time; at zero or
	 * below the shared dialog is dismissed if it still exists.
	 */
	public static synchronized void taskdone() {
        taskcount--;
		if ( Global.DBG ) Log.d(TAG, "taskdone("+taskcount+") start");
        if ( taskcount <= 0 ) {
        	if ( progDlg != null ) progDlg.dismiss();
        }
	}
	
	/**
	 * Covers the eight slots and the Prev, Next and Save buttons; the search button and keyword
	 * field are not included and stay usable.
	 */
	public void setVisibility(int visibility) {
        imageView01.setVisibility(visibility);
        imageView02.setVisibility(visibility);
        imageView03.setVisibility(visibility);
        imageView04.setVisibility(visibility);
        imageView05.setVisibility(visibility);
        imageView06.setVisibility(visibility);
        imageView07.setVisibility(visibility);
        imageView08.setVisibility(visibility);

        checkBox01.setVisibility(visibility);
        checkBox02.setVisibility(visibility);
        checkBox03.setVisibility(visibility);
        checkBox04.setVisibility(visibility);
        checkBox05.setVisibility(visibility);
        checkBox06.setVisibility(visibility);
        checkBox07.setVisibility(visibility);
        checkBox08.setVisibility(visibility);

        button01.setVisibility(visibility);
        button02.setVisibility(visibility);
        button03.setVisibility(visibility);
	}
	
	/**
	 * Blanks every slot and unchecks every box without touching taskcount or urllist.
	 */
	public void init() {
        imageView01.setImageBitmap(null);
        imageView02.setImageBitmap(null);
        imageView03.setImageBitmap(null);
        imageView04.setImageBitmap(null);
        imageView05.setImageBitmap(null);
        imageView06.setImageBitmap(null);
        imageView07.setImageBitmap(null);
        imageView08.setImageBitmap(null);

        checkBox01.setChecked(false);
        checkBox02.setChecked(false);
        checkBox03.setChecked(false);
        checkBox04.setChecked(false);
        checkBox05.setChecked(false);
        checkBox06.setChecked(false);
        checkBox07.setChecked(false);
        checkBox08.setChecked(false);
	}

	public void downloading() {
        // Presets the count to a full page before the real result count is known; the handler
        // replaces it once the results arrive.
        taskcount = Const.YAHOO_RESULTS;
        imageView01.setImageResource(R.drawable.downloading);
        imageView02.setImageResource(R.drawable.downloading);
        imageView03.setImageResource(R.drawable.downloading);
        imageView04.setImageResource(R.drawable.downloading);
        imageView05.setImageResource(R.drawable.downloading);
        imageView06.setImageResource(R.drawable.downloading);
        imageView07.setImageResource(R.drawable.downloading);
        imageView08.setImageResource(R.drawable.downloading);
	}

    /**
     * Steps one page back; for example, from start 1 + YAHOO_RESULTS it goes to 1, which also
     * disables Prev. Any result at or below 1 is stored as 1.
     */
    public void onClickPre() {
		int start = DynamicWallPaperService.dim.getStart();
		start = start - Const.YAHOO_RESULTS;
		DynamicWallPaperService.dim.setStart(start);
		if ( start <= 1 ) {
			DynamicWallPaperService.dim.setStart(1);
			button01.setEnabled(false);
		}
		// Stepping back from the top moves start below 1000, so Next is enabled again there.
		if ( start <= 1000 ) {
	        button02.setEnabled(true);
		}
		init();
		downloading();
		search();
    }

    /**
     * Steps one page forward; a start that would pass 1000 is stored as 1000, Next is disabled and
     * no new page is fetched.
     */
    public void onClickNext() {
		int start = DynamicWallPaperService.dim.getStart();
		start = start + Const.YAHOO_RESULTS;
		DynamicWallPaperService.dim.setStart(start);
		if ( start > 1000 ) {
			DynamicWallPaperService.dim.setStart(1000);
			button02.setEnabled(false);
		} else {
			if ( start > 1 ) {
		        button01.setEnabled(true);
			}
			init();
			downloading();
			search();
		}
    }

	/**
	 * Asks for confirmation first; only the positive button sends the selection to the service,
	 * and cancel does nothing.
	 */
	public void onClickSaved() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.do_save_title);
		builder.setMessage(R.string.do_save); 
		builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				intentDynamicService();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * Drops every unchecked result, then hands the remaining ones to DynamicService together with
	 * the current keyword. Nothing is sent when none are checked or no search has run. A copy is
	 * shortened, so the page's urllist stays matched to its checkboxes for a later save.
	 */
	public void intentDynamicService() {
		if ( urllist == null ) {
	        if ( Global.DBG ) Log.d(TAG, "urllist is null");
		} else {
			ArrayList<DrawImageYahoo> urllist = new ArrayList<DrawImageYahoo>(this.urllist);
			// Removal runs from the last index to the first so earlier indices do not shift. For
			// example, with 8 results and boxes 2 and 5 unchecked, index 4 goes first and then
			// index 1. Removing index 1 first would have moved item 5 to index 3.
			if ( urllist.size() >= 8 && ! checkBox08.isChecked() ) {
				urllist.remove(7);
			}
			if ( urllist.size() >= 7 && ! checkBox07.isChecked() ) {
				urllist.remove(6);
			}
			if ( urllist.size() >= 6 && ! checkBox06.isChecked() ) {
				urllist.remove(5);
			}
			if ( urllist.size() >= 5 && ! checkBox05.isChecked() ) {
				urllist.remove(4);
			}
			if ( urllist.size() >= 4 && ! checkBox04.isChecked() ) {
				urllist.remove(3);
			}
			if ( urllist.size() >= 3 && ! checkBox03.isChecked() ) {
				urllist.remove(2);
			}
			if ( urllist.size() >= 2 && ! checkBox02.isChecked() ) {
				urllist.remove(1);
			}
			if ( urllist.size() >= 1 && ! checkBox01.isChecked() ) {
				urllist.remove(0);
			}
			
			if ( urllist != null && urllist.size() > 0 ) {
				if ( Global.DBG ) Log.d(TAG, "urllist.size()="+urllist.size());
		        String keyword = DynamicWallPaperService.dim.getKeyword();
	            Intent intent = new Intent(getApplicationContext(), DynamicService.class);
	            intent.setAction(Const.DYNAMIC_SERVICE_START);
	            intent.putExtra(Const.INTENT_PACKAGE_KEYWORD, keyword);
	            // putParcelableArrayListExtra requires DrawImageYahoo to be Parcelable; the class
	            // loader set next lets the receiver rebuild those objects from the extras.
	            intent.putParcelableArrayListExtra(Const.INTENT_PACKAGE_DATA, urllist);
	            intent.setExtrasClassLoader(this.getClassLoader());
			    startService(intent);
			}
		}
	}

	/**
	 * Shows the tapped thumbnail enlarged in a dialog; slots without a bitmap drawable produce no
	 * dialog.
	 */
	public void onClick(View v) {
		BitmapDrawable bd = null;
		if ( v.getId() == R.id.image01 ) {
			if ( Global.DBG ) Log.d(TAG, "onClick(image01) start");
			bd = (BitmapDrawable) imageView01.getDrawable();
		} else if ( v.getId() == R.id.image02 ) {
			if ( Global.DBG ) Log.d(TAG, "onClick(image02) start");
			bd = (BitmapDrawable) imageView02.getDrawable();
		} else if ( v.getId() == R.id.image03 ) {
			if ( Global.DBG ) Log.d(TAG, "onClick(image03) start");
			bd = (BitmapDrawable) imageView03.getDrawable();
		} else if ( v.getId() == R.id.image04 ) {
			if ( Global.DBG ) Log.d(TAG, "onClick(image04) start");
			bd = (BitmapDrawable) imageView04.getDrawable();
		} else if ( v.getId() == R.id.image05 ) {
			if ( Global.DBG ) Log.d(TAG, "onClick(image05) start");
			bd = (BitmapDrawable) imageView05.getDrawable();
		} else if ( v.getId() == R.id.image06 ) {
			if ( Global.DBG ) Log.d(TAG, "onClick(image06) start");
			bd = (BitmapDrawable) imageView06.getDrawable();
		} else if ( v.getId() == R.id.image07 ) {
			if ( Global.DBG ) Log.d(TAG, "onClick(image07) start");
			bd = (BitmapDrawable) imageView07.getDrawable();
		} else if ( v.getId() == R.id.image08 ) {
			if ( Global.DBG ) Log.d(TAG, "onClick(image08) start");
			bd = (BitmapDrawable) imageView08.getDrawable();
		}
		if ( bd == null || bd.getBitmap() == null ) {
			if ( Global.DBG ) Log.d(TAG, "bd.getBitmap()==null");
		} else {
			ImageView imageview = new ImageView(mContext);
			Matrix matrix = new Matrix();
			// Scales the thumbnail three times in each direction, for example 100x75 to 300x225,
			// with filtering enabled by the true flag.
			matrix.postScale(3, 3); 
			Bitmap bm=null;
			try {
			    bm = Bitmap.createBitmap(bd.getBitmap(), 0, 0,
			    		bd.getBitmap().getWidth(), bd.getBitmap().getHeight(), matrix, true);
			} catch( java.lang.OutOfMemoryError e ) {
				Log.e(TAG, "onClick() OutOfMemoryError");
				Log.e(TAG, "bd.getBitmap().getWidth()="+bd.getBitmap().getWidth()
						+", bd.getBitmap().getHeight()="+bd.getBitmap().getHeight());
			    e.printStackTrace();
			}
			imageview.setImageBitmap(bm);
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(mContext.getText(R.string.title_select));
			ad.setView(imageview);
			ad.setPositiveButton(mContext.getText(R.string.button_ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					// The OK button only records a cancelled result for the caller; the selection
					// itself is made through the checkboxes.
					setResult(RESULT_CANCELED);
					if ( Global.DBG ) Log.d(TAG, "onClick=RESULT_CANCELED");
				}
			});
			ad.create();
			ad.show();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event){
		if ( Global.DBG_DB ) Log.d(TAG, "onKeyDown() start");
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			if ( Global.DBG_DB ) Log.d(TAG, "KEYCODE_BACK");
			// Back stores the typed keyword and recomputes the start page from that keyword's
			// count before the default handling.
			String keyword = autoCompleteTextView.getText().toString();
            DynamicWallPaperService.dim.setKeyword(keyword);
            if ( keyword != null ) {
				if ( keyword.length() > 0 ) {
					int cnt = DynamicWallPaperService.dim.getCountbyKeyword(keyword);
					// Round down to a multiple of 5, 1-based
					cnt = (cnt / 5) * 5 + 1;
					if ( Global.DBG_DB ) Log.d(TAG, "keyword("+keyword+") set count="+cnt);
					DynamicWallPaperService.dim.setStart(cnt);
				} else {
					if ( Global.DBG_DB ) Log.d(TAG, "keyword is null");
					DynamicWallPaperService.dim.setStart(1);
				}
            }
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * When the user leaves by other means than Back, the dialog is released, the keyword is saved
	 * and the activity finishes instead of staying in the background.
	 */
	public void onUserLeaveHint () {
		super.onUserLeaveHint();
		if ( Global.DBG ) Log.d(TAG, "onUserLeaveHint() start");
        if ( progDlg != null ) {
        	progDlg.dismiss();
        	progDlg = null;
        }
		String keyword = autoCompleteTextView.getText().toString();
        DynamicWallPaperService.dim.setKeyword(keyword);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ( Global.DBG ) Log.d(TAG, "onResume() start");
	}

	@Override
	protected void onPause() {
		super.onPause();
		if ( Global.DBG ) Log.d(TAG, "onPause() start");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if ( Global.DBG ) Log.d(TAG, "onDestroy() start");
        if ( progDlg != null ) {
        	progDlg.dismiss();
        	progDlg = null;
        }
		String keyword = autoCompleteTextView.getText().toString();
        DynamicWallPaperService.dim.setKeyword(keyword);
        
        if ( Global.DBG ) Log.d(TAG, "old_key="+old_key+", keyword="+keyword);
        // A changed keyword gets its start page recomputed and sends DynamicService a SET_INTERVAL
        // request with the stored interval type and time, with the not-now extra set to 0.
        if ( ! old_key.equals(keyword) ) {
			int cnt = DynamicWallPaperService.dim.getCountbyKeyword(keyword);
			// Round down to a multiple of 5, 1-based
			cnt = (cnt / 5) * 5 + 1;
			if ( Global.DBG_DB ) Log.d(TAG, "keyword("+keyword+") set count="+cnt);
			DynamicWallPaperService.dim.setStart(cnt);
			Intent intent = new Intent( getApplicationContext(), DynamicService.class);
			intent.setAction(Const.DYNAMIC_SERVICE_SET_INTERVAL);
			int acq_interval = DynamicWallPaperService.dim.getIntervalType();
			intent.putExtra(Const.DYNAMIC_SERVICE_INTERVAL_TYPE, acq_interval);
			intent.putExtra(Const.DYNAMIC_SERVICE_INTERVAL_NOT_NOW, 0);
			Long time = DynamicWallPaperService.dim.getIntervalTime();
			intent.putExtra(Const.DYNAMIC_SERVICE_INTERVAL_TIME, time);
			startService(intent);
        }
	}
}

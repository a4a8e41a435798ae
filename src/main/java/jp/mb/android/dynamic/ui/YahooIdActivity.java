/*
 * Lets the user store a Yahoo ID and its type in the shared DynamicWallPaperService.dim object,
 * where type 1 and type 2 are the two kinds of ID and 0 means none. When the activity is started
 * by an ACTION_SEND share carrying EXTRA_TEXT, a dialog asks which type the shared text is, stores
 * it and closes. Otherwise it shows a form with two text fields, prefilled from the stored ID
 * according to its type. Saving the form stores whichever field is long enough, or clears the ID.
 */
package jp.mb.android.dynamic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import jp.mb.android.dynamic.Const;
import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

public class YahooIdActivity extends Activity {
	private static final String TAG = "DynaYahooIdActivity";

	private Button button01;
	private Button button02;
	private Button button03;
	private EditText editText01;
	private EditText editText02;
	/**
	 * Shared text from the ACTION_SEND intent; it is kept as a field because the dialog listeners
	 * read it after onCreate has returned, and it stays null when there is nothing to import.
	 */
	private String ext;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Global.DBG) Log.d(TAG, "onCreate() start");

		setContentView(R.layout.yahoo_id);

		Intent intent = getIntent();
		String action = intent.getAction();
		// share
		if (Intent.ACTION_SEND.equals(action)) {
			if (Global.DBG) Log.d(TAG, "onCreate(Intent.ACTION_SEND) start");
			Bundle extras = intent.getExtras();
			// With no extras or no EXTRA_TEXT there is nothing to store, so the screen closes.
			if (extras != null) {
		        ext = extras.getString(Intent.EXTRA_TEXT);
		        if (ext != null) {
					if (Global.DBG) Log.d(TAG, "ext=" + ext);
		        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        	builder.setMessage(R.string.import_id_message);
		        	builder.setTitle(R.string.import_id_title);
		        	// Dismissing the dialog with back closes the activity without storing
		        	// anything, so the empty form layout behind it is never left on screen.
		        	builder.setOnCancelListener(
		        		new DialogInterface.OnCancelListener() {
		        			public void onCancel(DialogInterface dia) {
		        				if (Global.DBG) Log.d(TAG, "onCancel() start");
								finish();
		        			}
		        		}
		        	);
		        	// The two store buttons differ only in the type recorded, 1 here and 2 for the
		        	// neutral button, and that type later decides which form field shows the ID.
		        	builder.setPositiveButton(R.string.yahoo_normal_id,
		        		new DialogInterface.OnClickListener() {
			        		public void onClick(
			        			DialogInterface dialog,
			        			int which) {
								if (Global.DBG) Log.d(TAG, "ext=" + ext);
			        			DynamicWallPaperService.dim.setYahooId(ext);
			        			DynamicWallPaperService.dim.setYahooIdTpye(1);
								Toast.makeText(YahooIdActivity.this, R.string.import_id_done, Toast.LENGTH_SHORT).show();
								finish();
			        		}
		        		}
		        	);
		        	builder.setNeutralButton(R.string.yahoo_premium_id,
		        		new DialogInterface.OnClickListener() {
			        		public void onClick(
			        			DialogInterface dialog,
			        			int which) {
								if (Global.DBG) Log.d(TAG, "ext=" + ext);
			        			DynamicWallPaperService.dim.setYahooId(ext);
			        			DynamicWallPaperService.dim.setYahooIdTpye(2);
								Toast.makeText(YahooIdActivity.this, R.string.import_id_done, Toast.LENGTH_SHORT).show();
								finish();
			        		}
		        		}
		        	);
		        	builder.setNegativeButton(R.string.button_cancel,
		        		new DialogInterface.OnClickListener() {
		        			public void onClick(
		        				DialogInterface dialog,
		        				int which) {
		        				finish();
		        			}
		        		}
		        	);
		        	builder.create();
		        	builder.show();
		        }
			}
			// On the share path ext is non-null only when the dialog was shown, and then the
			// dialog's buttons finish the activity instead.
			if (ext == null) {
				finish();
			}
		}
		else {
			button01 = (Button)findViewById(R.id.button01);
			button01.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (Global.DBG) Log.d(TAG, "button01.onClick(yes) start");
					String yahooid;
					// only entries longer than 50 characters are taken as an ID
					if (editText02.getText().toString().length() > 50) {
						yahooid = editText02.getText().toString();
						if (Global.DBG) Log.d(TAG, "yahooid=" + yahooid);
						DynamicWallPaperService.dim.setYahooId(yahooid);
						DynamicWallPaperService.dim.setYahooIdTpye(2);
					}
					else if (editText01.getText().toString().length() > 50) {
						yahooid = editText01.getText().toString();
						DynamicWallPaperService.dim.setYahooId(yahooid);
						DynamicWallPaperService.dim.setYahooIdTpye(1);
					}
					else {
						DynamicWallPaperService.dim.setYahooId(null);
						DynamicWallPaperService.dim.setYahooIdTpye(0);
					}
					finish();
				}
			});
			button02 = (Button)findViewById(R.id.button02);
			button02.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (Global.DBG) Log.d(TAG, "button02.onClick(cancel) start");
					finish();
				}
			});
			// Opens a web page through ACTION_VIEW; onActivityResult only logs, so nothing comes
			// back into the fields.
			button03 = (Button)findViewById(R.id.button03);
			button03.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (Global.DBG) Log.d(TAG, "button03.onClick(yes go yahoo) start");
					Uri uri = Uri.parse("http://help.yahoo.co.jp/help/jp/developer/developer-06.html");
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					startActivityForResult(i, Const.REQUEST_YAHOO_ID);
				}
			});
			String yahooid = DynamicWallPaperService.dim.getYahooId();
			int yidtype = DynamicWallPaperService.dim.getYahooIdTpye();
			if (Global.DBG) Log.d(TAG, "yidtype=" + yidtype + ", yahooid=" + yahooid);
			// The fields are looked up after the click listeners are set, which works because the
			// listeners read them only when clicked.
			editText01 = (EditText)findViewById(R.id.edit01);
			editText02 = (EditText)findViewById(R.id.edit02);
			// Type 1 fills the first field and type 2 the second; any other type leaves both
			// empty.
			if (yidtype == 1) {
				editText01.setText(yahooid);
				editText02.setText(null);
			}
			else if (yidtype == 2) {
				editText01.setText(null);
				editText02.setText(yahooid);
			}
			else {
				editText01.setText(null);
				editText02.setText(null);
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Global.DBG) Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ") start");
	}

	/**
	 * Leaving the app only logs here; the activity is not finished.
	 */
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (Global.DBG) Log.d(TAG, "onUserLeaveHint(not finish) start");
	}

	protected void onResume() {
		super.onResume();
		if (Global.DBG) Log.d(TAG, "onResume() start");
	}

	protected void onPause() {
		super.onPause();
		if (Global.DBG) Log.d(TAG, "onPause() start");
	}

 	protected void onDestroy() {
		super.onDestroy();
		if (Global.DBG) Log.d(TAG, "onDestroy() start");
	}
}

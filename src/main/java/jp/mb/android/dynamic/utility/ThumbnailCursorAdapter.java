/*
 * Binds database cursor rows to thumbnail views: column 0 of each row holds encoded image bytes
 * and column 1 holds an integer shown as text. CursorAdapter calls newView to inflate the layout
 * given to the constructor and bindView to fill it. Only R.layout.thumbnail_item is filled.
 */
package jp.mb.android.dynamic.utility;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;

public class ThumbnailCursorAdapter extends CursorAdapter {
	private static final String TAG = "DynaThumbnailCursorAdapter";
	private final LayoutInflater inflater;
	private int layout;
	private int id;

	public ThumbnailCursorAdapter(Context context, Cursor c, int layout) {
		// Passing true asks CursorAdapter to requery automatically when the cursor's content
		// changes.
		super(context, c, true);

		if (Global.DBG_DB) {
			Log.d(TAG, "ThumbnailCursorAdapter() start");
		}

		inflater = LayoutInflater.from(context);
		this.layout = layout;
	}

	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 * create view only first time.(create new view)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false, so the parent's layout parameters apply but the adapter view adds
		// the row itself.
		final View view = inflater.inflate(layout, parent, false);
		return view;
	}

	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 * bind datas has got from database to view.
	 */
	@Override
	public void bindView(View v, Context context, Cursor c) {
		// Any other layout passed to the constructor leaves the inflated view unbound.
		switch (this.layout) {
		case R.layout.thumbnail_item:
			// convert to byte to bitmap.
			final ImageView iview = (ImageView) v.findViewById(R.id.image);
			// Decodes on the UI thread on every bind; a blob that cannot be decoded gives null,
			// which leaves the ImageView empty.
			iview.setImageBitmap(BitmapFactory.decodeStream(new ByteArrayInputStream(c.getBlob(0))));
			final TextView text = (TextView) v.findViewById(R.id.text);
			// Column 1 is read as an int and shown as its decimal text, so 7 appears as 7.
			text.setText(c.getInt(1)+"");
			if (Global.DBG_DB) {
				Log.d(TAG, "id=" + text.getText());
			}
			break;
		}
	}

	public int getId() {
		if (Global.DBG_DB) {
			Log.d(TAG, "getId(" + this.id + ") start");
		}
		return this.id;
	}
}

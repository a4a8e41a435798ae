/*
 * Array adapter that shows each thumbnail record as an ImageView displaying its bitmap, inflated
 * from the list_item layout.
 */
package jp.mb.android.dynamic.utility;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;

public class BitmapAdapter extends ArrayAdapter<DrawImageThumbnailDB> {
	private static final String TAG = "DynaBitmapAdapter";

	private int resourceId;
	private List<DrawImageThumbnailDB> objects;

	public BitmapAdapter(Context context, int textViewResourceId, List<DrawImageThumbnailDB> objects) {
		super(context, textViewResourceId, objects);
		if (Global.DBG_DB) Log.d(TAG, "BitmapAdapter() start");
		// The resource id is only logged; the row layout always comes from R.layout.list_item.
		resourceId = textViewResourceId;
		this.objects = objects;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (Global.DBG_DB) Log.d(TAG, "getView(" + position + ") start");

		// A recycled view is reused as is, and only its bitmap is replaced below.
		if (convertView == null) {
			if (Global.DBG_DB) Log.d(TAG, "resourceId=" + resourceId);
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item, null);
		}
		// This cast requires the root of list_item to be an ImageView.
		ImageView iv = (ImageView)convertView;
		DrawImageThumbnailDB value = getItem(position);
		iv.setImageBitmap(value.image);
		return iv;
	}
}

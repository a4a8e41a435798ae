/*
 * Adapts a list of URL strings to grid cells inflated from R.layout.imagegridview. getCount is the
 * only method that reads urlList. getView either creates a cell or reuses one and keeps the cell's
 * ImageView in a ViewHolder tag, so reuse skips findViewById.
 */
package jp.mb.android.dynamic.utility;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import jp.mb.android.dynamic.Global;
import jp.mb.android.dynamic.R;

public class ImageGridViewAdapter extends BaseAdapter {
	private static final String TAG = "DynaImageGridViewAdapter";
	/**
	 * Assigned from the constructor argument without copying, so later changes to the caller's
	 * list change getCount.
	 */
	private List<String> urlList; // strings URL of media entries
	private LayoutInflater inflater;

	public ImageGridViewAdapter(Context context, List<String> data) {
		if (Global.DBG) {
			Log.d(TAG, "ImageGridViewAdapter() start");
		}

		this.urlList = data;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Caches the cell's ImageView; it is stored as the view tag, so any convertView passed back
	 * must carry a ViewHolder tag.
	 */
	static class ViewHolder {
		ImageView iv_image;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (Global.DBG) {
			Log.d(TAG, "getView(" + position + ") start");
		}

		View v = convertView;
		ViewHolder holder;

		// convertViewを使い回していない場合
		if (v == null) {
			// ViewHolderパターンを用いる パフォーマンス向上のため
			holder = new ViewHolder();
			// With a null root, layout parameters declared on the layout's root element are not
			// applied to the inflated cell.
			v = inflater.inflate(R.layout.imagegridview, null);
			holder.iv_image = (ImageView) v.findViewById(R.id.image);
			v.setTag(holder);
	
		} else {
			// A reused convertView was inflated by the branch above, so its tag is the ViewHolder
			// set there.
			holder = (ViewHolder) v.getTag();
		}
		
		return v;
	}
	

	/**
	 * get the item's ID
	 */
	@Override
	public long getItemId(int position) {
		if (Global.DBG) {
			Log.d(TAG, "getItemId(" + position + ") start");
		}

		return 0;
	}

	/**
	 * get the item by its position
	 */
	@Override
	public Object getItem(int position) {
		if (Global.DBG) {
			Log.d(TAG, "getItem(" + position + ") start");
		}

		return null;
	}

	/**
	 * get the count of items
	 */
	@Override
	public int getCount() {
		if (Global.DBG) {
			Log.d(TAG, "getCount(" + urlList.size() + ") start");
		}

		// The grid shows exactly as many cells as urlList holds; a null list would throw here and
		// in the debug log above.
		return urlList.size();
	}

}

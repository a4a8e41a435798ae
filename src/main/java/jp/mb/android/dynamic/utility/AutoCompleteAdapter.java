/*
 * Base list adapter for auto-complete fields that keeps a full item list and a filtered list that
 * is the one shown. The filter builds a new list from allItems, keeping the items the subclass's
 * isMatch accepts, then publishes it as the visible list and notifies observers. Subclasses supply
 * view creation, view refresh and matching. The filtered list is null until a first filter result
 * is published, so the count and item lookups rely on filtering having run once.
 */
package jp.mb.android.dynamic.utility;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import jp.mb.android.dynamic.Global;

public abstract class AutoCompleteAdapter<V> extends BaseAdapter implements Filterable {
	private static final String TAG = "DynaAutoCompleteAdapter";

	/**
	 * The caller's list is stored as is, so addItem appends to that same list object.
	 */
	public List<V> allItems;
	private List<V> filterdItems;
	/**
	 * When true, getView builds a new view every time instead of reusing the recycled one.
	 */
	private boolean alwaysCreateView;

	public AutoCompleteAdapter(List<V> items) {
		this(items, false);
		if (Global.DBG_DB) Log.d(TAG, "AutoCompleteAdapter() start");
	}

	public AutoCompleteAdapter(List<V> items, boolean alwaysCreateView) {
		if (Global.DBG_DB) Log.d(TAG, "AutoCompleteAdapter(1) start");
		this.allItems = items;
		this.alwaysCreateView = alwaysCreateView;
	}

	public int getCount() {
		if (Global.DBG_DB) Log.d(TAG, "getCount(" + filterdItems.size() + ") start");
		return filterdItems.size();
	}

	/**
	 * Adding is a linear equals() scan that silently ignores duplicates; a new item appears in the
	 * shown list only after the next filtering.
	 */
	public void addItem(V value) {
		if (Global.DBG_DB) Log.d(TAG, "addItem(" + value + ") start");
		for (V v : allItems) {
			if (v.equals(value)) {
				if (Global.DBG_DB) Log.d(TAG, "already include");
				return;
			}
		}
		allItems.add(value);
	}

	public Object getItem(int position) {
		return filterdItems.get(position);
	}

	/**
	 * The id is just the position within the current filtered list.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (Global.DBG_DB) Log.d(TAG, "getView(" + position + ") start");
		if (convertView == null || this.alwaysCreateView) {
			convertView = createView(position);
		}
		refreshView(position, convertView);
		return convertView;
	}

	public Filter getFilter() {
		Filter filter = new Filter() {
			protected FilterResults performFiltering(CharSequence charsequence) {
				if (Global.DBG_DB) Log.d(TAG, "performFiltering(" + charsequence + ") start");
				FilterResults ret = new FilterResults();
				List<V> list = new ArrayList<V>();
				// A null constraint keeps every item, copied into a new list so the shown list is
				// separate from allItems.
				if (charsequence == null) {
					if (Global.DBG_DB) Log.d(TAG, "charsequence == null");
					list.addAll(allItems);
				}
				else {
					if (Global.DBG_DB) Log.d(TAG, "charsequence != null");
					// only the items that the subclass matches to the input are kept
					for (V value : allItems) {
						if (isMatch(charsequence, value)) {
							list.add(value);
						}
					}
				}
				ret.values = list;
				ret.count = list.size();
				if (Global.DBG_DB) Log.d(TAG, "ret.count=" + ret.count);
				return ret;
			}

			// An empty result invalidates the data set, which hides the dropdown, while any match
			// notifies a change.
			protected void publishResults(CharSequence charsequence, FilterResults results) {
				if (Global.DBG_DB) Log.d(TAG, "publishResults(" + charsequence + ") start");
				filterdItems = (List<V>) results.values;
				if (results != null && results.count > 0) {
					if (Global.DBG_DB) Log.d(TAG, "notifyDataSetChanged()");
					notifyDataSetChanged();
				}
				else {
					if (Global.DBG_DB) Log.d(TAG, "notifyDataSetInvalidated()");
					notifyDataSetInvalidated();
				}
			}
		};
		return filter;
	}

	protected abstract View createView(int position);
	protected abstract void refreshView(int position, View view);
	protected abstract boolean isMatch(CharSequence charsequence, V value);
}

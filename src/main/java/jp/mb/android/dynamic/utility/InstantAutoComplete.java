/*
 * Opens the whole suggestion list on focus or tap through a one-shot flag. showAll sets the flag
 * and runs the adapter's filter with null text; onFilterComplete opens the drop-down only while
 * the flag is set, and then clears it. Because enoughToFilter always returns true, text of any
 * length, including empty, can start filtering.
 */
package jp.mb.android.dynamic.utility;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AutoCompleteTextView;

import jp.mb.android.dynamic.Global;

/**
 * Keyword field that shows its whole list without typing: when it gets focus or is tapped it runs
 * the adapter's filter without a text, whatever the field holds, and the drop-down opens once the
 * filter has published its items (AutoCompleteAdapter has no items to count before that). Typing
 * narrows the list as usual.
 */
public class InstantAutoComplete extends AutoCompleteTextView {
	private static final String TAG = "DynaInstantAutoComplete";
	/**
	 * Set only by showAll and cleared after every filter completion, so a filter started by typing
	 * alone does not force the drop-down open.
	 */
	private boolean showAll = false;

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (Global.DBG) Log.d(TAG, "onFocusChanged(" + focused + ") start");
		if (focused) {
			showAll();
		}
	}

	@Override
	public boolean performClick() {
		showAll();
		return super.performClick();
	}

	/**
	 * Shows the list once the filter has run, even when losing focus closed it before (the base
	 * class then keeps it closed until the text changes).
	 */
	@Override
	public void onFilterComplete(int count) {
		super.onFilterComplete(count);
		// Stays closed when the filter found nothing, or when the field or its window lost focus
		// before the filter finished.
		if (showAll && count > 0 && hasFocus() && hasWindowFocus()) {
			showDropDown();
		}
		showAll = false;
	}

	private void showAll() {
		if (getAdapter() != null) {
			showAll = true;
			performFiltering(null, 0);
		}
	}
}

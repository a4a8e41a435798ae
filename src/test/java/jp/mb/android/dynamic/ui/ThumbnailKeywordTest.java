/*
 * Robolectric test of the keyword field on the thumbnail screen. It stores two keywords through
 * DynamicWallPaperService.dim and opens ThumbnailActivity. It checks that gaining focus or a click
 * alone opens the full history list, and that typing then filters it.
 */
package jp.mb.android.dynamic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.mb.android.dynamic.Phone;
import jp.mb.android.dynamic.R;
import jp.mb.android.dynamic.utility.InstantAutoComplete;
import jp.mb.android.dynamic.view.DynamicWallPaperService;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailKeywordTest {

	@After
	public void tearDown() {
		Phone.stopWallpaper();
	}

	@Test
	public void focusAndTapShowTheWholeHistoryWithoutTyping() {
		Phone.showWallpaper();
		DynamicWallPaperService.dim.setKeywords("rose,sea");
		DynamicWallPaperService.dim.setKeyword("sea");
		ThumbnailActivity screen = Phone.open(ThumbnailActivity.class, new Intent("jp.mb.android.dynamic.ui.ThumbnailActivity"));
		InstantAutoComplete field = (InstantAutoComplete) screen.findViewById(R.id.autoCompleteTextView1);
		// Focus is cleared first so that requestFocus is a real focus gain even if the field
		// already held focus.
		field.clearFocus();
		field.requestFocus();
		assertTrue(Phone.idleUntil(field::isPopupShowing));
		// A count of 3 covers the two stored keywords plus the trailing Clear history row.
		assertEquals(3, field.getAdapter().getCount());
		assertEquals("sea", field.getAdapter().getItem(1));
		assertEquals("Clear history", field.getAdapter().getItem(2));

		// The list is dismissed first so that the popup seen next can only come from the click.
		field.dismissDropDown();
		field.performClick();
		assertTrue(Phone.idleUntil(field::isPopupShowing));
		assertEquals(3, field.getAdapter().getCount());

		// typing narrows the list to the keywords that start with the text
		field.setText("s");
		// AutoCompleteTextView filters asynchronously, so the count is polled. After typing "s"
		// only "sea" is left, and no Clear history row is counted.
		assertTrue(Phone.idleUntil(() -> field.getAdapter().getCount() == 1));
		assertEquals("sea", field.getAdapter().getItem(0));
	}
}

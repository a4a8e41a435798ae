/*
 * Checks the five simple pages. Each must show its expected first text and finish when the user
 * leaves it. The preview and favourite pages must also close on their buttons. firstText walks the
 * content view to find the text to compare.
 */
package jp.mb.android.dynamic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.mb.android.dynamic.R;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	/** The text of the first TextView in the layout. */
	private static String firstText(View view) {
		// Searches depth first, in child order, and returns the first TextView's text. A leaf that
		// is not a TextView, or a group with no TextView inside, gives null, so the caller's loop
		// moves on to the next child.
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		// The instanceof test in the loop condition ends the loop at once for views that are not
		// groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = firstText(((ViewGroup) view).getChildAt(i));
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	@Test
	public void pagesShowTheirLayoutsCloseOnTheirButtonsAndWhenLeft() {
		Class<?>[] pages = { ThumbnailPreviewActivity.class, DecoActivity.class, EffectActivity.class,
				FrameActivity.class, FavoriteActivity.class };
		String[] texts = { "Preview", "Favourite decorations are coming soon.", "Effects are coming soon.",
				"Frames are coming soon.", "Favourite decorations are coming soon." };
		for (int i = 0; i < pages.length; i++) {
			// setup runs the full create, start and resume cycle before the layout is read.
			ActivityController<? extends Activity> page = Robolectric.buildActivity(pages[i].asSubclass(Activity.class), new Intent()).setup();
			assertEquals(texts[i], firstText(page.get().findViewById(android.R.id.content)));
			// userLeaving alone must make each page finish.
			page.userLeaving();
			assertTrue(page.get().isFinishing());
		}
		Activity preview = Robolectric.setupActivity(ThumbnailPreviewActivity.class);
		preview.findViewById(R.id.button01).performClick();
		assertTrue(preview.isFinishing());
		Activity favourite = Robolectric.setupActivity(FavoriteActivity.class);
		favourite.findViewById(R.id.button02).performClick();
		assertTrue(favourite.isFinishing());
	}
}

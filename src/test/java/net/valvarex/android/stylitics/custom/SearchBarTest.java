/*
 * Checks SearchBar's two controls. The clear button shows only while the field has text, unless it
 * is set to always show, and clicking it empties the field. The arrow toggle does not check itself
 * on click.
 */
package net.valvarex.android.stylitics.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchBarTest {

	@Test
	public void clearButtonShowsOnlyWithTextUnlessAlwaysVisible() {
		SearchBar bar = new SearchBar(RuntimeEnvironment.getApplication());
		ImageButton clear = bar.getSearchClear();
		// A new bar has an empty field, so the clear button starts out gone.
		assertEquals(View.GONE, clear.getVisibility());

		// Setting the text alone is enough to reveal the button, with no layout or focus change.
		bar.getSearchField().setText("jeans");
		assertEquals(View.VISIBLE, clear.getVisibility());

		// Clicking clear empties the field, and the now empty field hides the button again.
		clear.performClick();
		assertEquals("", bar.getSearchField().getText().toString());
		assertEquals(View.GONE, clear.getVisibility());

		// The always-visible setting shows the button even while the field is empty.
		bar.setSearchClearAlwaysVisible(true);
		assertEquals(View.VISIBLE, clear.getVisibility());
	}

	@Test
	public void arrowToggleLeavesItsStateToTheScreen() {
		// The sort screens check it themselves when they open the sort bar.
		SearchBar bar = new SearchBar(RuntimeEnvironment.getApplication());

		// A click would flip an ordinary checkable button, but this toggle stays unchecked.
		bar.getArrowToggle().performClick();

		assertFalse(bar.getArrowToggle().isChecked());
	}
}

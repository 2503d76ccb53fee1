/*
 * Checks CheckableImageButton's click handling. With the default setting, a click flips the
 * checked state, tells the listener about each real change and adds state_checked to the drawable
 * state. With check-on-click turned off, a click reaches only the ordinary click listener and
 * leaves the button unchecked.
 */
package net.valvarex.android.stylitics.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CheckableImageButtonTest {

	@Test
	public void clickTogglesAndTheListenerHearsEachChange() {
		CheckableImageButton button = new CheckableImageButton(RuntimeEnvironment.getApplication());
		// Records each value the listener receives, in order, so the test can see both the changes
		// and the absence of extra calls.
		final List<Boolean> heard = new ArrayList<Boolean>();
		button.setOnCheckedChangeListener(new CheckableImageButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CheckableImageButton b, boolean isChecked) {
				heard.add(isChecked);
			}
		});

		button.performClick();
		assertTrue(button.isChecked());
		// getDrawableState is an int array of state attributes. The button counts as visibly
		// checked only if android.R.attr.state_checked is among them.
		boolean stateChecked = false;
		for (int state : button.getDrawableState()) {
			stateChecked |= state == android.R.attr.state_checked;
		}
		assertTrue(stateChecked);
		// The button is already checked here, and heard ends as [true, false], so setting the same
		// state again fires no callback.
		button.setChecked(true);
		button.performClick();

		assertFalse(button.isChecked());
		assertEquals(Arrays.asList(true, false), heard);
	}

	@Test
	public void withoutCheckOnClickAClickOnlyReachesTheClickListener() {
		CheckableImageButton button = new CheckableImageButton(RuntimeEnvironment.getApplication());
		// A one-element array, because the anonymous listener can only capture effectively final
		// locals yet needs to increment the count.
		final int[] clicks = { 0 };
		button.setCheckOnClick(false);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicks[0]++;
			}
		});

		button.performClick();

		assertFalse(button.isChecked());
		assertEquals(1, clicks[0]);
	}
}

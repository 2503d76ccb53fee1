package net.valvarex.android.stylitics.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import net.valvarex.android.stylitics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The checked foreground of a shelf photo, as the closet shelves pick and show items. */
@RunWith(RobolectricTestRunner.class)
public class ShelvePhotoTest {

	@Test
	public void aPhotoLaidOutSizesAForegroundGivenLaterAndRedrawsWhenChecked() {
		Context context = RuntimeEnvironment.getApplication();
		ShelvePhoto photo = new ShelvePhoto(context);
		photo.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
		photo.layout(0, 0, 120, 160);

		Drawable foreground = context.getResources().getDrawable(R.drawable.photo_frame_gray_selector);
		photo.setForegroundDrawable(foreground);
		assertEquals(new Rect(0, 0, 120, 160), foreground.getBounds());

		// no image of its own to change state, so only the check itself can ask for the redraw
		shadowOf(photo).clearWasInvalidated();
		photo.setChecked(true);
		assertTrue(shadowOf(photo).wasInvalidated());
	}
}

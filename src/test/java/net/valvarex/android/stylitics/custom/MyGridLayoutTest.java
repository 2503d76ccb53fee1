/*
 * Measures MyGridLayout at an exact 100 px width with unbounded height, then lays it out to check
 * that fixed-size children wrap into rows. Child positions are checked first with LEFT and then
 * with CENTER alignment. The shared layout() helper runs measure and then layout, using the
 * measured height.
 */
package net.valvarex.android.stylitics.custom;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyGridLayoutTest {

	@Test
	public void wrapsChildrenIntoRowsAlignedAsSet() {
		MyGridLayout grid = new MyGridLayout(RuntimeEnvironment.getApplication());
		grid.setItemAlignment(MyGridLayout.ItemAlignment.LEFT);
		for (int i = 0; i < 5; i++) {
			grid.addView(new View(RuntimeEnvironment.getApplication()), new ViewGroup.LayoutParams(40, 30));
		}

		layout(grid);

		// 100 px hold two 40 px children a row: rows of 2, 2 and 1
		assertEquals(90, grid.getMeasuredHeight());
		// The second child sits beside the first at x 40. The third no longer fits in 100 px, so
		// it starts the next row at x 0, one 30 px row down.
		assertEquals(40, grid.getChildAt(1).getLeft());
		assertEquals(0, grid.getChildAt(2).getLeft());
		assertEquals(30, grid.getChildAt(2).getTop());
		assertEquals(60, grid.getChildAt(4).getTop());

		grid.setItemAlignment(MyGridLayout.ItemAlignment.CENTER);
		layout(grid);

		// Centred, a full row of two spans 80 px, and half of the spare 20 px puts it at x 10. The
		// lone last child spans 40 px, and half of the spare 60 px puts it at x 30.
		assertEquals(10, grid.getChildAt(0).getLeft());
		assertEquals(30, grid.getChildAt(4).getLeft());
	}

	private static void layout(MyGridLayout grid) {
		// EXACTLY pins the width to 100, while UNSPECIFIED lets the grid grow tall enough for
		// every row. layout then takes that measured height.
		grid.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		grid.layout(0, 0, 100, grid.getMeasuredHeight());
	}
}

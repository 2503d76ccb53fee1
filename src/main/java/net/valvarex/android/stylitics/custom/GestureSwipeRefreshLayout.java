/*
 * A SwipeRefreshLayout that starts disabled and stays so until one of the static initDefaults
 * helpers styles and enables it. It sums horizontal and vertical travel during a drag and lets
 * mostly horizontal gestures reach its children. It also treats a first-child ListView with top
 * padding as still able to scroll up until its first row reaches that padding.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.util.Utils;

public class GestureSwipeRefreshLayout extends SwipeRefreshLayout {

	private float xDistance, yDistance, lastX, lastY;

	private View mFirstChildView;
	private View tmpListChild;

	public GestureSwipeRefreshLayout(Context context) {
		super(context);

		init();
	}

	public GestureSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	private void init() {
		setEnabled(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Reset on every touch-down so an earlier gesture does not bias the comparison.
				xDistance = yDistance = 0f;
				lastX = ev.getX();
				lastY = ev.getY();
				break;

			case MotionEvent.ACTION_MOVE:
				final float curX = ev.getX();
				final float curY = ev.getY();
				// Example: moves of (10, 2) then (5, 4) give xDistance 15 and yDistance 6, so the
				// gesture is not intercepted.
				xDistance += Math.abs(curX - lastX);
				yDistance += Math.abs(curY - lastY);
				lastX = curX;
				lastY = curY;
				// leave mostly horizontal gestures to the children
				if (xDistance > yDistance) {
					return false;
				}
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean canChildScrollUp() {
		mFirstChildView = getChildAt(0);
		if (mFirstChildView == null) {
			return super.canChildScrollUp();
		}

		// a list with top padding can scroll up while its first child is above the padding
		if ((mFirstChildView instanceof ListView)
				&& mFirstChildView.getPaddingTop() > 0) {

			int paddingTop = mFirstChildView.getPaddingTop();

			ListView lv = (ListView) mFirstChildView;
			int position = lv.getFirstVisiblePosition();

			tmpListChild = lv.getChildAt(0);

			// When the first visible item is not position 0, or the list has no rows, the default
			// check decides.
			if (tmpListChild == null || position != 0 ) {
				return super.canChildScrollUp();
			}

			// Example: with a top padding of 40 px, a first row whose top is 30 has moved under
			// the padding, so this returns true. At 40 or more the list is at its top and a
			// refresh may start.
			if (tmpListChild.getTop() < paddingTop) {
				return true;
			} else {
				return false;
			}
		} else {
			return super.canChildScrollUp();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Any exception from the superclass detach is dropped so it does not propagate.
		try {
			super.onDetachedFromWindow();
		} catch (Exception e) {

		}
	}

	public static void initDefaults(SwipeRefreshLayout layout) {
		Context context = layout.getContext();

		// Offsets are given in dp and truncated to whole pixels. The spinner runs from 5 to 55 dp,
		// and a pull of 100 dp triggers a refresh.
		int progressViewStartOffset = (int) Utils.convertDpToPixel(5, context);
		int progressViewEndOffset = (int) Utils.convertDpToPixel(55, context);
		int distanceToTriggerSync = (int) Utils.convertDpToPixel(100, context);
		layout.setColorSchemeResources(R.color.text_pink_light);
		layout.setProgressViewOffset(false, progressViewStartOffset,
				progressViewEndOffset);
		layout.setDistanceToTriggerSync(distanceToTriggerSync);
		layout.setEnabled(true);
	}

	public static void initDefaultsBigHeight(SwipeRefreshLayout layout) {
		// initDefaults must run first, because the offsets set below replace its 5 to 55 dp range.
		initDefaults(layout);

		Context context = layout.getContext();

		int progressViewStartOffset = (int) Utils.convertDpToPixel(50, context);
		int progressViewEndOffset = (int) Utils.convertDpToPixel(95, context);
		layout.setProgressViewOffset(false, progressViewStartOffset,
				progressViewEndOffset);
	}

	public static void initDefaultsNoHeight(SwipeRefreshLayout layout) {
		initDefaults(layout);

		Context context = layout.getContext();

		// A start of -25 dp begins the spinner above the layout's top edge.
		int progressViewStartOffset = (int) Utils.convertDpToPixel(-25,
				context);
		int progressViewEndOffset = (int) Utils.convertDpToPixel(25, context);
		layout.setProgressViewOffset(false, progressViewStartOffset,
				progressViewEndOffset);
	}
}

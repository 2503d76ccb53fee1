package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A horizontally scrolling strip of adapter views (drag, fling and item clicks). Only the views in
 * the window are children; the others go back to the adapter as convert views. The strip has
 * setLRSpace pixels before its first and after its last item. getCurrentX / moveToX read and set
 * the scroll offset, so a recycled row can restore it.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private final LinkedList<View> mRecycled = new LinkedList<View>();
	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;
	private int mCurrentX;
	// Known once the last item has been measured; until then scrolling right is not limited.
	private int mMaxX = Integer.MAX_VALUE;
	private int mLRSpace;
	// Adapter position of the first child and its left edge, in strip coordinates.
	private int mFirstPosition;
	private int mFirstLeft;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			reset();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// A sideways drag belongs to the strip, not to a list around it.
				if (Math.abs(distanceX) > Math.abs(distanceY) && getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				mCurrentX += (int) distanceX;
				fill();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mScroller.fling(mCurrentX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						int position = mFirstPosition + i;
						performItemClick(child, position, mAdapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * A new adapter starts at the beginning of the strip.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mDataObserver);
		}
		mScroller.forceFinished(true);
		mCurrentX = 0;
		reset();
		// Views made by the old adapter are not handed to the new one.
		mRecycled.clear();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * The strip has no selection.
	 */
	@Override
	public void setSelection(int position) {
	}

	public void setLRSpace(int space) {
		mLRSpace = space;
		reset();
	}

	public int getCurrentX() {
		return mCurrentX;
	}

	/**
	 * The offset is kept within the strip once its end is known.
	 */
	public void moveToX(int x) {
		mScroller.forceFinished(true);
		mCurrentX = x;
		fill();
	}

	private void reset() {
		while (getChildCount() > 0) {
			recycle(0);
		}
		mFirstPosition = 0;
		mFirstLeft = mLRSpace;
		mMaxX = Integer.MAX_VALUE;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Without a fixed height the strip is as tall as its first item.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null
				&& mAdapter.getCount() > 0) {
			View child = getChildCount() > 0 ? getChildAt(0) : mAdapter.getView(0, mRecycled.poll(), this);
			if (child.getParent() == null) {
				mRecycled.add(child);
			}
			LayoutParams lp = child.getLayoutParams();
			child.measure(childSpec(lp == null ? LayoutParams.WRAP_CONTENT : lp.width),
					childSpec(lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
			setMeasuredDimension(getMeasuredWidth(), resolveSize(
					child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
		}
	}

	private static int childSpec(int size) {
		return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fill();
	}

	/**
	 * Brings the children in line with mCurrentX: drops the views that left the window, adds the
	 * ones that entered it, and places them.
	 */
	private void fill() {
		if (mAdapter == null || getWidth() == 0) {
			return;
		}
		int count = mAdapter.getCount();
		int width = getWidth();
		mCurrentX = Math.max(0, Math.min(mCurrentX, mMaxX));

		int right = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			right += getChildAt(i).getMeasuredWidth();
		}
		// Add on the right, drop on the left, add on the left, drop on the right.
		while (mFirstPosition + getChildCount() < count && right < mCurrentX + width) {
			right += obtain(mFirstPosition + getChildCount(), -1).getMeasuredWidth();
		}
		while (getChildCount() > 0 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= mCurrentX) {
			mFirstLeft += getChildAt(0).getMeasuredWidth();
			mFirstPosition++;
			recycle(0);
		}
		while (mFirstPosition > 0 && mFirstLeft > mCurrentX) {
			mFirstPosition--;
			mFirstLeft -= obtain(mFirstPosition, 0).getMeasuredWidth();
		}
		while (getChildCount() > 0) {
			View last = getChildAt(getChildCount() - 1);
			if (right - last.getMeasuredWidth() < mCurrentX + width) {
				break;
			}
			right -= last.getMeasuredWidth();
			recycle(getChildCount() - 1);
		}

		if (mFirstPosition + getChildCount() == count) {
			mMaxX = Math.max(0, right + mLRSpace - width);
			if (mCurrentX > mMaxX) {
				fill();
				return;
			}
		}

		int x = mFirstLeft - mCurrentX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		invalidate();
	}

	private View obtain(int position, int index) {
		View child = mAdapter.getView(position, mRecycled.poll(), this);
		LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, index, lp, true);
		int height = MeasureSpec.makeMeasureSpec(getHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
		child.measure(childSpec(lp.width), getChildMeasureSpec(height, 0, lp.height));
		return child;
	}

	private void recycle(int index) {
		View child = getChildAt(index);
		removeViewInLayout(child);
		mRecycled.add(child);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The strip sees every touch, also those over its items.
		boolean handled = mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev) || handled;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			mCurrentX = mScroller.getCurrX();
			fill();
		}
	}
}

package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places its children left to right in their measured sizes and starts a new row when the next
 * child would not fit. Each row is aligned as set (centred by default). Gone children take no
 * room.
 */
public class MyGridLayout extends ViewGroup {

	public enum ItemAlignment {
		LEFT, CENTER
	}

	private ItemAlignment mItemAlignment = ItemAlignment.CENTER;

	public MyGridLayout(Context context) {
		super(context);
	}

	public MyGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItemAlignment(ItemAlignment itemAlignment) {
		mItemAlignment = itemAlignment;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingH = getPaddingLeft() + getPaddingRight();
		// Without a width limit everything stays in one row.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		int rowWidth = 0;
		int rowHeight = 0;
		int widest = 0;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			if (rowWidth > 0 && rowWidth + child.getMeasuredWidth() > maxWidth) {
				height += rowHeight;
				rowWidth = 0;
				rowHeight = 0;
			}
			rowWidth += child.getMeasuredWidth();
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
			widest = Math.max(widest, rowWidth);
		}
		height += rowHeight;
		setMeasuredDimension(resolveSize(widest + paddingH, widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int count = getChildCount();
		int rowStart = 0;
		int rowWidth = 0;
		int rowHeight = 0;
		int top = getPaddingTop();
		// The same wrapping as onMeasure; a row is placed once its end is known.
		for (int i = 0; i <= count; i++) {
			View child = i < count ? getChildAt(i) : null;
			if (child != null && child.getVisibility() == GONE) {
				continue;
			}
			if (child == null || (rowWidth > 0 && rowWidth + child.getMeasuredWidth() > maxWidth)) {
				layoutRow(rowStart, i, top, maxWidth - rowWidth);
				top += rowHeight;
				rowStart = i;
				rowWidth = 0;
				rowHeight = 0;
			}
			if (child != null) {
				rowWidth += child.getMeasuredWidth();
				rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
			}
		}
	}

	private void layoutRow(int from, int to, int top, int freeWidth) {
		int x = getPaddingLeft() + (mItemAlignment == ItemAlignment.CENTER ? Math.max(0, freeWidth / 2) : 0);
		for (int i = from; i < to; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
				x += child.getMeasuredWidth();
			}
		}
	}
}

/*
 * Draws a tiled bitmap strip centered across the view, running horizontally or vertically
 * according to the orientation attribute. The bitmap is the drawable given in XML.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import net.valvarex.android.stylitics.R;

public class DividerView extends View {
	/**
	 * Set from the XML drawable attribute, which the cast requires to be a bitmap; when it is
	 * null, nothing is drawn.
	 */
	private BitmapDrawable mDivider;
	private int mOrientation = 0;
	public static final int DIVIDER_HORIZONTAL = 0;
	public static final int DIVIDER_VERTICAL = 1;

	public DividerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DividerView);
		// attribute 0: orientation, attribute 1: divider drawable
		mOrientation = a.getInt(0, DIVIDER_HORIZONTAL);
		mDivider = (BitmapDrawable) a.getDrawable(1);
		a.recycle();
		init();
	}

	public DividerView(Context context) {
		this(context, null);
		init();
	}

	private void init() {
		if (mDivider != null) {
			// REPEAT tiles the bitmap along the stretched length instead of scaling it.
			mDivider.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDivider != null) {
			if (mOrientation == DIVIDER_VERTICAL) {
				// Centers a strip as wide as the bitmap; for example, a view width of 20 and an
				// intrinsic width of 4 give left 8 and right 12.
				int left = (getWidth() - mDivider.getIntrinsicWidth()) / 2;
				int right = left + mDivider.getIntrinsicWidth();
				mDivider.setBounds(left, 0, right, getHeight());
			} else {
				// Any orientation value other than DIVIDER_VERTICAL is drawn horizontally,
				// centered the same way on the height.
				int top = (getHeight() - mDivider.getIntrinsicHeight()) / 2;
				int bottom = top + mDivider.getIntrinsicHeight();
				mDivider.setBounds(0, top, getWidth(), bottom);
			}
			mDivider.draw(canvas);
		}
	}

}

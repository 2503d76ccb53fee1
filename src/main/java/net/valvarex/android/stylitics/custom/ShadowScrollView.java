/*
 * Paints the visible area of a scroll view with a solid color, then stretches an inner-shadow
 * nine-patch over that same area. init loads the color and, outside the layout editor, the
 * nine-patch. onDraw draws the fill, then lets the scroll view draw, then draws the shadow.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.ScrollView;

import net.valvarex.android.stylitics.R;

public class ShadowScrollView extends ScrollView {

	private Paint mPaint;
	private NinePatchDrawable mNpd;

	public ShadowScrollView(final Context context) {
		super(context);
		init();
	}

	public ShadowScrollView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ShadowScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		mPaint.setStyle(Paint.Style.FILL);
		// The rectangle is offset by the scroll position, so the fill follows the visible window
		// rather than staying at the top of the content.
		canvas.drawRect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight(), mPaint);
		super.onDraw(canvas);
		// mNpd is only loaded outside the layout editor, so this check keeps the editor preview
		// from drawing a null drawable.
		if (!isInEditMode()) {
			Rect npdBounds = new Rect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
			mNpd.setBounds(npdBounds);
			mNpd.draw(canvas);
		}
	}

	private void init() {
		// A ViewGroup skips onDraw unless this flag is cleared, so without it neither the fill nor
		// the shadow would appear.
		setWillNotDraw(false);
		if (!isInEditMode()) {
			mNpd = (NinePatchDrawable) getResources().getDrawable(R.drawable.inner_shadow3);
		}
		mPaint = new Paint();
		mPaint.setColor(getResources().getColor(R.color.sortbar_big_bg));
	}
}

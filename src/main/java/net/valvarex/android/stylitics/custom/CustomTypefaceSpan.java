package net.valvarex.android.stylitics.custom;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Span that applies a given typeface and, when set, a text colour and a text size in pixels.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

	private final Typeface mTypeface;
	private Integer mTextColor;
	private float mTextSize;

	public CustomTypefaceSpan(String family, Typeface typeface) {
		super(family);
		mTypeface = typeface;
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	/**
	 * In pixels; 0, the default, keeps the text's own size.
	 */
	public void setTextSize(float size) {
		mTextSize = size;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		apply(ds);
		if (mTextColor != null) {
			ds.setColor(mTextColor);
		}
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	private void apply(Paint paint) {
		if (mTypeface != null) {
			paint.setTypeface(mTypeface);
		}
		if (mTextSize > 0) {
			paint.setTextSize(mTextSize);
		}
	}
}

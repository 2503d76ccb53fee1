/*
 * Check box that takes a font asset and a case transform from the PlusTextView styleable
 * attributes. The attribute constructors read both, then set the text again so the layout text is
 * transformed; after that every String passed to setText is upper- or lower-cased in
 * StyliticsCommon.DEFAULT_LOCALE.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.TextView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.util.Typefaces;

/**
 * Check box with a font and a text case transform taken from attributes.
 */
public class PlusCheckBox extends CheckBox {

	public final static int TRANSFORM_NORMAL = 0;
	public final static int TRANSFORM_UPPERCASE = 1;
	public final static int TRANSFORM_LOWERCASE = 2;

	/**
	 * Stays TRANSFORM_NORMAL while the superclass constructor sets the layout text, and any value
	 * other than 1 or 2 leaves text unchanged.
	 */
	private int mTextTransform;

	/**
	 * Without attributes the default font is kept and the text is not transformed.
	 */
	public PlusCheckBox(Context context) {
		super(context);
	}

	public PlusCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);

		setCustomFont(context, attrs);
	}

	public PlusCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setCustomFont(context, attrs);
	}

	private void setCustomFont(Context ctx, AttributeSet attrs) {
		TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.PlusTextView);

		// Index 0 is the font asset; a font that fails to load leaves the default typeface.
		setCustomFont(ctx, typedArray.getString(0));

		mTextTransform = typedArray.getInt(1, TRANSFORM_NORMAL);

		typedArray.recycle();

		// Needed because the layout text was set before mTextTransform was read.
		setText(getTransformedString(getText()));
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// Only Strings are transformed; spanned text passes through with its case and spans kept.
		if (text instanceof String) {
			text = getTransformedString(text);
		}
		super.setText(text, type);
	}

	private CharSequence getTransformedString(CharSequence tmp) {
		if (!isInEditMode()) {
			if (mTextTransform == TRANSFORM_UPPERCASE) {
				tmp = tmp.toString().toUpperCase(StyliticsCommon.DEFAULT_LOCALE);
			} else if (mTextTransform == TRANSFORM_LOWERCASE) {
				tmp = tmp.toString().toLowerCase(StyliticsCommon.DEFAULT_LOCALE);
			}
		}

		return tmp;
	}

	public boolean setCustomFont(Context ctx, String asset) {
		Typeface tf;
		try {
			tf = Typefaces.get(ctx, asset);
		} catch (Exception e) {
			// A failed load returns false and keeps the current typeface.
			return false;
		}

		setTypeface(tf);

		return true;
	}
}

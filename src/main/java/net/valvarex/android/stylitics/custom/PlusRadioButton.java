/*
 * A RadioButton that, when built from XML, takes a custom font and a text case transform from the
 * PlusTextView styled attributes. Every later String passed to setText goes through the transform.
 * Other CharSequence types, such as styled text, pass unchanged.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.TextView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.util.Typefaces;

public class PlusRadioButton extends RadioButton {

	public static final String LOG_TAG = "PlusRadioButton";

	public final int TRANSFORM_NORMAL = 0;
	public final int TRANSFORM_UPPERCASE = 1;
	public final int TRANSFORM_LOWERCASE = 2;

	private int mTextTransform;

	public PlusRadioButton(Context context) {
		super(context);
	}

	public PlusRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		setCustomFont(context, attrs);
	}

	public PlusRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setCustomFont(context, attrs);
	}

	private void setCustomFont(Context ctx, AttributeSet attrs) {
		TypedArray typedArray = ctx.obtainStyledAttributes(attrs,
				R.styleable.PlusTextView);

		String customFont = typedArray
				.getString(0);

		setCustomFont(ctx, customFont);

		// Index 1 holds the transform; it defaults to 0, meaning no change.
		mTextTransform = typedArray
				.getInt(1, 0);

		typedArray.recycle();
		

		// Text set before mTextTransform was read passed through untransformed, so the current
		// text is transformed again here.
		setText(getTransformedString(getText()));
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {		
		// Only plain Strings are transformed, which keeps the spans of other CharSequence types
		// intact.
		if (text instanceof String) {
			text = getTransformedString(text);
			super.setText(text, type);
		}else{
			super.setText(text, type);
		}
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
			// A failed load is not logged here; the typeface stays unchanged and false is
			// returned.
			return false;
		}

		setTypeface(tf);

		return true;
	}
}

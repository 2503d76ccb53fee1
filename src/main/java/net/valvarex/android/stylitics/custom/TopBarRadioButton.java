/*
 * A top-bar radio button whose text color follows its checked state, in one of two modes. init
 * picks the active and normal colors for the mode. setChecked applies one of those colors, and
 * setMode switches the mode, rebuilds the colors and applies the color for the current state.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;

import net.valvarex.android.stylitics.util.Typefaces;
import net.valvarex.android.stylitics.util.Utils;

public class TopBarRadioButton extends PlusRadioButton {
	/**
	 * The field initializer runs before the constructor body, so init always sees MODE_NORMAL on
	 * construction.
	 */
	private int mActiveColor, mNormalColor, mMode = MODE_NORMAL;
	public static final int MODE_NORMAL = 1, MODE_PUBIC_ITEM_OUTFIT_HEADER = 2;

	public TopBarRadioButton(final Context context) {
		super(context);
		init();
	}

	public TopBarRadioButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TopBarRadioButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The header mode uses white and grey and keeps the current typeface. Any other value,
		// including unknown ones, becomes MODE_NORMAL with black and dim grey.
		if (mMode == MODE_PUBIC_ITEM_OUTFIT_HEADER) {
			mActiveColor = Color.parseColor("#ffffff");
			mNormalColor = Color.parseColor("#999999");
		} else {
			mMode = MODE_NORMAL;
			mActiveColor = Color.parseColor("#000000");
			mNormalColor = Color.parseColor("#696969");
			setTypeface(Typefaces.get(getContext(), "FTN45.otf"));
		}
		setTextColor(mNormalColor);
	}
	
	public void setMode(final int mode) {
		mMode = mode;
		// init always applies the normal color, so setChecked follows it to restore the active
		// color when the button is checked.
		init();
		setChecked(isChecked());
	}

	@Override
	public void setChecked(final boolean checked) {
		super.setChecked(checked);

		if (mMode == MODE_PUBIC_ITEM_OUTFIT_HEADER) {
			if (checked) {
				setTextColor(mActiveColor);
				setText(getText());
			} else {
				setTextColor(mNormalColor);
				setText(getText());
			}
		} else {
			if (checked) {
				setTextColor(mActiveColor);
				// Both states use the same face in normal mode, so only the color marks the
				// checked one.
				setTypeface(Typefaces.get(getContext(), "FTN45.otf"));
			} else {
				setTextColor(mNormalColor);
				setTypeface(Typefaces.get(getContext(), "FTN45.otf"));
			}
		}
	}
	
	/**
	 * Builds "text (count)" with one bold 17dp span over the whole string. For example, "Items"
	 * and 3 give "Items (3)". EXCLUSIVE_INCLUSIVE lets text appended at the end take on the span.
	 */
	public static SpannableStringBuilder getPublicHeaderSpan(final String text, final String textSingle, final int count, final Context ctx) {
        CustomTypefaceSpan tfSpanBold = new CustomTypefaceSpan("",
                Typefaces.get(ctx, "FTN75.otf"));
        tfSpanBold.setTextSize(Utils.convertDpToPixel(17, ctx));
        SpannableStringBuilder spBuilder = new SpannableStringBuilder(text
                + " (" + count + ")");
        spBuilder.setSpan(tfSpanBold, 0, spBuilder.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return spBuilder;
	}
}

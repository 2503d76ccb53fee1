/*
 * A PlusCheckBox whose text color follows its checked state. It uses text_normal when checked and
 * text_hint when not, unless other colors are set. Below API 17 it reports the width of the last
 * button drawable set as its left compound padding.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import net.valvarex.android.stylitics.R;

public class PlusCheckBoxColor extends PlusCheckBox {

	public static final String LOG_TAG = "PlusCheckBoxColor";

	private int mColorChecked;
	private int mColorUnchecked;

	private Drawable mButtonDrawable;
	
	public PlusCheckBoxColor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	public PlusCheckBoxColor(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public PlusCheckBoxColor(Context context) {
		super(context);

		init(context);
	}

	private void init(Context ctx) {
		mColorChecked = getResources().getColor(R.color.text_normal);
		mColorUnchecked = getResources().getColor(R.color.text_hint);

		// Before this point both color fields are 0, so the color for the current state is applied
		// here.
		setTextColor(isChecked());
	}

	/**
	 * Takes effect on the next setChecked call; the current color is not redrawn.
	 */
	public void setColorChecked(int color) {
		mColorChecked = color;
	}

	public void setColorUnchecked(int color) {
		mColorUnchecked = color;
	}

	/**
	 * This takes a boolean, so the int calls inside resolve to TextView.setTextColor(int) instead
	 * of recursing.
	 */
	private void setTextColor(boolean checked) {
		if (checked) {
			setTextColor(mColorChecked);
		} else {
			setTextColor(mColorUnchecked);
		}
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);

		setTextColor(checked);
	}


	@Override
	public void setButtonDrawable(Drawable d) {
		super.setButtonDrawable(d);
		
		mButtonDrawable = d;
	}

	@Override
	public int getCompoundPaddingLeft() {
		// before API 17 the padding is taken from the button drawable width
		if (Build.VERSION.SDK_INT >= 17) {
			return super.getCompoundPaddingLeft();
		} else {
			return mButtonDrawable != null ? mButtonDrawable
				.getIntrinsicWidth() : super.getCompoundPaddingLeft();
		}
		
	}

}

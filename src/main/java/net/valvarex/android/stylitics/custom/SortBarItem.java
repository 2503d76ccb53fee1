/*
 * A radio button for the sort bar that shows its checked state by text color and keeps a copy of
 * the text it had when checked. Checking turns the text pink and saves it. Unchecking turns it
 * white and puts the saved text back.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import net.valvarex.android.stylitics.R;

public class SortBarItem extends PlusRadioButton {
	private CharSequence mOrighinalText;
	private Context mCtx;

	public SortBarItem(final Context context) {
		super(context);
		mCtx = context;
	}

	public SortBarItem(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mCtx = context;
	}

	public SortBarItem(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		mCtx = context;
	}

	@Override
	public void setText(final CharSequence text, final TextView.BufferType type) {
		super.setText(text, type);
	}

	@Override
	public void setChecked(final boolean checked) {
		super.setChecked(checked);
		if (checked) {
			setTextColor(getResources().getColor(R.color.text_pink_light));
			// The text is saved at checking time. Unchecking then sets it back as a plain String,
			// so any styling spans are dropped.
			mOrighinalText = getText();
		} else {
			setTextColor(Color.WHITE);
			if (mOrighinalText != null) {
				setText(mOrighinalText.toString());
			}
		}

	}

}

/*
 * A checkbox that shows a tag's text, with a drawable above the text that is taken from a
 * TagDisplayModel. setChecked switches between a bold pink look with the entry's active drawable
 * and a regular purple look with its normal drawable. Constructors without an entry leave the
 * drawable unset until setTagData is called.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.util.AttributeSet;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.data.model.TagDisplayModel;
import net.valvarex.android.stylitics.util.Typefaces;

public class TagViewCheckbox extends PlusCheckBox {
	private TagDisplayModel mEntry;

	public TagViewCheckbox(final Context context, final TagDisplayModel entry) {
		// The entry is stored before init, so the setChecked call in init can already pick the
		// entry's drawable.
		super(context, null, R.attr.tagDisplayStyle);
		setTagData(entry);
		init();
	}

	public TagViewCheckbox(final Context context) {
		super(context, null, R.attr.tagDisplayStyle);
		init();
	}

	public TagViewCheckbox(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TagViewCheckbox(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Applies the look for the current state. The typeface line below runs afterwards, so the
		// regular face replaces the bold one even when the box starts checked.
		setChecked(isChecked());
		setTypeface(Typefaces.get(getContext(), "FTN45.otf"), 0);
	}
	
	public void setTagData(final TagDisplayModel entry) {
		mEntry = entry;
		setText(mEntry.getText());
	}
	
	public TagDisplayModel getTagData() {
		return mEntry;
	}

	@Override
	public void setChecked(final boolean checked) {
		super.setChecked(checked);
		if (checked) {
			setTextColor(getResources().getColor(R.color.text_pink_light));
			setTypeface(Typefaces.get(getContext(), "FTN75.otf"), 0);
            // setChecked can run before any entry exists, for example from init in the
            // constructors without one, so the drawable is skipped when mEntry is null.
            if (mEntry != null) {
                setCompoundDrawablesWithIntrinsicBounds(null, mEntry.getDrawableActive(), null, null);
            }
		} else {
			setTextColor(getResources().getColor(R.color.text_purple_dark));
			setTypeface(Typefaces.get(getContext(), "FTN45.otf"), 0);
            if (mEntry != null) {
                setCompoundDrawablesWithIntrinsicBounds(null, mEntry.getDrawableNormal(), null, null);
            }
		}
	}
}

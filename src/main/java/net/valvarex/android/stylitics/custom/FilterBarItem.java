/*
 * A checkable filter-bar entry that displays a FilterBarItemModel. The model supplies the text and
 * two left-hand drawables, and the checked state picks between them: when checked, the text is
 * light pink and the active drawable is shown; when unchecked, the text is white and the normal
 * drawable is shown. In the model constructor, init runs after setItemData, so its first
 * setChecked call already sees the model.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.data.model.FilterBarItemModel;
import net.valvarex.android.stylitics.util.Typefaces;

public class FilterBarItem extends PlushCheckedTextView {

	
	/**
	 * Stays null for the constructors that take no model, which is why setChecked checks it before
	 * reading drawables.
	 */
	private FilterBarItemModel mEntry;
	
	public FilterBarItem(Context context, FilterBarItemModel entry) {
		super(context);
		
		setItemData(entry);
		init();
	}
	
	public FilterBarItem(Context context) {
		super(context);
		
		init();
	}

	public FilterBarItem(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}

	public FilterBarItem(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}
	
	private void init(){
		// Re-applies the current state so the color, and the drawable when a model is set, match
		// it from the start.
		setChecked(isChecked());
		
		setTypeface(Typefaces.get(getContext(), "CrimsonText-Roman.ttf"), Typeface.NORMAL);
		
		setGravity(Gravity.CENTER_VERTICAL);
	}
	
	
	/**
	 * entry must not be null, because its text is read straight away.
	 */
	public void setItemData(FilterBarItemModel entry){
		mEntry = entry;
		
		setText(mEntry.getText());
	}
	
	public FilterBarItemModel getItemData(){
		return mEntry;
	}
	
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		
		if(checked){
			setTextColor(getResources().getColor(R.color.text_pink_light));
			if(mEntry != null){
				setCompoundDrawablesWithIntrinsicBounds(mEntry.getDrawableActive(), null, null, null);
			}
		}else{
			setTextColor(Color.WHITE);
			if(mEntry != null){
				setCompoundDrawablesWithIntrinsicBounds(mEntry.getDrawableNormal(), null, null, null);
			}
		}
	}

}

/*
 * A CheckedTextView that, when built from XML, takes a custom font and a text case transform from
 * the PlusTextView styled attributes, and that can toggle an underline. Every String later passed
 * to setText is upper- or lower-cased with StyliticsCommon.DEFAULT_LOCALE according to the
 * transform, while other CharSequence types pass unchanged. Built from code with only a Context,
 * it keeps the default font and applies no transform.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;
import android.widget.TextView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.util.Typefaces;

public class PlushCheckedTextView extends CheckedTextView {

	public final static int TRANSFORM_NORMAL = 0;
	public final static int TRANSFORM_UPPERCASE = 1;
	public final static int TRANSFORM_LOWERCASE = 2;
	
	private int mTextTransofrm;
	
	private boolean mUnderline = false;
	
	public PlushCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setCustomFont(context, attrs);
	}
	
	public PlushCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setCustomFont(context, attrs);
	}
	
	public PlushCheckedTextView(Context context) {
		super(context);
	}
	
	
	private void setCustomFont(Context ctx, AttributeSet attrs){
		TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.PlusTextView);
		
		String customFont = typedArray.getString(0);
		
		setCustomFont(ctx,  customFont);
		
		// Index 1 holds the transform, falling back to TRANSFORM_NORMAL when the attribute is
		// absent.
		mTextTransofrm = typedArray.getInt(1,
				TRANSFORM_NORMAL);
		
		typedArray.recycle();
		
		
		// Re-applies the transform to text set before the attribute was read, such as text from
		// XML.
		setText(getTransofrmedString(getText()));	
	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {		
		if (text instanceof String) {
			text = getTransofrmedString(text);
			super.setText(text, type);
		}else{
			super.setText(text, type);
		}
	}
	
	private CharSequence getTransofrmedString(CharSequence tmp){
		// Skipped in the layout editor. Example: with TRANSFORM_LOWERCASE, the String Filters
		// becomes filters.
		if(!isInEditMode()){
			if(mTextTransofrm == TRANSFORM_UPPERCASE){
				tmp = tmp.toString().toUpperCase(StyliticsCommon.DEFAULT_LOCALE);
			}else if(mTextTransofrm == TRANSFORM_LOWERCASE){
				tmp = tmp.toString().toLowerCase(StyliticsCommon.DEFAULT_LOCALE);
			}
		}
		
		return tmp;
	}
	
	/**
	 * Sets or clears only the underline bit, leaving the other paint flags as they were.
	 */
	public void setUnderline(boolean underline){
		mUnderline = underline;
		if(mUnderline){
			setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}else{
			setPaintFlags(getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		}
	}
	
	public boolean setCustomFont(Context ctx, String asset) {
		Typeface tf = null;
		try {
			tf = Typefaces.get(ctx, asset);
		} catch (Exception e) {
			return false;
		}

		setTypeface(tf);

		return true;
	}
}

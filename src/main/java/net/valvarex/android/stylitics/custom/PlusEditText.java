/*
 * An EditText that, when built from XML, takes a custom font and a hint case transform from styled
 * attributes. The hint read from XML is re-applied through setCustomHint so the transform affects
 * it. It can also clear its focus when Back reaches it before the keyboard, and it can skip saving
 * its instance state.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.util.Typefaces;

public class PlusEditText extends EditText {

	public static final String LOG_TAG = "PlusEditText";

	public final int TRANSFORM_NORMAL = 0;
	public final int TRANSFORM_UPPERCASE = 1;
	public final int TRANSFORM_LOWERCASE = 2;

	/**
	 * One of the TRANSFORM_ values; stays 0, meaning no change, when the view is built without
	 * attributes.
	 */
	private int mHintTransofrm;

	private boolean mClarFocusOnBack = false;

	private boolean mDissableSaveState = false;
	
	public PlusEditText(Context context) {
		super(context);
	}

	public PlusEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		setCustomFont(context, attrs);
	}

	public PlusEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setCustomFont(context, attrs);
	}

	private void setCustomFont(Context ctx, AttributeSet attrs) {
		TypedArray typedArray = ctx.obtainStyledAttributes(attrs,
				R.styleable.PlusTextView);
		// Index 0 of the PlusTextView styleable is the font asset name, and a failed load leaves
		// the default typeface.
		String customFont = typedArray.getString(0);
		setCustomFont(ctx, customFont);
		typedArray.recycle();
		
		typedArray = ctx.obtainStyledAttributes(attrs,
				R.styleable.PlusEditTextView);
		mHintTransofrm = typedArray.getInt(0, TRANSFORM_NORMAL);
		typedArray.recycle();

		setCustomHint(getHint());
	}

	public boolean setCustomFont(Context ctx, String asset) {
		Typeface tf = null;
		try {
			tf = Typefaces.get(ctx, asset);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not get typeface: " + e.getMessage());
			return false;
		}

		setTypeface(tf);

		return true;
	}
	
	public void setClearFocusOnBack(boolean clearFocus){
		mClarFocusOnBack = clearFocus;
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

		// The event still goes to the superclass, so Back is not consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK && mClarFocusOnBack) {
			this.clearFocus();
		}

		return super.onKeyPreIme(keyCode, event);
	}
	
	public void setDissableSaveState(boolean dissableSaveState){
		mDissableSaveState = dissableSaveState;
	}
	
	@Override
	public Parcelable onSaveInstanceState() {		
		if (mDissableSaveState) {
			// The superclass must still be called, because the framework throws if
			// onSaveInstanceState skips it. Returning null then means the text and selection are
			// not restored.
			super.onSaveInstanceState();
			return null;
		} else {
			return super.onSaveInstanceState();
		}

	}
	
	/**
	 * Only hints set through this method are transformed; setHint itself is not.
	 */
	public void setCustomHint(CharSequence hint) {
		setHint(getTransofrmedHint(hint));
	}
	
	private CharSequence getTransofrmedHint(CharSequence tmp) {
		// Skipped in the layout editor and for a null hint. Example: with TRANSFORM_UPPERCASE the
		// hint Email becomes EMAIL.
		if (!isInEditMode() && (tmp != null)) {
			if (mHintTransofrm == TRANSFORM_UPPERCASE) {
				tmp = tmp.toString().toUpperCase(StyliticsCommon.DEFAULT_LOCALE);
			} else if (mHintTransofrm == TRANSFORM_LOWERCASE) {
				tmp = tmp.toString().toLowerCase(StyliticsCommon.DEFAULT_LOCALE);
			}
		}

		return tmp;
	}
}

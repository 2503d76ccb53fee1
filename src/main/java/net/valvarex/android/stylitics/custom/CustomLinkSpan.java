package net.valvarex.android.stylitics.custom;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * This clickable span could have fully custom look with different text size and special typeface
 */
public class CustomLinkSpan extends ClickableSpan {
	
	private OnClickListener mListener;
	private long mId;
	/**
	 * Opaque blue in ARGB, used until setColor is called.
	 */
	private int mColor = 0xff0000ff;
	private boolean mUnderline = false;
	private Typeface mTypeface;
	private int mTextSize = 0;
	private Object mTag;
	
	/**
	 * Click event listener
	 */
	public interface OnClickListener {
		
		/**
		 * Called when link is clicked
		 * @param v view, where link is located
		 * @param id link id
		 * @param tag the tag to get further link data
		 */
		public void onClick(View v, long id, Object tag);
		
	}

	/**
	 * Create custom link span with given id and listener
	 * @param id span id
	 * @param listener click listener
	 */
	public CustomLinkSpan(long id, OnClickListener listener) {
		mId = id;
		mListener = listener;
	}
	
	/**
	 * Set object tag
	 * @param tag a key or object link data relative
	 */
	public void setTag(Object tag) {
		mTag = tag;
	}
	
	/**
	 * Get tag
	 * @return object tag
	 * @see #setTag(Object)
	 */
	public Object getTag() {
		return mTag;
	}
	
	/**
	 * Set custom text color
	 * @param color a color for link text
	 */
	public void setColor(int color) {
		mColor = color;
	}
	
	/**
	 * Enable underline
	 * @param underline {@code true} if text should be underlined
	 */
	public void setUnderline(boolean underline) {
		mUnderline = underline;
	}
	
	/**
	 * Set custom font
	 * @param typeface a custom font typeface
	 */
	public void setTypeface(Typeface typeface) {
		mTypeface = typeface;
	}
	
	/**
	 * Set text size
	 * @param size a size for link text
	 */
	public void setTextSize(int size) {
		mTextSize = size;
	}

	/**
	 * This replaces ClickableSpan's own link colour and underline rather than adding to them. The
	 * underline is always set, so it stays off unless setUnderline(true) is called. A null
	 * typeface, or a size of 0 or less, leaves the paint's current value in place. The size is in
	 * pixels.
	 */
	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(mColor);
		if (mTypeface != null) {
			ds.setTypeface(mTypeface);
		}
		ds.setUnderlineText(mUnderline);
		if (mTextSize > 0) {
			ds.setTextSize(mTextSize);
		}
	}

	@Override
	public void onClick(View widget) {
		// Without a listener, a click does nothing.
		if (mListener != null) {
			mListener.onClick(widget, mId, mTag);
		}
	}

}

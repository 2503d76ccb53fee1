/*
 * Describes one configurable button row for a list of mixed item types. Callers build it with text
 * and a click delegate, then may call initParameters, initMargins, initDrawables and setMinWidth;
 * the padding, margin and drawable-padding setters convert their dp arguments to pixels when
 * called. getView inflates or reuses a row and pushes every stored setting onto its text view, so
 * a recycled row takes on this item's look. Clicks go to the delegate together with this item.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.util.Typefaces;
import net.valvarex.android.stylitics.util.Utils;

public class ButtonUniversalItem implements IComplexListItem {

	private int mViewType;
	private String mText;
	private Context mCtx;
	/**
	 * Opaque black in ARGB form. It is used until initParameters replaces it.
	 */
	private int color = 0xFF000000;
	/**
	 * Default size that getView applies. initParameters can replace it, and getView applies it
	 * only while it is above 0.
	 */
	private int textSize = 15;
	/**
	 * Stored as given, with no dp conversion, unlike the padding and margin fields. A value of 0
	 * or less makes getView reset the min width to 0.
	 */
	private int minWidth;
	private String font;
	private int paddingLeft;
	private int paddingTop;
	private int paddingRight;
	private int paddingBottom;
	private int marginLeft;
	private int marginTop;
	private int marginRight;
	private int marginBottom;
	private Drawable background;
	private Drawable leftDrawable;
	private Drawable rightDrawable;
	private Drawable topDrawable;
	private Drawable bottomDrawable;
	private int drawablePadding;
	private ComplexListAdapter.ComplexListCallbacks mDelegate;

	public ButtonUniversalItem(int viewType, String text, Context ctx, ComplexListAdapter.ComplexListCallbacks delegate) {
		mViewType = viewType;
		mText = text;
		mCtx = ctx;
		mDelegate = delegate;
	}

	public void setText(String text) {
		mText = text;
	}

	/**
	 * color, textSize and font are kept raw. Each padding value is converted from dp to pixels
	 * here, so a later change in the context's density is not reflected.
	 */
	public void initParameters(int color, int textSize, String font, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
		this.color = color;
		this.textSize = textSize;
		this.font = font;
		this.paddingLeft = (int) Utils.convertDpToPixel(paddingLeft, mCtx);
		this.paddingTop = (int) Utils.convertDpToPixel(paddingTop, mCtx);
		this.paddingRight = (int) Utils.convertDpToPixel(paddingRight, mCtx);
		this.paddingBottom = (int) Utils.convertDpToPixel(paddingBottom, mCtx);
	}

	public void initMargins(int marginLeft, int marginTop, int marginRight, int marginBottom) {
		this.marginLeft = (int) Utils.convertDpToPixel(marginLeft, mCtx);
		this.marginTop = (int) Utils.convertDpToPixel(marginTop, mCtx);
		this.marginRight = (int) Utils.convertDpToPixel(marginRight, mCtx);
		this.marginBottom = (int) Utils.convertDpToPixel(marginBottom, mCtx);
	}

	public void setMinWidth(int width) {
		minWidth = width;
	}

	/**
	 * Any of these drawables may be null, which leaves that slot empty on the view. Only
	 * drawablePadding goes through dp conversion.
	 */
	public void initDrawables(Drawable background, Drawable left, Drawable right, Drawable top, Drawable bottom, int drawablePadding) {
		this.background = background;
		this.leftDrawable = left;
		this.rightDrawable = right;
		this.topDrawable = top;
		this.bottomDrawable = bottom;
		this.drawablePadding = (int) Utils.convertDpToPixel(drawablePadding, mCtx);
	}

	@Override
	public long getId() {
		// Every instance reports id 0, so ids cannot tell two buttons apart.
		return 0;
	}

	@Override
	public int getViewType() {
		return mViewType;
	}

	@Override
	public View getView(int position, View convertView, LayoutInflater inflater, ViewGroup parent) {
		LinearLayout ll;
		// A reused convertView is assumed to be a LinearLayout built from the same layout, which a
		// list adapter ensures by matching getViewType.
		if (convertView == null) {
			ll = (LinearLayout) inflater.inflate(R.layout.list_item_button_universal, parent, false);
		} else {
			ll = (LinearLayout) convertView;
		}
		PlusTextView textView = (PlusTextView) ll.findViewById(R.id.text1);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
		// Changes the layout params object already held by the text view instead of assigning a
		// new one.
		lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		textView.setTextColor(color);
		// A size of 0 or below skips the call, so the view keeps whatever size it already had,
		// including one left by a recycled row.
		if (textSize > 0) {
			textView.setTextSize(textSize);
		}
		// An empty or null font falls back to Typeface.DEFAULT, so a recycled row never keeps
		// another item's custom font.
		if (!TextUtils.isEmpty(font)) {
			textView.setTypeface(Typefaces.get(textView.getContext(), font));
		} else {
			textView.setTypeface(Typeface.DEFAULT);
		}
		textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		// Reset explicitly to 0 so that a min width from an earlier bind does not linger on a
		// reused view.
		if (minWidth > 0) {
			textView.setMinWidth(minWidth);
		} else {
			textView.setMinWidth(0);
		}
		textView.setBackgroundDrawable(background);
		// The argument order is left, top, right, bottom, which differs from the field order of
		// the init method.
		textView.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
		textView.setCompoundDrawablePadding(drawablePadding);
		textView.setText(mText);
		// A new listener is set on every bind, so the row's clicks always report the item that
		// bound it last.
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelegate != null) {
					mDelegate.onComplexListItemClick(v, ButtonUniversalItem.this);
				}
			}
		});
		return ll;
	}

	/**
	 * Checked state is not supported: this does nothing, and getChecked always returns false.
	 */
	@Override
	public void setChecked(boolean checked) {
	}

	@Override
	public boolean getChecked() {
		return false;
	}

}

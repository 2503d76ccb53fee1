/*
 * List item that renders one styled text heading, such as a category header. Until initParameters
 * replaces them, the styles are black text, size 15, the layout's typeface and no padding. getView
 * applies color, size, font, padding and text on every bind. It also enables link tapping, so
 * clickable spans in the text react to touches.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.util.Typefaces;
import net.valvarex.android.stylitics.util.Utils;

/**
 * Item for Complex lists - used to display categories headers.
 */

public class HeadingUniversalItem implements IComplexListItem {
    private int mViewType;
    private CharSequence mText1;
    /**
     * Stored in pixels; zero until initParameters converts the dp values.
     */
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private int color = Color.BLACK;
    /**
     * Passed to the one-argument setTextSize, which reads scaled pixels; zero or below keeps the
     * layout's size.
     */
    private int textSize = 15;
    /**
     * Null or empty keeps the layout's typeface; otherwise the font is loaded by name through
     * Typefaces.
     */
    private String font;
    /**
     * Needed only by initParameters, to convert the dp paddings.
     */
    private Context mCtx;

    public HeadingUniversalItem(int viewType, CharSequence title, Context ctx) {
        this.mViewType = viewType;
        this.mText1 = title;
        this.mCtx = ctx;
    }

    /**
     * Init parameters when needed. Paddings are given in dp.
     */
    public void initParameters(int color, int textSize, String font, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        // Call after construction and before the row is bound. Paddings are converted to pixels
        // once here, while color, size and font are stored as given.
        this.color = color;
        this.textSize = textSize;
        this.font = font;
        this.paddingLeft = (int) Utils.convertDpToPixel(paddingLeft, this.mCtx);
        this.paddingTop = (int) Utils.convertDpToPixel(paddingTop, this.mCtx);
        this.paddingRight = (int) Utils.convertDpToPixel(paddingRight, this.mCtx);
        this.paddingBottom = (int) Utils.convertDpToPixel(paddingBottom, this.mCtx);
    }

    @Override
    public long getId() {
        return 0;
    }

    @Override
    public int getViewType() {
        return mViewType;
    }

    @Override
    public View getView(int position, View convertView, LayoutInflater inflater, ViewGroup parent) {
        PlusTextView v;
        // The whole row is the PlusTextView, so a recycled view is cast directly and must come
        // from the same layout.
        if (convertView == null) {
            v = (PlusTextView)inflater
                    .inflate(R.layout.list_item_stat_heading2, parent, false);
        } else {
            v = (PlusTextView) convertView;
        }

        v.setTextColor(this.color);
        if (this.textSize > 0) {
            v.setTextSize(this.textSize);
        }
        if (!TextUtils.isEmpty(this.font)) {
            v.setTypeface(Typefaces.get(v.getContext(), this.font));
        }
        // Padding is always set again, replacing whatever a recycled heading had.
        v.setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);

        v.setText(mText1);

        // LinkMovementMethod is installed only if absent, so clickable spans in the text respond
        // to taps.
        MovementMethod m = v.getMovementMethod();
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            v.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return v;
    }

    @Override
    public void setChecked(boolean checked) {
        // do nothing.
    }

    @Override
    public boolean getChecked() {
        return false;
    }
}

/*
 * A two-column list row: left and right text, each with an optional icon on its left side, and a
 * divider under every row except the last. getView inflates the row layout only once per view,
 * caches its child views in a ViewHolder stored as the view's tag, and then rebinds text, icons,
 * divider and click handler on every call, so a recycled view shows this item's data. Clicks go to
 * the optional delegate along with this item.
 */
package net.valvarex.android.stylitics.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.util.Utils;

public class TableRowItem implements IComplexListItem {

    /**
     * Receives row clicks; it is null for rows built with the five-argument constructor, and
     * clicks on those rows then reach no one.
     */
    private ComplexListAdapter.ComplexListCallbacks mDelegate;
    private int mViewType;
    private Object mTag;

    private String mTextLeft, mTextRight;
    private Drawable mDrawableLeft, mDrawableRight;

    /**
     * Set through setIsLast; when true, getView hides the divider under this row.
     */
    private boolean mIsLast = false;

    public TableRowItem(int viewType, String textLeft, String textRight,
                        Drawable drawableLeft, Drawable drawableRight) {
        // Passes no tag and no delegate, so the row's click listener finds nothing to call.
        this(viewType, textLeft, textRight, drawableLeft, drawableRight, null, null);
    }

    public TableRowItem(int viewType, String textLeft, String textRight,
                   Drawable drawableLeft, Drawable drawableRight,
                   Object tag, ComplexListAdapter.ComplexListCallbacks delegate) {
        mViewType = viewType;
        mTextLeft = textLeft;
        mTextRight = textRight;
        mDrawableLeft = drawableLeft;
        mDrawableRight = drawableRight;
        mTag = tag;
        mDelegate = delegate;
    }

    public void setIsLast(boolean isLast) {
        mIsLast = isLast;
    }

    @Override
    public long getId() {
        return 0;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object mTag) {
        this.mTag = mTag;
    }

    @Override
    public int getViewType() {
        return mViewType;
    }

    @Override
    public View getView(int position, View convertView, LayoutInflater inflater, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_table_row, parent, false);

            holder = new ViewHolder(
                    (PlusTextView) convertView.findViewById(R.id.text1),
                    (PlusTextView) convertView.findViewById(R.id.text2),
                    convertView.findViewById(R.id.divider1));
            convertView.setTag(holder);
            // Padding of 5 dp converted to pixels. It is set only on a fresh inflate, because a
            // recycled view already carries it.
            holder.tv2.setCompoundDrawablePadding((int) Utils.convertDpToPixel(5, inflater.getContext()));
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Replaced on every bind because a recycled view may still hold the listener of the item
        // it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.onComplexListItemClick(v, TableRowItem.this);
                }
            }
        });

        holder.tv1.setText(mTextLeft);
        holder.tv2.setText(mTextRight + " ");
        holder.tv1.setCompoundDrawablesWithIntrinsicBounds(mDrawableLeft, null, null, null);
        holder.tv2.setCompoundDrawablesWithIntrinsicBounds(mDrawableRight, null, null, null);

        // Both branches are needed: a recycled view may come from a last row whose divider is
        // already gone.
        if (mIsLast) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public void setChecked(boolean b) {

    }

    @Override
    public boolean getChecked() {
        return false;
    }

    private static class ViewHolder {
        final PlusTextView tv1, tv2;
        final View divider;

        public ViewHolder(PlusTextView tv1, PlusTextView tv2, View divider) {
            this.tv1   = tv1;
            this.tv2   = tv2;
            this.divider   = divider;
        }
    }

}

/*
 * Shows one locked-statistics row with a caption, an underlined action text and a padlock picture
 * chosen by its StatLockType. getView inflates or reuses the row through its ViewHolder tag and
 * rebinds the texts, the click listener and the image each time. A tap on the action text goes
 * through onClick to the delegate with this row, and getType lets the receiver tell which kind of
 * lock was tapped.
 */
package net.valvarex.android.stylitics.adapter;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.PlusTextView;

public class StatLockItem implements IComplexListItem, View.OnClickListener {

    private String mText1, mText2;
    private StatLockType mType;
    private int mViewType;

    private ComplexListAdapter.ComplexListCallbacks mDelegate;

    public StatLockItem(int viewType, String text1, String text2, StatLockType type,
                        ComplexListAdapter.ComplexListCallbacks delegate) {
        mViewType = viewType;
        mText1 = text1;
        mText2 = text2;
        mType = type;
        mDelegate = delegate;
    }

    @Override
    public long getId() {
        return 0;
    }

    /**
     * Lets a click receiver that gets this row tell the Style, Wearing and Pricing locks apart.
     */
    public StatLockType getType() {
        return mType;
    }

    @Override
    public int getViewType() {
        return mViewType;
    }

    @Override
    public View getView(int position, View view, LayoutInflater inflater, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_stat_lock, parent, false);
            viewHolder = new ViewHolder((PlusTextView) view.findViewById(R.id.text1),
                    (PlusTextView) view.findViewById(R.id.text2),
                    (ImageView) view.findViewById(R.id.image),
                    (ViewGroup) view.findViewById(R.id.container));
            view.setTag(viewHolder);

            // The underline is added only when the view is first inflated, and because it is OR'd
            // into the existing flags a recycled view keeps it without setting it again.
            viewHolder.tv2.setPaintFlags(viewHolder.tv2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.tv1.setText(mText1);
        viewHolder.tv2.setText(mText2);
        // The listener is set on every bind so a recycled view reports the row it currently shows,
        // not the row it was first created for.
        viewHolder.tv2.setOnClickListener(this);

        // Wearing and Pricing get their own padlock image, and Style or any other value falls back
        // to the style image, while a null type throws NullPointerException at the switch.
        switch (mType) {
            case Wearing:
                viewHolder.ivPadlock.setImageResource(R.drawable.img_lock_wearing_stats);
                break;
            case Pricing:
                viewHolder.ivPadlock.setImageResource(R.drawable.img_lock_pricing_stats);
                break;
            default:
                viewHolder.ivPadlock.setImageResource(R.drawable.img_lock_style_stats);
                break;
        }

        return view;
    }

    @Override
    public void setChecked(boolean checked) {

    }

    @Override
    public boolean getChecked() {
        return false;
    }

    @Override
    public void onClick(View view) {
        // With no delegate the tap is ignored, and the delegate gets the tapped text view and this
        // row.
        if (mDelegate != null) {
            mDelegate.onComplexListItemClick(view, this);
        }
    }

    private static class ViewHolder {
        public ViewHolder(PlusTextView tv1, PlusTextView tv2, ImageView ivPadlock, ViewGroup container) {
            this.tv1 = tv1;
            this.tv2 = tv2;
            this.ivPadlock = ivPadlock;
            this.container = container;
        }

        final PlusTextView tv1, tv2;
        final ImageView ivPadlock;
        final ViewGroup container;
    }

    /**
     * Selects the padlock picture in getView and is exposed through getType for click handling.
     */
    public enum StatLockType {
        Style,
        Wearing,
        Pricing
    }
}

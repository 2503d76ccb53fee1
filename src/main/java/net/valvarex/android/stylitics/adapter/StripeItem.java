/*
 * Acts as a header stripe in an expandable list, showing one text line with optional top and
 * bottom dividers and an optional custom background. It is a group that never has children. Its
 * flags are set through the constructors and setters and are applied when getView binds the
 * layout, and the plain-list getView routes to the expandable one. A tap on the stripe text goes
 * through onClick to StripeItemCallbacks.
 */
package net.valvarex.android.stylitics.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.PlusTextView;

public class StripeItem implements IComplexExpandableListGroup, View.OnClickListener {

    private String mStripeText = "";
    /**
     * By default only the bottom divider shows, and showDividerTop and showDividerBottom change
     * this before the next bind.
     */
    private boolean mShowDividerBottom = true, mShowDividerTop = false;
    /**
     * A background resource of 0 means the layout's own background is kept.
     */
    private int mViewType, mStripeBackgroundResource = 0;

    /**
     * May be null, in which case stripe taps are ignored.
     */
    private StripeItemCallbacks mDeletage;

    /**
     * These point at the most recently bound view only and are looked up again on every getView,
     * since there is no holder.
     */
    private View mDividerTop, mDividerBottom;
    private PlusTextView mTvStripe;


    public StripeItem(int viewType, String stripeText, StripeItemCallbacks deletage) {
        mViewType = viewType;
        mStripeText = stripeText;
        mDeletage = deletage;
    }

    public StripeItem(int viewType, String stripeText, StripeItemCallbacks deletage,
                      boolean showDividerBottom) {
        this(viewType, stripeText, deletage);
        mShowDividerBottom = showDividerBottom;
    }

    public interface StripeItemCallbacks {
        void onStripeClick(View view);
    }

    public void showDividerTop(boolean show) {
        mShowDividerTop = show;
    }

    public void showDividerBottom(boolean show) {
        mShowDividerBottom = show;
    }

    public void setStripeBackground(int backgroundResource) {
        mStripeBackgroundResource = backgroundResource;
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
    public ArrayList<IComplexExpandableListChild> getChildsList() {
        // A new empty list is returned on every call, so the group always reports no children.
        return new ArrayList<IComplexExpandableListChild>();
    }

    @Override
    public View getView(int position, boolean isExpanded, View view, LayoutInflater inflater, ViewGroup parent) {
        if (view == null) {
            // The layout is inflated with no parent, so the root's XML layout parameters are not
            // resolved against the list.
            view = inflater.inflate(R.layout.list_item_stripe, null);
        }

        mDividerTop = view.findViewById(R.id.divider1);
        mDividerBottom = view.findViewById(R.id.divider2);

        mDividerTop.setVisibility(mShowDividerTop ? View.VISIBLE : View.GONE);
        mDividerBottom.setVisibility(mShowDividerBottom ? View.VISIBLE : View.GONE);

        mTvStripe = (PlusTextView) view.findViewById(R.id.text1);
        mTvStripe.setText(mStripeText);
        mTvStripe.setOnClickListener(this);

        // Only a positive resource id is applied, and the parent's background is cleared first so
        // that only the stripe's own background shows. The cast assumes the text view sits
        // directly in a FrameLayout.
        if (mStripeBackgroundResource > 0) {
            ((FrameLayout)mTvStripe.getParent()).setBackgroundResource(0);
            mTvStripe.setBackgroundResource(mStripeBackgroundResource);
        }

        return view;
    }

    @Override
    public View getView(int position, View convertView, LayoutInflater inflater, ViewGroup parent) {
        // The plain list path treats the stripe as a collapsed group.
        return getView(position, false, convertView, inflater, parent);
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
        // Only taps on the text1 view are forwarded, and any other id is ignored.
        switch (view.getId()) {
            case R.id.text1:
                if (mDeletage != null) {
                    mDeletage.onStripeClick(view);
                }
                break;
        }
    }
}

/*
 * List item that renders a bar with SMS and email controls and forwards taps on them to an
 * optional delegate. The item itself is the click listener for both controls. The delegate
 * receives the tapped view, which tells the two apart. The item has no selection state and a fixed
 * id of zero.
 */
package net.valvarex.android.stylitics.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.PlusTextView;

/**
 * Item for {@link ComplexListAdapter} - used to display the find-friend bar (SMS and e-mail).
 */
public class FindFriendBarItem implements IComplexListItem, android.view.View.OnClickListener {

    public interface FindFriendBarCallbacks {
        public void onFindFriendBarClick(View view);
    }

    /**
     * Returned to the adapter as this row's type; it must match this layout, since a recycled
     * convertView's tag is cast to this item's ViewHolder.
     */
    private int mViewType;
    private FindFriendBarCallbacks mDelegate;

    public FindFriendBarItem(int viewType) {
        this.mViewType = viewType;
    }

    public FindFriendBarItem(int viewType, FindFriendBarCallbacks delegate) {
        this.mViewType = viewType;
        setDelegate(delegate);
    }

    public void setDelegate(FindFriendBarCallbacks delegate) {
        this.mDelegate = delegate;
    }

    @Override
    public void setChecked(boolean checked) {
        // do nothing.
    }

    @Override
    public boolean getChecked() {
        return false;
    }

    /**
     * Keeps the bar's text views in the row tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        final PlusTextView tvTwitter;
        final PlusTextView tvSms;
        final PlusTextView tvEmail;

        public ViewHolder(PlusTextView tvTwitter, PlusTextView tvSms, PlusTextView tvEmail) {
            this.tvTwitter = tvTwitter;
            this.tvSms = tvSms;
            this.tvEmail = tvEmail;
        }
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
        ViewHolder viewHolder;
        
        if (convertView == null) {
            convertView = inflater
                    .inflate(R.layout.list_item_find_friend_bar, parent, false);
            // The Twitter slot is left null, so tvTwitter must not be dereferenced.
            viewHolder = new ViewHolder(
                    null,
                    (PlusTextView)convertView.findViewById(R.id.sms),
                    (PlusTextView)convertView.findViewById(R.id.email));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Listeners are set on every bind, so a recycled bar reports to whichever item bound it
        // last.
        viewHolder.tvSms.setOnClickListener(this);
        viewHolder.tvEmail.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped when no delegate has been set.
        if (mDelegate != null) {
            mDelegate.onFindFriendBarClick(v);
        }
    }
}

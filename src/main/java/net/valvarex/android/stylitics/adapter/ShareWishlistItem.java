/*
 * A list row that shows one closet item with its image, title, an optional shop label and a
 * wishlist label. The wishlist label is read at bind time from the application's map of wishlisted
 * items, looked up by this item's id. Each clickable child sends clicks to onClick, which passes
 * the tapped view and this row to the delegate. The delegate tells actions apart by the view and
 * reads the model through getClosetItem.
 */
package net.valvarex.android.stylitics.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;

public class ShareWishlistItem implements IComplexListItem, View.OnClickListener {
    private int mViewType;
    private ClosetItemModel mClosetItem;
    private DisplayImageOptions mDisplayOptions;
    private StyliticsApplication mApplication;
    private ComplexListAdapter.ComplexListCallbacks mDelegate;

    public ShareWishlistItem(int viewType,
                             ClosetItemModel closetItem,
                             DisplayImageOptions displayImageOptions,
                             StyliticsApplication application,
                             ComplexListAdapter.ComplexListCallbacks delegate) {
        mViewType = viewType;
        mClosetItem = closetItem;
        mDisplayOptions = displayImageOptions;
        mApplication = application;
        mDelegate = delegate;
    }

    public ClosetItemModel getClosetItem() {
        return mClosetItem;
    }

    @Override
    public long getId() {
        // The row's id is the closet item's id.
        return mClosetItem.getId();
    }

    @Override
    public int getViewType() {
        return mViewType;
    }

    @Override
    public View getView(int position, View convertView, LayoutInflater inflater, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated without a parent, so the layout's root params are not applied from the
            // list.
            convertView = inflater.inflate(R.layout.list_item_share_wishlist, null);

            viewHolder = new ViewHolder(
                    (ImageView) convertView.findViewById(R.id.image),
                    (TextView) convertView.findViewById(R.id.text1),
                    (TextView) convertView.findViewById(R.id.shop),
                    (TextView) convertView.findViewById(R.id.wishlist)
            );

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ImageLoader.getInstance().displayImage(mClosetItem.getImageUrl(), viewHolder.image, mDisplayOptions);
        viewHolder.text.setText(mClosetItem.getTitle());
        // The label is only correct as of the last bind; a change to the wishlist shows after the
        // row is bound again.
        if (mApplication.getWishlistedItems().containsKey(mClosetItem.getId())) {
            viewHolder.tvWishlist.setText("Wishlisted");
        }
        else {
            viewHolder.tvWishlist.setText("Wishlist");
        }

        // Listeners are set on every bind because the view may be recycled from another row, and
        // this row must become the click target.
        viewHolder.image.setOnClickListener(this);
        viewHolder.text.setOnClickListener(this);
        // The shop label shows only when the affiliate link is non-null and non-empty.
        if (!TextUtils.isEmpty(mClosetItem.getAffiliateLink())) {
            viewHolder.tvShop.setVisibility(View.VISIBLE);
            viewHolder.tvShop.setOnClickListener(this);
        }
        else {
            viewHolder.tvShop.setVisibility(View.GONE);
        }
        viewHolder.tvWishlist.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void setChecked(boolean isChecked) {

    }

    @Override
    public boolean getChecked() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Without a delegate, clicks are ignored.
        if (mDelegate != null) {
            mDelegate.onComplexListItemClick(v, this);
        }
    }

    private static class ViewHolder {
        final ImageView image;
        final TextView text;
        final TextView tvShop;
        final TextView tvWishlist;

        public ViewHolder(ImageView image, TextView text, TextView tvShop, TextView tvWishlist) {
            super();

            this.image = image;
            this.text = text;
            this.tvShop = tvShop;
            this.tvWishlist = tvWishlist;
        }
    }
}

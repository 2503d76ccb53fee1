/*
 * A ListView adapter that shows closet items, each as an image and a title, and filters them by
 * keyword. mItems is the list on screen and mItemsOriginal is the full list that every filter run
 * starts from. ListFilter builds a new list in performFiltering, which Filter runs off the UI
 * thread. publishResults then swaps that list into mItems and refreshes the list. When a
 * selected-items map is set, items whose id is in it are left out of results for a non-empty
 * query.
 */
package net.valvarex.android.stylitics.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;

public class SearchItemsListAdapter extends BaseAdapter implements Filterable {
    private Context mContext;
    private ArrayList<ClosetItemModel> mItems;
    /**
     * The full list used by every filter run; at construction it is the same list object as
     * mItems.
     */
    private ArrayList<ClosetItemModel> mItemsOriginal;
    /**
     * Keyed by item id; it may be null, and it is only checked when the query is non-empty.
     */
    private HashMap<Long, ClosetItemModel> mMapSelectedItems;
    private DisplayImageOptions mImageOptions;

    private LayoutInflater mInflater;
    private ListFilter mFilter;
    private ClosetItemModel mClosetItem;

    public SearchItemsListAdapter(Context ctx, ArrayList<ClosetItemModel> closetItems, DisplayImageOptions imageOptions) {
        mContext = ctx;
        mItems = closetItems;
        mItemsOriginal = closetItems;

        mFilter = new ListFilter();
        // ctx must be an Activity, or this cast throws ClassCastException.
        mInflater = ((Activity) ctx).getLayoutInflater();

        mImageOptions = imageOptions;
    }

    public void setSelectedItemsMap(HashMap<Long, ClosetItemModel> mapSelectedItems) {
        mMapSelectedItems = mapSelectedItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ClosetItemModel getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated without a parent, so the row does not use layout params from the list.
            convertView = mInflater.inflate(R.layout.list_item_add, null);

            viewHolder = new ViewHolder(
                    (ImageView) convertView.findViewById(R.id.item_image),
                    (PlusTextView) convertView.findViewById(R.id.item_title)
            );

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The field only holds the item being bound during this call.
        mClosetItem = getItem(position);
        viewHolder.textView.setText(mClosetItem.getTitle());
        // The image loads asynchronously into the view; a recycled view gets a new request for the
        // current item.
        ImageLoader.getInstance().displayImage(mClosetItem.getImageUrl(), viewHolder.imageView, mImageOptions);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ListFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A null or empty query restores the full list, including items in the selected map.
            if (constraint == null || constraint.length() == 0) {
                results.values = mItemsOriginal;
                results.count = mItemsOriginal.size();
            } else {
                ArrayList<ClosetItemModel> items = new ArrayList<ClosetItemModel>();

                for (ClosetItemModel n : mItemsOriginal) {
                    // Items already selected never appear in keyword results.
                    if (mMapSelectedItems != null && mMapSelectedItems.containsKey(n.getId())) {
                        continue;
                    }

                    // Case-insensitive substring match, with both sides lowercased in
                    // DEFAULT_LOCALE: the query "Red" matches the keywords "Dark red dress". Items
                    // with null keywords never match.
                    if (n.getKeywords() != null && n.getKeywords().toLowerCase(StyliticsCommon.DEFAULT_LOCALE).contains(constraint.toString().toLowerCase(StyliticsCommon.DEFAULT_LOCALE)))
                        items.add(n);
                }

                results.values = items;
                results.count = items.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // performFiltering always stores an ArrayList in values, so this unchecked cast holds.
            mItems = (ArrayList<ClosetItemModel>) results.values;
            notifyDataSetChanged();
        }

    }

    private static class ViewHolder {
        final ImageView imageView;
        final PlusTextView textView;

        public ViewHolder(ImageView imageView, PlusTextView textView) {
            super();

            this.imageView = imageView;
            this.textView = textView;
        }
    }
}

/*
 * Backs a list view with a mixed list of IComplexListItem entries and leaves each row's
 * construction to the item itself. getView looks up the item at a position and asks it to build or
 * recycle its own view with the shared inflater. The number of view types is either fixed at
 * construction or counted from the distinct types present in the list.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ComplexListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<IComplexListItem> mItems = new ArrayList<IComplexListItem>();
    private IComplexListItem mItem;
    /**
     * When above zero, getViewTypeCount returns this value instead of counting types; zero means
     * the types are counted.
     */
    private int mForceItemViewTypeCount = 0;

    public interface ComplexListCallbacks {
        void onComplexListItemClick(View view, IComplexListItem item);
    }

    public ComplexListAdapter(Context ctx, ArrayList<IComplexListItem> items) {
        this.mItems = items;
        mInflater = LayoutInflater.from(ctx);
    }
    
    public ComplexListAdapter(Context ctx, ArrayList<IComplexListItem> items, int itemViewTypeCount) {
        this.mItems = items;
        mInflater = LayoutInflater.from(ctx);
        mForceItemViewTypeCount = itemViewTypeCount;
    }
    
    public int getCount() {
        return mItems.size();
    }

    @Override
    public IComplexListItem getItem(int position) {
        return mItems.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so an id follows the slot rather than the item when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        mItem = getItem(position);
        return mItem.getView(position, convertView, mInflater, parent);
    }
    
    @Override
    public int getViewTypeCount() {
        int count;
        if (mForceItemViewTypeCount > 0) {
            count = mForceItemViewTypeCount;
        } else {
            Set<Integer> s = new HashSet<Integer>();
            for (IComplexListItem i : mItems) {
                s.add(i.getViewType());
            }
            // An empty list still reports one type, because a list view rejects a count below one.
            // For example, items with types 0, 1 and 1 give a count of 2.
            count = s.size() == 0 ? 1 : s.size();
        }
        return count;
    }
    
    @Override
    public int getItemViewType(int position) {
        IComplexListItem i = getItem(position);
        return i.getViewType();
    }
    

}

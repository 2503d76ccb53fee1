/*
 * Binds filter-bar entries to FilterBarItem views and checks those whose positions are in a shared
 * set of selected positions. Rows are recycled through a view holder. Each bind attaches a click
 * listener that reports the position and model to an optional delegate. The selected set is held
 * by reference, so the caller's changes show on the next bind.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.Set;

import net.valvarex.android.stylitics.custom.FilterBarItem;
import net.valvarex.android.stylitics.data.model.FilterBarItemModel;

public class FilterBarItemsAdapter extends ArrayAdapter<FilterBarItemModel> {
	private List<FilterBarItemModel> mLists;
	private LayoutInflater mLayoutInflater;
	private int mListLayoutId;
	/**
	 * Selection is tracked by position, not by model; when null, no item is checked.
	 */
	private Set<Integer> mSelectedItemPos;
	private FilterBarItemCallbacks mDelegate;

    public interface FilterBarItemCallbacks {
        public void onFilterBarItemClick(int pos, FilterBarItemModel itemModel);
    }

	public FilterBarItemsAdapter(Context ctx, int resource, List<FilterBarItemModel> objects, Set<Integer> activeItemPos, FilterBarItemCallbacks delegate) {
		super(ctx, resource, objects);
		this.mListLayoutId = resource;
		this.mLists = objects;
		this.mSelectedItemPos = activeItemPos;
		this.mLayoutInflater = LayoutInflater.from(ctx);
        this.mDelegate = delegate;
	}

	static class ViewHolderItem {
		FilterBarItem filterItem;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolderItem viewHolder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(mListLayoutId, parent, false);
			viewHolder = new ViewHolderItem();
			// The layout passed as resource must contain a FilterBarItem with id
			// android.R.id.text1, or this cast fails.
			viewHolder.filterItem = (FilterBarItem) convertView.findViewById(android.R.id.text1);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderItem)convertView.getTag();
		}

		final FilterBarItemModel eventModel = mLists.get(position);
		// A new listener is set on every bind, so a recycled view reports its current position and
		// model.
		viewHolder.filterItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.onFilterBarItemClick(position, eventModel);
                }
			}
		});
		
		// A null model leaves the recycled view's previous data and checked state in place.
		if (eventModel != null) {
			viewHolder.filterItem.setItemData(eventModel);
            if (mSelectedItemPos != null && mSelectedItemPos.contains(position)) {
                viewHolder.filterItem.setChecked(true);
            } else {
                viewHolder.filterItem.setChecked(false);
            }
		}

		return convertView;
	}


}

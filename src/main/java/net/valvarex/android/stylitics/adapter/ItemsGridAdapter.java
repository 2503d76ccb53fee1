/*
 * Backs a grid of closet items, each drawn as a ShelvePhoto whose image is loaded asynchronously
 * through the Universal Image Loader singleton. The adapter keeps two list references: the full
 * list given to the constructor, which the filter always searches, and the list currently shown,
 * which getCount, getItem and getItemId read. Running the GridFilter with a keyword swaps the
 * shown list for the matching items and refreshes the view, while a null or empty constraint
 * restores the full list. Favourite markers depend on whether the logged-in user owns the closet
 * being shown.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.custom.ShelvePhoto;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;

public class ItemsGridAdapter extends BaseAdapter implements Filterable {
	private Context mContext;
	private AbsListView.LayoutParams mPhotoLayoutParams;
	/**
	 * Starts as the same list object as mItemsOriginal; after filtering it points either to a
	 * filtered copy or back to the original.
	 */
	private ArrayList<ClosetItemModel> mItems;	
	private ArrayList<ClosetItemModel> mItemsOriginal;
	private GridFilter mFilter;
	private DisplayImageOptions mImageOptions;
	private long mUserId;
	private StyliticsApplication mApplication;
	private Drawable mPhotoForegroundDrawable = null;
	
	public ItemsGridAdapter(Context ctx, ArrayList<ClosetItemModel> closetItems, DisplayImageOptions imageOptions, long ownerUserId, StyliticsApplication application, Drawable photoForegroundDrawable){
		mContext = ctx;
		// Built once from dimension resources and shared by every newly created cell, so all cells
		// get the same fixed shelf size.
		mPhotoLayoutParams = new AbsListView.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.shelve_image_width), mContext.getResources().getDimensionPixelSize(R.dimen.shelve_image_height));
		mItems = closetItems;
		mItemsOriginal = closetItems;
		mFilter = new GridFilter();
		mImageOptions = imageOptions;
		mUserId = ownerUserId;
		mApplication = application;
		mPhotoForegroundDrawable = photoForegroundDrawable;
	}	
	
	public int getCount() {
		return mItems.size();
	}
	
	public ClosetItemModel getItem(int position) {
		return mItems.get(position);
	}
	
	public long getItemId(int position) {
		// Ids come from the model rather than the position, so an item keeps its id when filtering
		// moves it to another position.
		return mItems.get(position).getId();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ShelvePhoto shelvePhoto;
		// Only new cells get the frame background and size; recycled cells keep both, and only the
		// per-item state below is bound again.
		if(convertView == null){
			shelvePhoto = new ShelvePhoto(mContext);
			shelvePhoto.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.photo_frame2));
			shelvePhoto.setLayoutParams(mPhotoLayoutParams);
		}else{
			shelvePhoto = (ShelvePhoto)convertView;
		}
			
		final ClosetItemModel closetItem = getItem(position);
		shelvePhoto.setForegroundDrawable(mPhotoForegroundDrawable);
		shelvePhoto.setChecked(closetItem.isChecked());
		// Reset first because a recycled cell may still show the favourite marker of the item it
		// displayed before.
		shelvePhoto.setIsFavorite(false);
		// Another user's closet shows liked items; otherwise the item's own favourite flag is shown.
		if (mApplication.getLoginData() != null
				&& mApplication.getLoginData().getUserId() != mUserId) {
			shelvePhoto.setIsFavorite(mApplication.getLikedItemIds().contains(closetItem.getId()),
					R.drawable.icn_hart_on_small);
		} else if (closetItem.isFavourite()) {
			shelvePhoto.setIsFavorite(true, R.drawable.icn_favorite_on_small);
		}
		// The bound model is stored on the view itself so it can be read back from the cell.
		shelvePhoto.setTag(closetItem);			
		ImageLoader.getInstance().displayImage(closetItem.getImageUrl(), shelvePhoto, mImageOptions);
		return shelvePhoto;
	}
	
	public Filter getFilter(){
		return mFilter;
	}
	
	private class GridFilter extends Filter {
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			if (constraint == null || constraint.length() == 0) {
				results.values = mItemsOriginal;
				results.count = mItemsOriginal.size(); 
			}else{
				ArrayList<ClosetItemModel> items = new ArrayList<ClosetItemModel>();
				for (ClosetItemModel n : mItemsOriginal) {
					// Case-insensitive substring match under the app's default locale, and items
					// with null keywords never match; for example "Red" matches the keywords "dark
					// red dress".
					if(n.getKeywords() != null && n.getKeywords().toLowerCase(StyliticsCommon.DEFAULT_LOCALE).contains(constraint.toString().toLowerCase(StyliticsCommon.DEFAULT_LOCALE)))
						items.add(n);
				}
				results.values = items;
				results.count = items.size();
			}
			return results;
		}

		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Filter delivers results here on the UI thread, and the shown list is replaced before
			// the grid is told to redraw.
			mItems = (ArrayList<ClosetItemModel>) results.values;
			notifyDataSetChanged();
		}
	}
}

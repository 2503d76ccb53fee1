/*
 * Shows one closet item as a statistics row with a title, a multi-line wear summary, the item
 * image and a divider that is hidden on the last row. fromJson turns a JSON array into a list of
 * these items and marks the final element as last. getView binds each item into a reused or newly
 * inflated row. A tap on the image is reported to the ComplexListCallbacks delegate with the item
 * itself, so the host can read getClosetItem.
 */
package net.valvarex.android.stylitics.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatBigImageItem implements IComplexListItem, View.OnClickListener {

	private int mViewType;
	private boolean mIsLast;
	private ClosetItemModel mItem; 
	private DisplayImageOptions mImageOptions;
	private ComplexListAdapter.ComplexListCallbacks mDelegate;
	/**
	 * Reused for each bind and emptied with setLength(0) before the summary is rebuilt.
	 */
	private StringBuilder mSb;

	public StatBigImageItem(int viewType, ClosetItemModel item,
			DisplayImageOptions imageOptions, boolean isLast,
			ComplexListAdapter.ComplexListCallbacks delegate) {
		this.mViewType = viewType;
		this.mItem = item;
		this.mImageOptions = imageOptions;
		this.mIsLast = isLast;
		this.mDelegate = delegate;
		this.mSb = new StringBuilder();
	}

	public ClosetItemModel getClosetItem() {
		return mItem;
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
	public View getView(int position, View convertView,
			LayoutInflater inflater, ViewGroup parent) {

		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_stat_big_image,
					parent, false);

			viewHolder = new ViewHolder(
					(PlusTextView) convertView.findViewById(R.id.text1),
					(PlusTextView) convertView.findViewById(R.id.text2),
					(ImageView) convertView.findViewById(R.id.image),
					convertView.findViewById(R.id.divider1));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Set on every bind because a recycled view may last have been bound by another item.
		viewHolder.img.setOnClickListener(this);

		viewHolder.tv1.setText(mItem.getTitle());

		mSb.setLength(0);
		// Words switch to singular only at exactly 1. For 1 wearing, 2 outfits and 3 days since
		// last worn, the text is "Worn 1 time", "In 2 outfits" and "Last worn 3 days ago" on three
		// lines.
		mSb.append("Worn " + mItem.getWearingCount()
				+ (mItem.getWearingCount() == 1 ? " time" : " times"));
		
		if (mItem.getWearingCount() > 0) {
			mSb.append("\nIn " + mItem.getOutfitsCount() + (mItem.getOutfitsCount() == 1 ? " outfit" : " outfits"));
			mSb.append("\nLast worn " + mItem.getDaysSinceLastWorn()
					+ (mItem.getDaysSinceLastWorn() == 1 ? " day" : " days") + " ago");
		} else {
			mSb.append("\nBought " + mItem.getDaysSinceBought()
					+ (mItem.getDaysSinceBought() == 1 ? " day" : " days") + " ago");
			mSb.append("\nAdded " + mItem.getDaysSinceAdded()
					+ (mItem.getDaysSinceAdded() == 1 ? " day" : " days") + " ago");
		}

		viewHolder.tv2.setText(mSb.toString());

		ImageLoader.getInstance().displayImage(mItem.getImageUrl(),
				viewHolder.img, mImageOptions);

		// Visibility is set in both branches since a recycled row keeps whatever value it had
		// last.
		if (mIsLast)
			viewHolder.divider.setVisibility(View.GONE);
		else
			viewHolder.divider.setVisibility(View.VISIBLE);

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
		if (mDelegate != null)
			mDelegate.onComplexListItemClick(v, this);
	}
	
	
	public static ArrayList<StatBigImageItem> fromJson(int viewType, JSONArray jsonArray, DisplayImageOptions imageOptions,
			ComplexListAdapter.ComplexListCallbacks delegate) {
		ArrayList<StatBigImageItem> bigItems = new ArrayList<StatBigImageItem>();
		try {
			JSONObject tmpJsonObj;
			ClosetItemModel tmpClosetItem;
			for (int i = 0; i < jsonArray.length(); i++) {
				tmpJsonObj = jsonArray.getJSONObject(i);
				tmpClosetItem = new ClosetItemModel();
				// Each field that is absent or JSON null defaults to 0, and the image URL defaults
				// to an empty string.
				tmpClosetItem.setId(!tmpJsonObj.isNull("id") ? tmpJsonObj.getLong("id") : 0);
				tmpClosetItem.setWearingCount(!tmpJsonObj.isNull("wearings_count") ? tmpJsonObj.getInt("wearings_count") : 0);
				tmpClosetItem.setOutfitsCount(!tmpJsonObj.isNull("outfits_count") ? tmpJsonObj.getInt("outfits_count") : 0);
				tmpClosetItem.setDaysSinceLastWorn(!tmpJsonObj.isNull("days_since_last_worn") ? tmpJsonObj.getInt("days_since_last_worn") : 0);
				tmpClosetItem.setDaysSinceBought(!tmpJsonObj.isNull("days_since_bought") ? tmpJsonObj.getInt("days_since_bought") : 0);
				tmpClosetItem.setDaysSinceAdded(!tmpJsonObj.isNull("days_since_added") ? tmpJsonObj.getInt("days_since_added") : 0);
				tmpClosetItem.setLargeImageUrl(!tmpJsonObj.isNull("large_image_url") ? tmpJsonObj.getString("large_image_url") : "");				
				
				bigItems.add(new StatBigImageItem(viewType, tmpClosetItem, imageOptions, 
						i == (jsonArray.length()-1), // is last
						delegate));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bigItems;
	}	

	
	/**
	 * Kept in the row's tag so rebinding a reused row skips findViewById.
	 */
	private static class ViewHolder {

		final PlusTextView tv1;
		final PlusTextView tv2;
		final ImageView img;
		final View divider;

		public ViewHolder(PlusTextView tv1, PlusTextView tv2, ImageView img, View divider) {
			this.tv1 = tv1;
			this.tv2 = tv2;
			this.img = img;
			this.divider = divider;
		}
	}

}

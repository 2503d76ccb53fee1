/*
 * Binds one shelf's items into photo tiles for a horizontal strip. getView takes the item at a
 * position from the same list handed to the ArrayAdapter, then reuses or inflates the tile layout.
 * It then resets and sets the frame, checked state, favourite badge and image on the ShelvePhoto.
 * The shelveItem and shelvePhoto fields are overwritten on every getView call, so they only hold
 * the tile being bound. PlusSign items become an add tile with no image; every other item loads
 * its picture through the shared ImageLoader.
 */
package net.valvarex.android.stylitics.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.activity.HelperItemAddEdit;
import net.valvarex.android.stylitics.custom.ShelvePhoto;
import net.valvarex.android.stylitics.data.model.IShelveItem;

public class ShelvePhotoAdapter extends ArrayAdapter<IShelveItem> {

	private static final int LAYOUT_RESOURCE_ID = R.layout.listhorizontal_item_photo;

	IShelveItem shelveItem;

	ShelvePhoto shelvePhoto;

	ArrayList<IShelveItem> data = new ArrayList<IShelveItem>();

	Context context;

	private StyliticsApplication mApplication;

	private DisplayImageOptions mImageOptions;

	private long mUserId;
	
	private Drawable mForegroundDrawable;

	public ShelvePhotoAdapter(Context context, ArrayList<IShelveItem> data,
			DisplayImageOptions imageOptions, long ownerUserId, StyliticsApplication styliticsApp, Drawable forgroundDrawable) {
		super(context, LAYOUT_RESOURCE_ID, data);

		this.context = context;
		this.data = data;
		mImageOptions = imageOptions;
		mUserId = ownerUserId;
		mApplication = styliticsApp;
		mForegroundDrawable = forgroundDrawable;
	}

	@Override
	public IShelveItem getItem(int position) {
		return data.get(position);
	}
	
	@Override
	public long getItemId(int position) {
    	// Row ids are the shelf item ids, which the strip's click listener later receives as its
    	// id argument.
    	return getItem(position).getId();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		shelveItem = getItem(position);
		View row = convertView;

		if (row == null) {
			// The context passed in must be an Activity, because the inflater is taken from it by
			// a cast.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(LAYOUT_RESOURCE_ID, parent, false);
		}

		shelvePhoto = (ShelvePhoto) row.findViewById(R.id.shelve_photo);
		shelvePhoto.setForegroundDrawable(mForegroundDrawable);
		shelvePhoto.setChecked(shelveItem.isChecked());
    	// The badge is cleared first because a recycled tile may still show the previous item's
    	// badge.
    	shelvePhoto.setIsFavorite(false);
    	
    	shelvePhoto.setTag(Long.valueOf(shelveItem.getId()));
    	
		// When a logged-in viewer is not the shelf owner, the heart shows only for items in the
		// app's liked-id set; otherwise the item's own favourite flag decides the star.
		if ( mApplication.getLoginData()!=null && mApplication.getLoginData().getUserId()!=mUserId) {
			// strangers
			shelvePhoto.setIsFavorite(mApplication.getLikedItemIds().contains(Long.valueOf(shelveItem.getId())), R.drawable.icn_hart_on_small);
		} else if ( shelveItem.isFavourite() ) {
			shelvePhoto.setIsFavorite(true, R.drawable.icn_favorite_on_small);
		}
		
		if (shelveItem.getShelveItemType() == IShelveItem.ShelveItemType.PlusSign) {
			shelvePhoto
					.setBackgroundResource(R.drawable.photo_frame_gray);
			shelvePhoto.setImageDrawable(null);
			shelvePhoto
					.setPhotoType(ShelvePhoto.PhotoType.Add);
		} else {

			shelvePhoto
					.setPhotoType(ShelvePhoto.PhotoType.Normal);
			shelvePhoto
					.setBackgroundResource(R.drawable.photo_frame2);
			shelvePhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// URLs flagged by isMissingImage are swapped for an empty string before loading.
			ImageLoader.getInstance().displayImage(HelperItemAddEdit.isMissingImage(shelveItem.getImageUrl())?"":shelveItem.getImageUrl() , shelvePhoto,
					mImageOptions);
		}

		return row;
	}

}

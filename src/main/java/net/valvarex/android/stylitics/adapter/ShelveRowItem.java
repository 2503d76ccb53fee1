/*
 * Renders one shelf as a list row holding a title and a horizontal photo strip, for a list that
 * asks each item for its own view. getView reuses the row's ViewHolder and builds a fresh
 * ShelvePhotoAdapter over the model's items on every call. It then restores the saved scroll
 * offset and routes photo taps to the ShelveItemCallbacks delegate. The title shows the shelf name
 * with a count of Normal items only, so add tiles are left out. The creation time in mTsData is
 * copied into the holder, together with the position, each time the row is bound.
 */
package net.valvarex.android.stylitics.adapter;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.custom.CustomTypefaceSpan;
import net.valvarex.android.stylitics.custom.HorizontalListView;
import net.valvarex.android.stylitics.data.model.IShelveItem;
import net.valvarex.android.stylitics.data.model.ShelveModel;
import net.valvarex.android.stylitics.util.Typefaces;
import net.valvarex.android.stylitics.util.Utils;

public class ShelveRowItem implements IComplexListItem {

	private int mViewType;
	private DisplayImageOptions mImageOptions;
	private ShelveItemCallbacks mDelegate;
	private ShelveModel mShelveModel;
	/**
	 * Set once from System.currentTimeMillis() in the constructor and never changed afterwards.
	 */
	private long mTsData; // timestamp
	private long mUserId;
	private StyliticsApplication mApplication;
	private Drawable mPhotoForegroundDrawable;

	public ShelveRowItem(int viewType, ShelveModel shelveModel,
			DisplayImageOptions imageOptions, ShelveItemCallbacks delegate,
			long ownerUserId, StyliticsApplication styliticsApp, Drawable photForgroundDrawable) {
		this.mViewType = viewType;
		this.mShelveModel = shelveModel;
		this.mImageOptions = imageOptions;
		this.mDelegate = delegate;
		this.mTsData = System.currentTimeMillis();
		mUserId = ownerUserId;
		mApplication = styliticsApp;
		mPhotoForegroundDrawable = photForgroundDrawable;
	}

	public ShelveModel getShelveModel() {
		return mShelveModel;
	}

	public long getTmiestamp() {
		return mTsData;
	}

	@Override
	public View getView(int position, View convertView,
			LayoutInflater inflater, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_shelve, null);

			viewHolder = new ViewHolder(
					(TextView) convertView.findViewById(R.id.shelve_title),
					(HorizontalListView) convertView
							.findViewById(R.id.shelve_list_photos), position,
					mTsData);

			// apply a small spacing correction to the photo list edges
			viewHolder.lvPhotosList.setLRSpace(convertView.getResources()
					.getDimensionPixelSize(
							R.dimen.general_spacing_correction));

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ShelvePhotoAdapter adapter = new ShelvePhotoAdapter(
				convertView.getContext(), mShelveModel.getItems(),
				mImageOptions, mUserId, mApplication, mPhotoForegroundDrawable);
		viewHolder.lvPhotosList.setAdapter(adapter);

		// moveToX is called only for a positive stored offset, so a model with no saved scroll
		// leaves the strip alone.
		if (mShelveModel.getListScrollX() > 0) {
			viewHolder.lvPhotosList.moveToX(mShelveModel.getListScrollX());
		}

		viewHolder.lvPhotosList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (mDelegate != null
								&& mShelveModel.getItems().size() >= position) {
							// Passes the adapter id, which ShelvePhotoAdapter sets to the item's
							// id, together with the tapped item and its shelf.
							mDelegate.onShelveItemClick(id, mShelveModel
									.getItems().get(position), mShelveModel);
						}
					}
				});

		setShelveText(viewHolder.tvTitle, mShelveModel.getName(), getNormalShelveItemsCount(mShelveModel.getItems()));
		// keep the holder in sync with the row it currently shows
		viewHolder.position = position;
		viewHolder.tsData = mTsData;

		return convertView;
	}

    private static void setShelveText(TextView tv, String shelveName, int itemCount) {
    	// The hint is added only for these two names, matched ignoring case. For "Intimates" with
    	// 4 normal items the text is "Intimates (4) (private unless shared)". The span then runs
    	// from 13 to 37, the last 24 characters, drawn in FTN46.otf at 13dp converted to pixels.
    	String hintText = " (private unless shared)";
        if ("underwear".equalsIgnoreCase(shelveName) || "intimates".equalsIgnoreCase(shelveName)) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(shelveName + " (" + itemCount + ")" );
            ssb.append(hintText);

            int lastCharIndex = ssb.length();
            int firstCharIndex = lastCharIndex - hintText.length();
            CustomTypefaceSpan textSpan = new CustomTypefaceSpan("", Typefaces.get(tv.getContext(), "FTN46.otf"));
            textSpan.setTextSize(Utils.convertDpToPixel(13, tv.getContext()));

            ssb.setSpan(textSpan, firstCharIndex, lastCharIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(ssb);
        }
        else
            tv.setText(shelveName + " ("+ itemCount + ")");
    }

    /**
     * Counts only Normal-type items; for items [Normal, Normal, PlusSign] it returns 2.
     */
    private static int getNormalShelveItemsCount(ArrayList<IShelveItem> shelveItems) {
        int count = 0;
        for (int i = 0; i < shelveItems.size(); i++) {
        	if (shelveItems.get(i).getShelveItemType() == IShelveItem.ShelveItemType.Normal)
        		count++;
        }
        return count;
    }

	@Override
	public long getId() {
		// Always 0, so rows of this type can't be told apart by id.
		return 0;
	}

	@Override
	public int getViewType() {
		return mViewType;
	}

	/**
	 * Holds the row's views plus the position and creation time of the item that last bound it;
	 * both are rewritten in every getView.
	 */
	public static class ViewHolder {

		public HorizontalListView lvPhotosList;
		public int position; // position in listview
		public long tsData; // timestamp for the shelve model
		final TextView tvTitle;

		public ViewHolder(TextView tvTitle, HorizontalListView lvPhotosList,
				int position, long tsData) {
			this.tvTitle = tvTitle;
			this.lvPhotosList = lvPhotosList;
			this.position = position;
			this.tsData = tsData;
		}
	}// ViewHolder
	
	@Override
	public void setChecked(boolean isChecked) {
	}

	@Override
	public boolean getChecked() {
		return false;
	}

	
	/**
	 * Implemented by the host to react to a tapped photo; the row calls it only when a delegate
	 * was supplied.
	 */
	public interface ShelveItemCallbacks {
		public void onShelveItemClick(long id, IShelveItem shelveItem,
				ShelveModel shelveModel);
	}

}

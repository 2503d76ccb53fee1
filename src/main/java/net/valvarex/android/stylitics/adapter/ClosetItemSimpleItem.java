/*
 * Shows one closet item as a list row with its title, its image loaded through Universal Image
 * Loader, and a divider that is hidden on the last row. A ViewHolder on the row's tag avoids
 * repeated view lookups. The item acts as the row's click listener and passes each click to the
 * delegate with itself, so the delegate can read the model through getClosetItem.
 */
package net.valvarex.android.stylitics.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.util.Typefaces;

public class ClosetItemSimpleItem implements IComplexListItem, View.OnClickListener {
	private ClosetItemModel mItem;
	private int mViewType;
	private DisplayImageOptions mImageOptions;
	private ComplexListAdapter.ComplexListCallbacks mDelegate;
	/**
	 * True only for the final row, whose bottom divider is hidden.
	 */
	private boolean mIsLast = false;

	public ClosetItemSimpleItem(int viewType, ClosetItemModel closetItem, DisplayImageOptions imageOptions, ComplexListAdapter.ComplexListCallbacks delegate, boolean isLast) {
		mViewType = viewType;
		mItem = closetItem;
		mImageOptions = imageOptions;
		mDelegate = delegate;
		mIsLast = isLast;
	}

	@Override
	public long getId() {
		// Always 0, so ids do not tell rows apart.
		return 0;
	}

	public ClosetItemModel getClosetItem() {
		return mItem;
	}

	@Override
	public int getViewType() {
		return mViewType;
	}

	@Override
	public View getView(int position, View convertView, LayoutInflater inflater, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_separator_close, parent, false);
			viewHolder = new ViewHolder(
					(PlusTextView) convertView.findViewById(R.id.item_title),
					(ImageView) convertView.findViewById(R.id.item_image),
					convertView.findViewById(R.id.divider1)
					);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Reassigned on every bind, so a recycled row's clicks report the item that bound it last.
		convertView.setOnClickListener(this);

		// Clears any compound drawables the reused view may carry.
		viewHolder.tv1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		// Applies the FTN75 font in normal style on every bind.
		viewHolder.tv1.setTypeface(Typefaces.get(convertView.getContext(), "FTN75.otf"), Typeface.NORMAL);
		viewHolder.tv1.setText(mItem.getTitle());
		// Loading is handed to the image loader singleton with the options passed to the
		// constructor.
		ImageLoader.getInstance().displayImage(mItem.getImageUrl(), viewHolder.img, mImageOptions);

		// Both branches set visibility, so a recycled row never keeps the wrong divider state.
		if(mIsLast){
			viewHolder.divider.setVisibility(View.GONE);
		}else{
			viewHolder.divider.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	@Override
	public void setChecked(boolean checked) {
	}

	@Override
	public boolean getChecked() {
		return false;
	}

	/**
	 * Does nothing when no delegate was supplied.
	 */
	@Override
	public void onClick(View v) {
		if (mDelegate != null) {
			mDelegate.onComplexListItemClick(v, this);
		}
	}

	private static class ViewHolder {
		final PlusTextView tv1;
		final ImageView img;
		final View divider;

		public ViewHolder(PlusTextView tv1, ImageView img, View divider) {
			this.tv1 = tv1;
			this.img = img;
			this.divider = divider;
		}
	}
}

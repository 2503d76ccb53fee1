/*
 * List row for a RecommendationModel. It shows the recommending user's avatar and full name, the
 * recommendation image, and, in details mode, its description. getView binds a recycled
 * list_item_recommendation view through a ViewHolder and loads both images with the same display
 * options. Taps on the avatar, the name or the image go, together with the item, to the
 * ComplexListCallbacks delegate given at construction. The delegate can reach the model through
 * getRecommendation.
 */
package net.valvarex.android.stylitics.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.CircularImageView;
import net.valvarex.android.stylitics.data.model.RecommendationModel;

public class RecommendationItem implements IComplexListItem, OnClickListener
{
	private int mViewType;

	private ComplexListAdapter.ComplexListCallbacks mDelegate;

	private DisplayImageOptions mImageOptions;

	private RecommendationModel mRecommendation;

	/**
	 * detailsMode is fixed here and is the first condition for showing the description in getView.
	 */
	public RecommendationItem(final int vtype, final RecommendationModel recommendation, final DisplayImageOptions imageOptions, final ComplexListAdapter.ComplexListCallbacks delegate,
	        final boolean detailsMode)
	{
		mViewType = vtype;

		mRecommendation = recommendation;
		mImageOptions = imageOptions;
		mDelegate = delegate;
		mDetailsMode = detailsMode;
	}

	public RecommendationModel getRecommendation()
	{
		return mRecommendation;
	}

	@Override
	public long getId()
	{
		// The row id comes from the model, so the recommendation must be non-null.
		return mRecommendation.getId();
	}

	@Override
	public int getViewType()
	{
		return mViewType;
	}

	private boolean mDetailsMode = false;

	@Override
	public View getView(int position, View convertView, final LayoutInflater inflater, final ViewGroup container)
	{
		ViewHolder viewHolder;

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_item_recommendation, null);
			viewHolder = new ViewHolder(
			        (CircularImageView) convertView.findViewById(R.id.image_profile)
			        , (TextView) convertView.findViewById(R.id.text1)
			        , (ImageView) convertView.findViewById(R.id.image)
			        , (TextView) convertView.findViewById(R.id.text2)
			        , convertView.findViewById(R.id.divider2)
			        , convertView.findViewById(R.id.divider1)
			);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Description is shown only in details mode and when it has visible text
		if (mDetailsMode && mRecommendation.getDescription() != null && !TextUtils.isEmpty(mRecommendation.getDescription().trim()))
		{
			viewHolder.tvDescription.setVisibility(View.VISIBLE);
			viewHolder.dividerDescription.setVisibility(View.VISIBLE);
			viewHolder.tvDescription.setText(mRecommendation.getDescription());
		}
		else
		{
			// Both views are hidden explicitly, so a reused row that last showed a description in
			// details mode drops it.
			viewHolder.tvDescription.setVisibility(View.GONE);
			viewHolder.dividerDescription.setVisibility(View.GONE);
		}
		// The border is set again on every bind rather than only at inflation.
		viewHolder.ivAvatar.setBorderColor(Color.parseColor("#686260"));
		viewHolder.ivAvatar.setBorderWidth(1);
		// The avatar and the recommendation image share mImageOptions, so both get the same
		// placeholder and caching settings.
		ImageLoader.getInstance().displayImage(mRecommendation.getUserAvatarUrl(), viewHolder.ivAvatar, mImageOptions);
		viewHolder.tvName.setText(mRecommendation.getUserNameFull());

		ImageLoader.getInstance().displayImage(mRecommendation.getImageUrl(), viewHolder.ivCollage, mImageOptions);

		// Listeners are rebound each time, so a recycled row reports clicks for this item.
		viewHolder.tvName.setOnClickListener(this);
		viewHolder.ivAvatar.setOnClickListener(this);
		viewHolder.ivCollage.setOnClickListener(this);

		return convertView;
	}

	/**
	 * Checked state is not kept: setChecked does nothing and getChecked always returns false.
	 */
	@Override
	public void setChecked(boolean checked)
	{
	}

	@Override
	public boolean getChecked()
	{
		return false;
	}

	private static class ViewHolder
	{
		final CircularImageView ivAvatar;
		final TextView tvName;
		final ImageView ivCollage;
		final TextView tvDescription;
		final View dividerDescription;
		final View divider;

		public ViewHolder(final CircularImageView ivAvatar, final TextView tvName, final ImageView ivCollage, final TextView tvDescription,
		        final View dividerDescription, final View divider)
		{
			super();
			this.ivAvatar = ivAvatar;
			this.tvName = tvName;
			this.ivCollage = ivCollage;
			this.tvDescription = tvDescription;
			this.dividerDescription = dividerDescription;
			this.divider = divider;
		}
	}

	/**
	 * Only the image, name and avatar ids reach the delegate; any other view is ignored. A null
	 * delegate drops the click.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.image:
			case R.id.text1:
			case R.id.image_profile:
				if (mDelegate != null)
				{
					mDelegate.onComplexListItemClick(v, this);
				}
				break;
			default:
				break;
		}
	}
}

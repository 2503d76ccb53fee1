/*
 * Profile header row for a multi-type list. It binds a UserModel's full name, a follow label and a
 * bordered circular avatar into list_item_profile_bar, and reports taps on those three views to a
 * ProfileBarCallbacks delegate. The avatar placeholder is chosen from the user's gender. getId
 * returns the user's id, so the item needs a non-null user from construction on.
 */
package net.valvarex.android.stylitics.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.activity.HelperProfilebar;
import net.valvarex.android.stylitics.custom.CircularImageView;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;

public class ProfileBarItem implements IComplexListItem, OnClickListener
{
	private int mViewType;

	private ProfileBarCallbacks mDelegate;

	/**
	 * Set by the constructor and by setImageOptions, but getView builds its own options for the
	 * avatar instead of reading this.
	 */
	private DisplayImageOptions mImageOptions;

	private UserModel mUser;

	public void setImageOptions(DisplayImageOptions options)
	{
		mImageOptions = options;
	}

	public void setDelegate(ProfileBarCallbacks delegate)
	{
		mDelegate = delegate;
	}

	public ProfileBarItem(final int vtype, final UserModel user, final DisplayImageOptions imageOptions)
	{
		mViewType = vtype;

		mUser = user;
		mImageOptions = imageOptions;
	}

	@Override
	public long getId()
	{
		return mUser.getId();
	}

	@Override
	public int getViewType()
	{
		return mViewType;
	}

	@Override
	public View getView(int position, View convertView, final LayoutInflater inflater, final ViewGroup container)
	{
		ViewHolder viewHolder;

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_item_profile_bar, container, false);
			viewHolder = new ViewHolder(
			        (CircularImageView) convertView.findViewById(R.id.image_profile)
			        , (PlusTextView) convertView.findViewById(R.id.text1_profile)
			        , (PlusTextView) convertView.findViewById(R.id.follow_profile)
			);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Name, listeners, border and label are all set on every bind, so a recycled row shows
		// only this user's data.
		viewHolder.tv1.setText(mUser.getNameFull());

		viewHolder.tvFollow.setOnClickListener(this);
		viewHolder.tv1.setOnClickListener(this);
		viewHolder.imageViewAvatar.setBorderColor(Color.parseColor("#686260"));
		viewHolder.imageViewAvatar.setBorderWidth(1);
		viewHolder.imageViewAvatar.setOnClickListener(this);

		// The label reflects the follow state at bind time. Clicks do not change mUser, so the
		// label changes only after the model changes and the row is bound again.
		if (mUser.isFollowed())
		{
			viewHolder.tvFollow.setText("- UNFOLLOW");
		}
		else
		{
			viewHolder.tvFollow.setText("+ FOLLOW");
		}

		// Placeholder avatar depends on the user's gender
		boolean isEmptyAvatar = HelperProfilebar.isMissingAvatar(mUser.getAvatarUrl());
		// Male users get the male placeholder. Any other gender value, null included, takes the
		// female branch.
		if (mUser.getGender() == UserModel.Gender.Male)
		{
			// The third builder argument is false for a missing avatar and true otherwise, and an
			// empty URI replaces a missing URL.
			ImageLoader.getInstance()
			        .displayImage(isEmptyAvatar ? "" : mUser.getAvatarUrl(), viewHolder.imageViewAvatar,
			                ImageLoaderHelper.getDisplayOptionsDefaultBuilder(R.drawable.empty_profile_male, null, isEmptyAvatar ? false : true).build());
		}
		else
		{
			ImageLoader.getInstance()
			        .displayImage(isEmptyAvatar ? "" : mUser.getAvatarUrl(), viewHolder.imageViewAvatar,
			                ImageLoaderHelper.getDisplayOptionsDefaultBuilder(R.drawable.empty_profile_female, null, isEmptyAvatar ? false : true).build());
		}

		return convertView;
	}

	private static class ViewHolder
	{
		final CircularImageView imageViewAvatar;
		final PlusTextView tv1;
		final PlusTextView tvFollow;

		public ViewHolder(final CircularImageView image, final PlusTextView tv1, final PlusTextView tvFollow)
		{
			super();
			imageViewAvatar = image;
			this.tv1 = tv1;
			this.tvFollow = tvFollow;
		}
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

	/**
	 * Only the three view ids bound in getView reach the delegate. The delegate receives just the
	 * view, so it must tell the action apart by the view's id.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.image_profile:
			case R.id.text1_profile:
			case R.id.follow_profile:
				if (mDelegate != null)
				{
					mDelegate.onProfileBarViewClick(v);
				}
				break;
			default:
				break;
		}

	}

	public interface ProfileBarCallbacks
	{
		public void onProfileBarViewClick(final View v);
	}

}

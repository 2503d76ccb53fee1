/*
 * Models one person row in a multi-type list. It holds a user's id, name, follower count, avatar
 * URL and follow state, taken from raw values, a UserModel or a UserShortModel. Display flags set
 * before binding (circular avatar, divider, second line, layout mode, button text) decide which
 * child views of list_item_people are shown. The item registers itself as click listener on the
 * button, the name and the avatar. It forwards each click, together with itself, to the delegate,
 * which can read getId, getTag or isFollowing to act on the person.
 */
package net.valvarex.android.stylitics.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.activity.HelperProfilebar;
import net.valvarex.android.stylitics.custom.CircularImageView;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.data.model.UserShortModel;

public class PeopleItem implements IComplexListItem, OnClickListener
{
	private long mId;

	private int mViewType = 0;

	/**
	 * Free caller data attached to the item; nothing here reads it.
	 */
	private Object mTag;

	private DisplayImageOptions mImageOptions;

	public void setTag(Object tag)
	{
		mTag = tag;
	}

	public Object getTag()
	{
		return mTag;
	}

	@Override
	public long getId()
	{
		return mId;
	}

	public void setImageDisplayOptions(DisplayImageOptions options)
	{
		mImageOptions = options;
	}

	@Override
	public int getViewType()
	{
		return mViewType;
	}

	/**
	 * This constructor leaves mGender at Female and mLoggedUserId at 0, so in FOLLOW mode the
	 * button is hidden only when id is 0.
	 */
	public PeopleItem(final int vtype, final long id, final String name, final int followersCount, final String avatarUrl, final boolean isFollowing)
	{
		mViewType = vtype;
		mId = id;
		mName = name;
		mFollowersCount = followersCount;
		mImageUrl = avatarUrl;
		mIsFollowing = isFollowing;
	}

	/**
	 * Takes only the first name, whereas the UserShortModel constructor takes the full name.
	 */
	public PeopleItem(final int vtype, final UserModel model, final long loggedUserId)
	{
		mViewType = vtype;

		mId = model.getId();
		mName = model.getNameFirst();
		mFollowersCount = model.getFollowersCount();
		mImageUrl = model.getAvatarUrl();
		mIsFollowing = model.isFollowed();
		mGender = model.getGender();

		mLoggedUserId = loggedUserId;
	}

	public PeopleItem(final int vtype, final UserShortModel model, final long loggedUserId)
	{
		mViewType = vtype;

		mId = model.getId();
		mName = model.getFullName();
		mFollowersCount = model.getFollowersCount();
		mImageUrl = model.getAvatarUrl();
		mIsFollowing = model.isFollowed();
		mGender = model.getGender();

		mLoggedUserId = loggedUserId;
	}

	private boolean mIsFollowing;
	/**
	 * Compared with mId in FOLLOW mode to hide the follow button on the logged user's own row; it
	 * stays 0 when not given.
	 */
	private long mLoggedUserId = 0;
	private String mName;
	private int mFollowersCount;
	private String mImageUrl;
	/**
	 * Default when a constructor sets no gender; getView does not read it.
	 */
	private UserModel.Gender mGender = UserModel.Gender.Female;

	private boolean mShowSecondLine = false;
	private boolean mCircularMode = false;
	/**
	 * Kept for callers only; getView does not use it.
	 */
	private String mExternalId = "";

	public UserModel.Gender getGender()
	{
		return mGender;
	}

	public void setGender(UserModel.Gender gender)
	{
		mGender = gender;
	}

	private PeopleItemCallbacks mDelegate;

	public void setDelegate(PeopleItemCallbacks callback)
	{
		mDelegate = callback;
	}

	public boolean isFollowing()
	{
		return mIsFollowing;
	}

	public void setIsFollowing(boolean isFollowing)
	{
		mIsFollowing = isFollowing;
	}

	public enum LAYOUT_MODE
	{
		FOLLOW, CUSTOM
	}

	/**
	 * FOLLOW shows a follow/unfollow toggle. CUSTOM shows mButtonText, or hides the button when
	 * that text is null.
	 */
	private LAYOUT_MODE mLayoutMode = LAYOUT_MODE.FOLLOW;

	public LAYOUT_MODE getLayoutMode()
	{
		return mLayoutMode;
	}

	public void setLayoutMode(LAYOUT_MODE mode)
	{
		mLayoutMode = mode;
	}

	private boolean mShowDivider = false;

	public boolean isShowDivider()
	{
		return mShowDivider;
	}

	public void setShowDivider(boolean showDivider)
	{
		mShowDivider = showDivider;
	}

	public void setCircularMode(boolean enabled)
	{
		mCircularMode = enabled;
	}

	private String mButtonText = null;

	public String getButtonText()
	{
		return mButtonText;
	}

	public void setButtonText(String value)
	{
		mButtonText = value;
	}

	public void setShowSecondLine(boolean show)
	{
		mShowSecondLine = show;
	}

	public boolean isShowSecondLIine()
	{
		return mShowSecondLine;
	}

	public String getExternalId()
	{
		return mExternalId;
	}

	public void setExternalId(String value)
	{
		mExternalId = value;
	}

	public interface PeopleItemCallbacks
	{
		public void onPeopleItemClick(final View target, final PeopleItem item);
	}

	/**
	 * Every bind sets each visibility, text and listener in both branches, because a recycled view
	 * may still carry another item's state.
	 */
	@Override
	public View getView(int position, View convertView, final LayoutInflater inflater, final ViewGroup container)
	{

		ViewHolder viewHolder;

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_item_people, container, false);
			viewHolder = new ViewHolder(
			        (ImageView) convertView.findViewById(R.id.image)
			        , (CircularImageView) convertView.findViewById(R.id.image_circular)
			        , (PlusTextView) convertView.findViewById(R.id.text1)
			        , (PlusTextView) convertView.findViewById(R.id.text2)
			        , (PlusTextView) convertView.findViewById(R.id.follow)
			        , convertView.findViewById(R.id.divider1)
			);
			convertView.setTag(viewHolder);

		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Listeners are attached on each bind, so clicks on a reused view reach this item rather
		// than the view's earlier owner.
		viewHolder.btn.setOnClickListener(this);

		if (mCircularMode)
		{
			viewHolder.imageViewCircular.setOnClickListener(this);
			// The square image stays INVISIBLE, keeping its layout space, while the circular one
			// shows. In the other mode, the circular view is GONE.
			viewHolder.imageView.setVisibility(View.INVISIBLE);
			viewHolder.imageViewCircular.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.imageView.setOnClickListener(this);
			viewHolder.imageView.setVisibility(View.VISIBLE);
			viewHolder.imageViewCircular.setVisibility(View.GONE);
		}

		viewHolder.tv1.setOnClickListener(this);

		// An avatar that HelperProfilebar reports as missing is passed to the loader as an empty
		// URI instead of its stored value.
		boolean isEmptyAvatar = HelperProfilebar.isMissingAvatar(mImageUrl);
		ImageLoader.getInstance()
		        .displayImage(isEmptyAvatar ? "" : mImageUrl, mCircularMode ? viewHolder.imageViewCircular : viewHolder.imageView, mImageOptions);

		if (isShowDivider())
		{
			viewHolder.divider.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.divider.setVisibility(View.INVISIBLE);
		}

		viewHolder.tv1.setText(mName);
		if (isShowSecondLIine())
		{
			viewHolder.tv2.setVisibility(View.VISIBLE);
			// getQuantityString picks the plural form from mFollowersCount and also formats the
			// number into it. For example, 1 selects the singular form and 5 the plural form.
			viewHolder.tv2.setText(convertView.getResources().getQuantityString(R.plurals.number_followers, mFollowersCount, mFollowersCount));
		}
		else
		{
			viewHolder.tv2.setVisibility(View.GONE);
		}

		if (getLayoutMode() == LAYOUT_MODE.CUSTOM)
		{
			// Only null hides the button; an empty string still shows it.
			if (getButtonText() != null)
			{
				viewHolder.btn.setVisibility(View.VISIBLE);
				viewHolder.btn.setText(getButtonText());
			}
			else
			{
				viewHolder.btn.setVisibility(View.GONE);
			}
		}
		else
		{
			// No follow button on the logged user's own entry
			if (mId != mLoggedUserId)
			{
				viewHolder.btn.setVisibility(View.VISIBLE);
				// Following shows "- " plus the uppercased unfollow string in gray. Otherwise it
				// shows "+ " plus the uppercased follow string in light pink.
				viewHolder.btn.setText(mIsFollowing ? "- " + convertView.getResources().getString(R.string.unfollow).toUpperCase() : "+ "
				        + convertView.getResources().getString(R.string.follow).toUpperCase());
				viewHolder.btn.getContext();
				viewHolder.btn.setTextColor(mIsFollowing ? convertView.getResources().getColor(R.color.text_gray) : convertView.getResources().getColor(R.color.text_pink_light));
			}
			else
			{
				viewHolder.btn.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Checked state is not kept: setChecked ignores its argument and getChecked always returns
	 * false.
	 */
	@Override
	public void setChecked(boolean checed)
	{
	}

	@Override
	public boolean getChecked()
	{
		return false;
	}

	private static class ViewHolder
	{
		final ImageView imageView;
		final CircularImageView imageViewCircular;
		final PlusTextView tv1;
		final PlusTextView tv2;
		final PlusTextView btn;
		final View divider;

		public ViewHolder(final ImageView view1, final CircularImageView view1Circular, final PlusTextView tv1, final PlusTextView tv2, final PlusTextView btn, final View divider)
		{
			super();
			this.imageView = view1;
			this.imageViewCircular = view1Circular;
			this.tv1 = tv1;
			this.tv2 = tv2;
			this.btn = btn;
			this.divider = divider;
		}
	}

	/**
	 * The button, the name and the shown avatar all lead here. The delegate tells them apart by
	 * the target view. Without a delegate, the click is dropped.
	 */
	@Override
	public void onClick(View v)
	{
		if (mDelegate != null)
		{
			mDelegate.onPeopleItemClick(v, this);
		}
	}
}

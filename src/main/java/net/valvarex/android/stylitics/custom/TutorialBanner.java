/*
 * Shows a one-time tutorial banner inside a parent container and records, per user, that it was
 * dismissed. showAndProcess checks the shown state, inflates the layout for the banner type
 * through inflateAndShow, and wires the OK button to markAsShownAndRemove. That call fades the
 * container out and clears it while saving the setting. The shown state comes first from a static
 * map and then from the settings table. The map is shared by every instance and keyed by user id
 * followed by banner type.
 */
package net.valvarex.android.stylitics.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.HashMap;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.data.DbDataHelper;
import net.valvarex.android.stylitics.data.model.GeneralSettingsModel;
import net.valvarex.android.stylitics.util.Utils;

public class TutorialBanner
{
	public static final String BANNER_ITEMS = "banner_items";
	
	public static final String BANNER_OUTFITS = "banner_outfits";

	public static final String BANNER_LOOKBOOK = "banner_lookbook";

	/**
	 * Holds only true values, keyed like "42banner_items" for user 42. Lives for the process, so a
	 * DB lookup happens at most once per key after a true result.
	 */
	private static HashMap<String, Boolean> mMapShownBanner = new HashMap<String, Boolean>();

	/**
	 * Lets the owner react to clicks on the banner's OK button when the banner was shown through
	 * inflateAndShow alone.
	 */
	public interface TutorialBannerCallbacks
	{
		void onTutorialViewClick(View clickedView, TutorialBanner self);
	}
	
	private String mBannerType;
	
	private Context mCtx;

	private TutorialBannerCallbacks mDelegate;

	private StyliticsApplication mApplication;
	private ViewGroup mParentContainer;
	
	private View.OnClickListener onViewClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mDelegate != null)
				mDelegate.onTutorialViewClick(v, TutorialBanner.this);
		}
	};

	public String getBannerType()
	{
		return mBannerType;
	}
	
	public TutorialBanner(Context ctx, String bannerType,
			ViewGroup parentContainer,
			StyliticsApplication application,
			TutorialBannerCallbacks delegate)
	{
		this.mCtx = ctx;
		this.mBannerType = bannerType;
		this.mParentContainer = parentContainer;
		this.mApplication = application;
		this.mDelegate = delegate;
	}
	
	/**
	 * True only when the container exists, is VISIBLE and still holds inflated children; after
	 * hideAndRemove finishes it has none.
	 */
	public boolean isShowing()
	{
		return (mParentContainer != null
				&& mParentContainer.getVisibility() == View.VISIBLE
				&& mParentContainer.getChildCount() > 0);
	}

	/**
	 * Does nothing if the banner is already recorded as shown. The listener set here replaces the
	 * delegate listener that inflateAndShow put on the same button, so in this path the delegate
	 * is not told of the click.
	 */
	public void showAndProcess(final DbDataHelper db, final long loggedUserId)
	{
		if (!isBannerShown(db, loggedUserId))
		{
			View inflatedView = inflateAndShow();
			View button = (inflatedView != null) ? inflatedView.findViewById(R.id.button_ok) : null;
			if (button != null)
			{
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						TutorialBanner.this.markAsShownAndRemove(db, loggedUserId);
					}
				});
			}
		}
	}

	/**
	 * Because inflate is called with attachToRoot true, it returns the parent container itself. So
	 * result is mParentContainer, and findViewById searches the whole container. For an unknown
	 * type, result stays null, yet the container is still made opaque and visible.
	 */
	@SuppressWarnings("deprecation")
	public View inflateAndShow()
	{
		View result = null;

		if (mParentContainer != null) {

			if (BANNER_LOOKBOOK.equals(mBannerType)) {
				LayoutInflater li = LayoutInflater.from(mCtx);
				result = li.inflate(
						R.layout.tutorial_banner_lookbook,
						mParentContainer,
						true);

				// The lookbook banner uses the items background whatever the user's gender.
				setBackground(R.drawable.banner_items_bg,
						result.findViewById(R.id.container_banner));

				View button = result.findViewById(R.id.button_ok);
				if (button != null)
					button.setOnClickListener(onViewClick);

			} else if (BANNER_ITEMS.equals(mBannerType)) {
				LayoutInflater li = LayoutInflater.from(mCtx);
				result = li.inflate(
						R.layout.tutorial_banner_items,
						mParentContainer,
						true);

				// A gender of exactly "male", in any letter case, picks the male drawable; any
				// other value, including null, gets the default.
				if ("male".equalsIgnoreCase(mApplication.getLoginData().getGender()))
					setBackground(R.drawable.banner_items_bg_male,
							result.findViewById(R.id.container_banner));
				else
					setBackground(R.drawable.banner_items_bg,
							result.findViewById(R.id.container_banner));

				View button = result.findViewById(R.id.button_ok);
				if (button != null)
					button.setOnClickListener(onViewClick);

			} else if (BANNER_OUTFITS.equals(mBannerType)) {
				LayoutInflater li = LayoutInflater.from(mCtx);
				result = li.inflate(
						R.layout.tutorial_banner_outfits,
						mParentContainer,
						true);

				if ("male".equalsIgnoreCase(mApplication.getLoginData().getGender()))
					setBackground(R.drawable.banner_outfits_bg_male,
							result.findViewById(R.id.container_banner));
				else
					setBackground(R.drawable.banner_outfits_bg,
							result.findViewById(R.id.container_banner));

				View button = result.findViewById(R.id.button_ok);
				if (button != null)
					button.setOnClickListener(onViewClick);
			}

			// Making the container clickable stops touches from falling through to views beneath
			// the banner.
			if (result != null)
				result.setClickable(true);

			// Alpha is reset to 1 because a previous hideAndRemove leaves the container at 0.
			mParentContainer.setAlpha(1f);
			mParentContainer.setVisibility(View.VISIBLE);
		}

		return result;
	}

	public void hideAndRemove()
	{
		if (mParentContainer != null)
		{
			View v = mParentContainer.findViewById(R.id.rotate);
			ValueAnimator rotate = null;
			if (v != null)
			{
				// Rotates to 360 degrees with the default duration; plays only when the layout has
				// a view with id rotate.
				rotate = ObjectAnimator.ofFloat(v, "rotation", 360f);
				rotate.setInterpolator(new DecelerateInterpolator());
			}

			// Animates the container's alpha to 0 over 1000 ms. Only at the end is the container
			// hidden and emptied, so isShowing stays true during the fade.
			ValueAnimator fadeIn = ObjectAnimator.ofFloat(mParentContainer,
					"alpha", 0f);
			fadeIn.setDuration(1000);

			fadeIn.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mParentContainer.setVisibility(View.GONE);
					mParentContainer.removeAllViews();
				}
			});

			if (rotate != null)
			{
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.play(rotate).before(fadeIn);
				animatorSet.start();
			} else
			{
				fadeIn.start();
			}
		}
	}

	/**
	 * hideAndRemove only starts an animation, but the setting is written right away, so the banner
	 * counts as shown before it disappears.
	 */
	public void markAsShownAndRemove(DbDataHelper db, long loggedUserId)
	{
		hideAndRemove();
		markAsShown(db, loggedUserId);
	}

	public void markAsShown(DbDataHelper db, long loggedUserId)
	{
		// The cache is updated only when saveSetting reports a positive result; otherwise the next
		// isBannerShown goes back to the database.
		if (GeneralSettingsModel.saveSetting(db, loggedUserId,
				getBannerType(), "true") > 0)
		{
			mMapShownBanner.put(loggedUserId + getBannerType(), true);
		}
	}

	/**
	 * Defaults to true so a cached key returns without a query. A missing row, or a value other
	 * than "true" in any case, gives false and is not cached, so the query repeats on each call.
	 */
	public boolean isBannerShown(DbDataHelper db, long loggedUserId)
	{
		boolean result = true;

		if (!mMapShownBanner.containsKey(loggedUserId + getBannerType()))
		{
			GeneralSettingsModel generalSettings = GeneralSettingsModel
					.selectSetting(db, loggedUserId, getBannerType());
			if (generalSettings != null
					&& "true".equalsIgnoreCase(generalSettings.getValue()))
			{
				mMapShownBanner.put(loggedUserId + getBannerType(), true);
			}
			else
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 * Loads the drawable in RGB565 via Utils; skipped when the layout has no container_banner
	 * view.
	 */
	private static void setBackground(int backgroundId, View v)
	{
		if (v != null) {
			v.setBackgroundDrawable(Utils.loadBitmapDrawableRGB565(
					v.getContext(), backgroundId));
		}
	}
}

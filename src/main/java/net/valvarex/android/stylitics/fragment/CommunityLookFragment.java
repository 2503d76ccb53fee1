/*
 * Shows one outfit from the mLookModel either as a compact tile or as a detail view with the
 * owner's avatar and name. In both forms it switches between a cover photo and a collage of the
 * outfit's closet items. The host activity must implement the callback interface. onCreateView
 * restores the position, then asks the host through initFragment to call fullInit with the look,
 * layout mode, application and image options. Taps on the title, avatar or collage mask go back to
 * the host; in the large layout, taps on collage items open item screens directly.
 */
package net.valvarex.android.stylitics.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.activity.HelperOutfitAddEdit;
import net.valvarex.android.stylitics.activity.HelperProfilebar;
import net.valvarex.android.stylitics.activity.ItemActivity2;
import net.valvarex.android.stylitics.activity.PublicItemActivity2;
import net.valvarex.android.stylitics.custom.CheckableImageButton;
import net.valvarex.android.stylitics.custom.CircularImageView;
import net.valvarex.android.stylitics.custom.CollageView;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.CollageViewEntryModel;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;

public class CommunityLookFragment extends BaseFragment implements View.OnClickListener {
	
	/**
	 * Any layout mode other than MODE_LAYOUT_LARGE, including values not declared here, produces
	 * the small view.
	 */
	public static final int MODE_LAYOUT_SMALL = 1;
	public static final int MODE_LAYOUT_LARGE = 2;
	private int mLayoutMode = MODE_LAYOUT_SMALL;
	
	private int mPosition;
	private OutfitModel mLookModel;
	private CommunityLookFragmentCallbacks mDelegate;
	/**
	 * Shared by both layouts and flipped by the cover button; it starts true, so a look that has a
	 * cover photo shows the photo first.
	 */
	private boolean mShowingCover = true;
	private DisplayImageOptions mImageOptions;
	/**
	 * Set only by fullInit, separately from the mApplication field that BaseFragment fills in
	 * onCreate.
	 */
	private StyliticsApplication mApplicaiton;

	public interface CommunityLookFragmentCallbacks {
		public void initFragment(CommunityLookFragment fragment);
		public void onViewClicked(View view, OutfitModel lookModel);
	}
	
	/**
	 * Only the position is set here; the look and display settings arrive through fullInit when
	 * the host handles initFragment.
	 */
	public static CommunityLookFragment newInstance(int position) {
		CommunityLookFragment newItemFragment = new CommunityLookFragment();
		newItemFragment.setPosition(position);
		return newItemFragment;
	}
	
	public void fullInit(OutfitModel lookModel, int layoutMode, StyliticsApplication application, DisplayImageOptions imageOptions) {
		this.mLookModel = lookModel;
		this.mLayoutMode = layoutMode;
		this.mImageOptions = imageOptions;
		this.mApplicaiton = application;
	}
	
	public int getPosition() {
		return mPosition;
	}
	
	public void setPosition(int position) {
		this.mPosition = position;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// The cast makes a host without the interface fail at attach time with a descriptive
			// message instead of at first use.
			mDelegate = (CommunityLookFragmentCallbacks)activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString()
                    + " must implement CommunityLookFragmentCallbacks");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The position is restored before initFragment so the host can use getPosition to choose
		// which look to pass to fullInit.
		stateFromBundle(savedInstanceState);
		mDelegate.initFragment(this);
		
		if(mLookModel != null) {
			if(MODE_LAYOUT_LARGE == mLayoutMode) {
				return getViewLarge(inflater, container, savedInstanceState);
			} else {
				return getViewSmall(inflater, container, savedInstanceState);
			}
		} else {
			// If the host never supplied a look, the fragment shows no view.
			return null;
		}
	}
	
	private View getViewSmall(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Used as equal padding on all four sides of the cover button.
		int gneralSpacing = container.getResources().getDimensionPixelSize(R.dimen.general_spacing);
		
		final CollageView collageView = new CollageView(inflater.getContext());
		final ArrayList<ClosetItemModel> closetItems = mLookModel.getClosetItems();
		ArrayList<CollageViewEntryModel> collageElements = new ArrayList<CollageViewEntryModel>();
		if(closetItems != null) {
			for(ClosetItemModel closetItem : closetItems) {
				collageElements.add(new CollageViewEntryModel(closetItem.getId(), closetItem.getImageUrl()));
			}
		}
		
		collageView.setImageDisplayOption(mImageOptions);
		collageView.setCollageItems(collageElements);
		
		// A FrameLayout draws later children on top and gives them touches first, so this overlay
		// catches taps over the collage and cover image and sends them to onClick. The cover
		// button, added after it, stays clickable.
		View mask = new View(inflater.getContext());
		mask.setId(R.id.collage_view_mask);
		mask.setOnClickListener(this);
		
	    final ImageView imageView = new ImageView(getActivity());
	    imageView.setId(R.id.image);
	    
	    final CheckableImageButton btnCover = new CheckableImageButton(getActivity());
	    btnCover.setId(R.id.action_cover_photo);
	    btnCover.setImageResource(R.drawable.icn_cover_photo);
	    btnCover.setBackgroundResource(R.drawable.grill_selector);
	    btnCover.setPadding(gneralSpacing, gneralSpacing, gneralSpacing, gneralSpacing);
	    FrameLayout.LayoutParams lpBtnCover = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	    lpBtnCover.gravity = Gravity.LEFT | Gravity.BOTTOM;
	    btnCover.setLayoutParams(lpBtnCover);
		
		FrameLayout flContainer = new FrameLayout(inflater.getContext());
		flContainer.addView(collageView);
		flContainer.addView(imageView);
		flContainer.addView(mask);
		flContainer.addView(btnCover);
		
		// The toggle is offered only when a cover photo exists; otherwise the collage is the only
		// content.
		if(!HelperOutfitAddEdit.isMissingCover(mLookModel.getCoverPhotoUrl())) {
			btnCover.setVisibility(View.VISIBLE);
			btnCover.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mShowingCover = !mShowingCover;
					updateToggleCoverPhoto(imageView, collageView);
				}
			});
			ImageLoader.getInstance().displayImage(mLookModel.getCoverPhotoUrl(), imageView, mImageOptions);
		} else {
			btnCover.setVisibility(View.GONE);
		}
		
		updateToggleCoverPhoto(imageView, collageView);
		
		return flContainer;
	}
	
	private View getViewLarge(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_communitylook_detail, container, false);
		final CollageView collageView = (CollageView)view.findViewById(R.id.collage_view);
		final CircularImageView ivProfilePhoto = (CircularImageView) view.findViewById(R.id.image_profile);
		final TextView tvTitle = (TextView) view.findViewById(R.id.text1);
		final ImageView ivCover = (ImageView) view.findViewById(R.id.image);
		final CheckableImageButton btnCover = (CheckableImageButton) view.findViewById(R.id.action_cover_photo);
		
		final ArrayList<ClosetItemModel> closetItems = mLookModel.getClosetItems();
		ArrayList<CollageViewEntryModel> collageElements = new ArrayList<CollageViewEntryModel>();
		if(closetItems != null) {
			for(ClosetItemModel closetItem : closetItems) {
				collageElements.add(new CollageViewEntryModel(closetItem.getId(), closetItem.getImageUrl()));
			}
		}
		
		collageView.setImageDisplayOption(mImageOptions);
		collageView.setCollageItems(collageElements);
		// Only the large layout wires item taps, so collage entries in the small view do not open
		// item screens.
		collageView.setDelegate(mCollageViewCallbacks);
		
		// User avatar
		ivProfilePhoto.setBorderColor(Color.parseColor("#686260"));
		ivProfilePhoto.setBorderWidth(1);
		ivProfilePhoto.setOnClickListener(this);
		
		if(mLookModel.getUser() != null) {
			boolean isMissingAvatar = HelperProfilebar.isMissingAvatar(mLookModel.getUser().getAvatarUrl());
			// For an avatar that is present while the device is online, the in-memory copy is
			// dropped so the image loader fetches the current one.
			if (!isMissingAvatar && NetworkHelper.isOnline(mApplicaiton)) {
				ImageLoaderHelper.removeFromMemoryCache(ImageLoader.getInstance(), mLookModel.getUser().getAvatarUrl());
			}
			// The placeholder drawable is chosen by the logged-in user's gender from the
			// application's login data, not by the gender of the look's owner.
			if("male".equalsIgnoreCase(mApplicaiton.getLoginData().getGender())) {
				ImageLoader.getInstance().displayImage(isMissingAvatar ? "" : mLookModel.getUser().getAvatarUrl(),
		    			ivProfilePhoto, 
		    			ImageLoaderHelper.getDisplayOptionsDefaultBuilder(R.drawable.empty_profile_male, null, !isMissingAvatar).build());
			} else {
				ImageLoader.getInstance().displayImage(isMissingAvatar ? "" : mLookModel.getUser().getAvatarUrl(),
		    			ivProfilePhoto, 
		    			ImageLoaderHelper.getDisplayOptionsDefaultBuilder(R.drawable.empty_profile_female, null, !isMissingAvatar).build());
			}
		}
		
		tvTitle.setOnClickListener(this);
		// The title is empty when the look has no user.
		tvTitle.setText(mLookModel.getUser() != null ? mLookModel.getUser().getFullName() : "" );
		
		//If the cover photo exist
		if(!HelperOutfitAddEdit.isMissingCover(mLookModel.getCoverPhotoUrl())) {
			btnCover.setVisibility(View.VISIBLE);
			btnCover.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mShowingCover = !mShowingCover;
					updateToggleCoverPhoto(ivCover, collageView);
				}
			});
			ImageLoader.getInstance().displayImage(mLookModel.getCoverPhotoUrl(), ivCover, mImageOptions);
		} else {
			btnCover.setVisibility(View.GONE);
		}
		
		updateToggleCoverPhoto(ivCover, collageView);
		
		return view;
	}
	
	/**
	 * Exactly one of the two views is visible: the cover image when the flag is set and the look
	 * has a cover photo, and the collage in every other case. A look without a cover therefore
	 * shows its collage whatever the flag says.
	 */
	private void updateToggleCoverPhoto(ImageView imageView, CollageView collageView) {
		boolean isMissingCover = HelperOutfitAddEdit.isMissingCover(mLookModel.getCoverPhotoUrl());
		if(mShowingCover && !isMissingCover) {
			imageView.setVisibility(View.VISIBLE);
			collageView.setVisibility(View.GONE);
		} else {
			imageView.setVisibility(View.GONE);
			collageView.setVisibility(View.VISIBLE);
		}
	}
	
	private CollageView.CollageViewCallbacks mCollageViewCallbacks = new CollageView.CollageViewCallbacks() {
		
		@Override
		public void onCollageItemClick(View v, CollageViewEntryModel collageViewElement) {
			// Stays 0 when fullInit supplied no application; the look then counts as the viewer's
			// own only if its user id is also 0.
			long userId = 0;
			if(mApplicaiton != null) {
				userId = mApplicaiton.getLoginData().getUserId();
			}
			//User's own outfit
			if(userId == mLookModel.getUserId()) {
				Intent notificationIntent = new Intent().setClass(getActivity(), ItemActivity2.class);
				// CLEAR_TOP with SINGLE_TOP reuses an ItemActivity2 already in the task and closes
				// the activities above it, instead of stacking another copy.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notificationIntent.putExtra("item_id", collageViewElement.getId());

                startActivity(notificationIntent);
			} else {
				Intent notificationIntent = new Intent().setClass(getActivity(), PublicItemActivity2.class);
				// REORDER_TO_FRONT brings an existing PublicItemActivity2 forward instead of
				// starting a second copy.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
		        		| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				notificationIntent.putExtra("item_id", collageViewElement.getId());
				
				notificationIntent.putExtra("user_id", mLookModel.getUserId());

                startActivity(notificationIntent);
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		// The title, avatar and collage mask all pass the view and the look to the host; other ids
		// are ignored.
		switch(v.getId()) {
			case R.id.text1:
			case R.id.image_profile:
			case R.id.collage_view_mask:{
				if(mDelegate != null) {
					mDelegate.onViewClicked(v, mLookModel);
				}
				break;
			}
				
			default:
				break;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		stateToBundle(outState);
	}
	
	/**
	 * Only the position is stored. The look, layout mode and image options are not saved, so
	 * onCreateView asks the host to supply them again.
	 */
	private void stateToBundle(Bundle bundle) {
		if (bundle != null) {
			bundle.putInt("position", mPosition);
		}
	}
	
	private void stateFromBundle(Bundle bundle) {
		if (bundle != null) {
			// A missing key gives position 0.
			mPosition = bundle.getInt("position", 0);
		}
	}
}

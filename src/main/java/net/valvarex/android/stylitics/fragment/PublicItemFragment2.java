/*
 * Shows another user's closet item: the owner's profile bar, the item details, its properties and
 * an empty outfits section, plus a button that adds the item to the viewer's wishlist or removes
 * it. How loading starts depends on what is known. With only an item id, it fetches the item and
 * then its owner. With a user id, it loads the user first. With a user model, it reads the item
 * from the local database and refreshes it from the web service. All responses come back through
 * onJSONReceived and onConnectionFailed, which branch on request-type ids. Wishlist and follow
 * changes update local state before the request and are undone if it fails. An item owned by the
 * logged-in user is handed over to ItemActivity2.
 */
package net.valvarex.android.stylitics.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.MalformedURLException;
import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.activity.BaseActivity;
import net.valvarex.android.stylitics.activity.BaseItemActivity;
import net.valvarex.android.stylitics.activity.HelperItemAddEdit;
import net.valvarex.android.stylitics.activity.HelperProfilebar;
import net.valvarex.android.stylitics.activity.ItemActivity2;
import net.valvarex.android.stylitics.activity.PublicClosetItemsActivity2;
import net.valvarex.android.stylitics.adapter.ComplexListAdapter;
import net.valvarex.android.stylitics.adapter.IComplexListItem;
import net.valvarex.android.stylitics.adapter.ItemDetailsItem;
import net.valvarex.android.stylitics.adapter.ProfileBarItem;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.data.model.WishlistItemModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicItemFragment2 extends ItemFragment2 implements ProfileBarItem.ProfileBarCallbacks {
	
	private PlusTextView mTvPrivate;
	/**
	 * Request-type ids for the wishlist add and remove calls. onJSONReceived and
	 * onConnectionFailed branch on them, so they must not collide with
	 * BaseItemActivity.SERVICE_GET_ITEM or the service ids.
	 */
	private int REQUEST_ADD_WISHLIST_ITEM = 150;
	private int REQUEST_DELETE_WISHLIST_ITEM = 151;
	
	private boolean mItemLoadedFromWS = false;
	
	public static PublicItemFragment2 newInstance(long itemId, long userId, UserModel user) {
		PublicItemFragment2 f = new PublicItemFragment2();
		 
        Bundle args = new Bundle();
        args.putLong("item_id", itemId);        
        args.putLong("user_id", userId);
        args.putParcelable("user", user);
        f.setArguments(args);
        
        return f;
    }
	
	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container,
 			Bundle savedInstanceState) {
 	
 		View inflatedView = super.onCreateView(inflater, container, savedInstanceState);
 		
 		// The view with the list-empty id holds the private-item notice that initViewsPrivate
 		// reveals.
 		mTvPrivate = (PlusTextView) inflatedView.findViewById(android.R.id.empty);
    	mTvPrivate.setText(getString(R.string.private_item));
    	mPbLoading = (LoadingView) inflatedView.findViewById(R.id.progress_loading);
    	mLv = (ListView) inflatedView.findViewById(android.R.id.list);
    	
    	mLv.setOnScrollListener(null);
    	// The wishlist button stays hidden until initViews finds a viewable item.
    	mButtonBlockAdd.setVisibility(View.GONE);
	
     	return inflatedView;
 	
 	}
	
	
	@Override
	protected void init() {
		// ComplexListAdapter is built with this count of row types.
		LIST_VIEW_TYPES = 7;
		
		// An item id of 0 means there is nothing to show, so the screen closes right away.
		if (mItemId == 0L) {
			Toast.makeText(getActivity(), getString(R.string.item_not_found), Toast.LENGTH_SHORT).show();
			getActivity().finish();
		} else {
			// mNetworkHelper carries the user, wishlist and follow requests, while mNetworkHelper2
			// carries only the item fetch.
			mNetworkHelper = new NetworkHelper(this);
			mNetworkHelper2 = new NetworkHelper(this);
			
			// Three starting points: nothing about the owner is known, only the owner's id is
			// known, or the owner model is already present.
			if (mUser == null && mUserId == 0L) {	//load all
				mPbLoading.setVisibility(View.VISIBLE);
				loadItemFromWs(mItemId);
			} else if (mUser == null) {	//load user
				mPbLoading.setVisibility(View.VISIBLE);
				loadUser(mUserId);
			} else {
				initUserReady(mUser);
			}
			
			// Each list load gets its own NetworkHelper that reports back to this fragment.
			HelperItemAddEdit.loadLikedItems(new NetworkHelper(this), mApplication);
			HelperItemAddEdit.loadWishlistedItems(new NetworkHelper(this), mApplication, false);
		}
	}


	@Override
	public void setAsCurrent() {
		// The adapter may still be null when the item has not loaded yet.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void initUserReady(UserModel user) {
		mUser = user;
		mUserId = mUser.getId();
		// An item already parsed from the web service is kept, and only otherwise is the local
		// database read.
		mItem = mItem == null 
				? getItemFromDb(mItemId, mUserId)
				: mItem;
		
		// A private item is shown only when the activity forces private viewing.
		boolean visible = mItem != null && (mItem.isPublic() || mItemActivity.getForceViewPrivate());
		
		if (visible && mItem.getId() > 0)
			initViews();
		
		// The first call starts the web fetch. A later call, made after the item arrived, only
		// rebuilds the sections. In the item-id-only path, the item response loads the user, and
		// the user response lands here with mItemLoadedFromWS already true.
		if (!mItemLoadedFromWS) {
			loadItemFromWs(mItemId, mUserId);
		} else if (visible) {
			updateItemSpecificViews();
		}
	}

	private void loadUser(long userId) {
		HttpRequest request = new HttpRequest(StyliticsCommon.Services.USERS.url + "/" + userId)
		.setParameter("auth_token", mApplication.getLoginData().getToken());
		
		try {
			mNetworkHelper.loadURLString(request, StyliticsCommon.Services.USERS.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// A bad URL is routed as a USERS failure, which closes the activity unless the general
			// error handling takes it.
			onConnectionFailed(null, StyliticsCommon.Services.USERS.id, null);
		}
	}
	
	
	/**
	 * Request type BaseItemActivity.SERVICE_GET_ITEM marks this item fetch. force_view is sent only
	 * when the activity asks to show private items.
	 */
	protected void loadItemFromWs(long itemId) {
		HttpRequest request = new HttpRequest(StyliticsCommon.Services.USER_ITEM.url + "/" + itemId);
		request.setMethod(HttpRequest.REQUEST_METHOD.GET);
		request.setParameter("auth_token", mApplication.getUserToken());
		if (mItemActivity.getForceViewPrivate()) {
			request.setParameter("force_view", "true");
		}
		
		try {
			mNetworkHelper2.loadURLString(request, BaseItemActivity.SERVICE_GET_ITEM);
		} catch (MalformedURLException e) {
			// This failure path shows the not-available toast and closes the screen.
			onConnectionFailed(null, BaseItemActivity.SERVICE_GET_ITEM, null);
		}
	}
	
	private void initViews() {
		
		// Only the active fragment reports the item to the delegate.
		if (mDelegate != null && isActiveFragment()) {
				mDelegate.onClosetItemLoaded(mItem);
		}
		
		mButtonBlockAdd.setVisibility(View.VISIBLE);
		updateWishlistButton();
		
		// Each call starts a fresh list and adapter, so calling it again drops the old rows.
		mComplexItems = new ArrayList<IComplexListItem>();
    	mLv.setDivider(null);
    	mLv.setSelector(android.R.color.transparent);
    	mAdapter = new ComplexListAdapter(getActivity(), mComplexItems, LIST_VIEW_TYPES);
    	mLv.setAdapter(mAdapter);
    	 
    	updateItemSpecificViews();
	}
	
	private void prepareListSections() {		
	
		// remove from cache to get fresh new avatar
    	ImageLoaderHelper.removeFromMemoryCache(ImageLoader.getInstance(), mUser.getAvatarUrl());
    	
    	// 1. profile bar
    	ArrayList<IComplexListItem> data = new ArrayList<IComplexListItem>();
    	ProfileBarItem profileBar = new ProfileBarItem(LIST_TYPE_PROFILE, mUser, mImageOptions);
    	profileBar.setDelegate(this);
    	data.add(profileBar);
    	mMapListSections.put("profilebar", data);
    	
    	// 2. item details
    	data = new ArrayList<IComplexListItem>();
    	data.add(new ItemDetailsItem(LIST_TYPE_ITEM, mItem, mImageOptions, 
    			(BaseActivity) getActivity(), mApplication, ItemDetailsItem.MODE_USER_PUBLIC));
    	mMapListSections.put("item", data);
    	
    	// 3. item properties
    	data = new ArrayList<IComplexListItem>();
    	prepareItemProperties(mItem, data, getActivity(), null, true);
    	mMapListSections.put("properties", data);
    	
    	// 4. outfits
    	data = new ArrayList<IComplexListItem>();
    	// The outfits section is registered, but nothing is added to it here.
    	mMapListSections.put("outfits", data);
	}

	private void initViewsPrivate() {
		// The delegate receives a placeholder model that has only a title, so no private details
		// are passed on.
		if (mDelegate != null && isActiveFragment()) {
			// empty placeholder model carrying only a title
			ClosetItemModel item = new ClosetItemModel();
			item.setTitle(getString(R.string.item));
			
			mDelegate.onClosetItemLoaded(item);
		}
		
		mComplexItems = new ArrayList<IComplexListItem>();
		mLv.setDivider(null);
		
		ProfileBarItem profileBar = new ProfileBarItem(LIST_TYPE_PROFILE, mUser, mImageOptions);
    	profileBar.setDelegate(this);
    	mComplexItems.add(profileBar);
    	mAdapter = new ComplexListAdapter(getActivity(), mComplexItems, LIST_VIEW_TYPES);
    	mLv.setAdapter(mAdapter);
    	
    	mTvPrivate.setVisibility(View.VISIBLE);
    	// The top padding pushes the private notice below the profile bar row.
    	mTvPrivate.setPadding(0, getResources().getDimensionPixelSize(R.dimen.profilebar_height), 0, 0);
    	// Zero is a transparent color, for both the background and the cache hint.
    	mLv.setBackgroundColor(0);
		mLv.setCacheColorHint(0);		
	}
	
	
	@Override
	protected void updateItemSpecificViews() {
		// Sections are rebuilt only when both a valid item and its owner are known, but the list
		// refresh always runs.
		if (mItem != null && mItem.getId() > 0 && mUser != null) {
			prepareListSections();
		}
		
		updateListSections();
        
	}
	
	private void wishlistItem(ClosetItemModel item, boolean addToWishlist) {
    	if (addToWishlist) {
    		// Adding is a POST to the wishlist endpoint, and removing is a DELETE on that endpoint
    		// followed by the item id.
    		HttpRequest request = new HttpRequest(StyliticsCommon.Services.ITEM_WISHLIST.url);
    		request.setMethod(HttpRequest.REQUEST_METHOD.POST);
    		request.setParameter("item_id", item.getId());
            request.setParameter("auth_token", mApplication.getUserToken());
            
            try {
            	mNetworkHelper.loadURLString(request, REQUEST_ADD_WISHLIST_ITEM);
    		} catch (MalformedURLException e) {
    			onConnectionFailed(null, REQUEST_ADD_WISHLIST_ITEM, null);
    		}
    	} else {
    		HttpRequest request = new HttpRequest(StyliticsCommon.Services.ITEM_WISHLIST.url + "/" + item.getId());
    		request.setMethod(HttpRequest.REQUEST_METHOD.DELETE);
    		request.setParameter("item_id", item.getId());
            request.setParameter("auth_token", mApplication.getUserToken());
            
            try {
            	mNetworkHelper.loadURLString(request, REQUEST_DELETE_WISHLIST_ITEM);
    		} catch (MalformedURLException e) {
    			onConnectionFailed(null, REQUEST_DELETE_WISHLIST_ITEM, null);
    		}
    	}
    }
	
	
	@Override
	public void onJSONReceived(JSONObject jsonObj, Integer requestType, Object tag) {
		// Responses arriving after the fragment is detached are ignored.
		if (!isAdded())
			return;
		
		if (requestType == BaseItemActivity.SERVICE_GET_ITEM) {
			ClosetItemModel oldItem = mItem;
			mItem = ClosetItemModel.fromJsonWithNomenclatures(jsonObj, mDbHelper);
			
			// A parsed id of 0 means the response held no usable item.
			if (mItem.getId() > 0) {
			
				// The viewer owns this item, so the owner's item screen replaces this one.
				if (mItem.getUserId() == mApplication.getLoginData().getUserId()) {
					ItemActivity2.startItemActivity(getActivity(), mItem.getId());
					getActivity().finish();
				} else {
					mItemLoadedFromWS = true;
					
					// In the item-id-only path, the owner is learned from the item itself.
					if (mUserId == 0L && mUser == null) {
						mUserId = mItem.getUserId();
						loadUser(mUserId);
					}
					
					// The local copy is rewritten only when an item with a positive id was already
					// held.
					if (oldItem != null  && oldItem.getId() > 0) {
						try {
							mDbHelper.saveClosetItem(jsonObj, true, true, null);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					if (mItem.isPublic() || mItemActivity.getForceViewPrivate()) {
						mPbLoading.setVisibility(View.GONE);
						
						// The first viewable response builds the views, and later ones only
						// refresh the adapter.
						if (mAdapter == null) {
							initViews();
						} else {
							mAdapter.notifyDataSetChanged();
						}
					} else {					
						mPbLoading.setVisibility(View.GONE);
						
						initViewsPrivate();
					}
				}
			} else {
				// Treating this as a failed item fetch shows a toast and closes the screen.
				onConnectionFailed(null, requestType, null);
			}
		} else if (requestType == StyliticsCommon.Services.ITEM_LIKE.id) {
			// do nothing
			return;
		} else if (requestType == StyliticsCommon.Services.USER_FOLLOWING.id) {
			return;
		} else if (requestType == StyliticsCommon.Services.USERS.id) {
			UserModel user = UserModel.fromJson(jsonObj);
			
			// A user id of 0 counts as failure, which closes the activity.
			if (user.getId() == 0) {
				onConnectionFailed(null, requestType, null);
			} else {
				initUserReady(user);				
			}
		} else if (requestType == StyliticsCommon.Services.LIKED_ITEMS.id) {
			HelperItemAddEdit.jsonLikedItems(this, mApplication, jsonObj);
				
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		} else if (requestType == StyliticsCommon.Services.ITEM_WISHLIST.id) {
			HelperItemAddEdit.jsonWishlistedItems(this, mApplication, jsonObj);
			// The button label is refreshed from the updated wishlist map.
			updateWishlistButton();
		} else {
			super.onJSONReceived(jsonObj, requestType, tag);
		}
	}
	
	@Override
	public void onConnectionFailed(AsyncURLConnectionResult jsonObj, Integer requestType, Object tag) {
		// A failed follow request restores the state that followButtonClick flipped locally.
		if (requestType != null && requestType == StyliticsCommon.Services.USER_FOLLOWING.id && mUser != null) {
			mUser.setFollowed(!mUser.isFollowed());
			mAdapter.notifyDataSetChanged();
			HelperProfilebar.notifyObserversForUser(mDbHelper, mUser);
		}
		
		// The activity's general network-error handling goes first, and if it handles the error
		// nothing else runs.
		if (mItemActivity.processGeneralNetworkError(jsonObj, requestType, tag))
			return;
		
		if (!isAdded())
			return;
		
		if (requestType == StyliticsCommon.Services.USERS.id) {
			getActivity().finish();
		} else if (requestType == BaseItemActivity.SERVICE_GET_ITEM) {
			Toast.makeText(getActivity(), "Oops! This item is currently not available.", Toast.LENGTH_SHORT).show();
			getActivity().finish();
		} else if (requestType == REQUEST_ADD_WISHLIST_ITEM) {
            // Reverts the add made in onClick and recounts. For example, item 42 was put into the
            // map before the POST, so it is removed again.
            mApplication.getWishlistedItems().remove(Long.valueOf(mItem.getId()));
    		updateWishlistButton();
    		StyliticsApplication.wishWishlistItemsCount = mApplication.getWishlistedItems().size();
    	} else if (requestType == REQUEST_DELETE_WISHLIST_ITEM) {
    		// Reverts the removal made in onClick by putting the item back.
    		mApplication.getWishlistedItems().put(mItem.getId(), WishlistItemModel.fromClosetItem(mItem));
    		updateWishlistButton();
    		StyliticsApplication.wishWishlistItemsCount = mApplication.getWishlistedItems().size();
		} else {
			super.onConnectionFailed(jsonObj, requestType, tag);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_block_add:
			//	wishlist			
			if (NetworkHelper.isOnline(getActivity())) {
				// The map is changed before the request is sent, and the shared count is
				// recomputed from its size. onConnectionFailed reverses the change if the request
				// fails.
				if (mApplication.getWishlistedItems().containsKey(mItem.getId())) {
					mApplication.getWishlistedItems().remove(Long.valueOf(mItem.getId()));	
					wishlistItem(mItem, false);
					StyliticsApplication.wishWishlistItemsCount = mApplication.getWishlistedItems().size();
				} else {
					mApplication.getWishlistedItems().put(mItem.getId(), WishlistItemModel.fromClosetItem(mItem));
					wishlistItem(mItem, true);
					StyliticsApplication.wishWishlistItemsCount = mApplication.getWishlistedItems().size();
				}
				
				updateWishlistButton();
			}
			
			break;

		default:
			super.onClick(v);
			break;
		}
	}

	
	private void followButtonClick() {
		// The flag is flipped first so that the request sends the new follow state.
		mUser.setFollowed(!mUser.isFollowed());
		mAdapter.notifyDataSetChanged();
		
		HelperProfilebar.sendFollowingRequest(mUser.getId(), mApplication.getLoginData().getUserId(), mUser.isFollowed(), mApplication, mNetworkHelper, this);
		HelperProfilebar.notifyObserversForUser(mDbHelper, mUser);
	}
	
	
	@Override
	public void onProfileBarViewClick(View v) {
		if (v.getId() == R.id.follow_profile) {
    		followButtonClick();
    	} else if (v.getId() == R.id.image_profile || v.getId() == R.id.text1_profile) {
    		Intent intent = new Intent().setClass(getActivity(), PublicClosetItemsActivity2.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		intent.putExtra("user", mUser);
    		startActivity(intent);			
    	} 
	}
	
	private void updateWishlistButton() {
		// A null wishlist map or a missing item shows the "add" label.
		if (!(mApplication.getWishlistedItems() == null) && mItem != null  && mApplication.getWishlistedItems().containsKey(mItem.getId())) {
			mButtonBlockAdd.setText("Remove From Wishlist");
		} else {
			mButtonBlockAdd.setText("Add Item To My Wishlist");
		}
	}
}

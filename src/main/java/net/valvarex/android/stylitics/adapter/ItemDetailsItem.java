/*
 * Builds and binds one list row that shows a closet item's large image with favourite, edit and
 * like controls, and sends the resulting changes to the server. The row works in one of two modes.
 * For the owner, it offers a favourite toggle, forwards image and edit taps to the delegate, and
 * opens ListPeopleActivity from the like button. For a public viewer, it offers only a like
 * toggle. Favourite and like taps change the model, the buttons and the local database first, then
 * send a request through the NetworkHelper, and onConnectionFailed undoes the change when that
 * request fails. The ViewHolder captured in getView is shared with the click and failure handlers,
 * so getView must run before them.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.MalformedURLException;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.activity.BaseActivity;
import net.valvarex.android.stylitics.activity.HelperItemAddEdit;
import net.valvarex.android.stylitics.activity.ListPeopleActivity;
import net.valvarex.android.stylitics.custom.CheckableImageButton;
import net.valvarex.android.stylitics.custom.PlushCheckedTextView;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;

import org.json.JSONObject;

public class ItemDetailsItem implements IComplexListItem, View.OnClickListener, NetworkHelper.NetworkHelperCallbacks {

	/**
	 * Request id given to the NetworkHelper for the favourite PUT, so onConnectionFailed can
	 * recognise that failure and revert the favourite flag.
	 */
	public static final int REQUEST_TOGGLE_FAVORITE = 1600;
	/**
	 * getView binds the public layout for any value other than MODE_USER_OWN, while onClick treats
	 * any value other than MODE_USER_PUBLIC as the owner.
	 */
	public static int MODE_USER_OWN = 1;
	public static int MODE_USER_PUBLIC = 2;

	private int mViewType;
	private ComplexListAdapter.ComplexListCallbacks mDelegate;
	private ClosetItemModel mItem;
	private NetworkHelper mNetworkHelper;
	private DisplayImageOptions mImageOptions;
	private BaseActivity mActivity;
	private StyliticsApplication mApplication;
	/**
	 * When set, the owner-mode binding shows this bitmap directly instead of loading the item's
	 * large image URL.
	 */
	private Bitmap mImageBitmap = null;
	private int mUserMode = MODE_USER_OWN;
	
	/**
	 * Holder of the row most recently bound by getView; toggleLike, onClick and onConnectionFailed
	 * update its buttons, so they depend on getView having run first.
	 */
	private ViewHolder mViewHolder;
	
	public ItemDetailsItem(int viewType, ClosetItemModel item, DisplayImageOptions imageOptions, 
			BaseActivity activity, StyliticsApplication application, int userMode) {
		this.mViewType = viewType;
		this.mItem = item;
		this.mImageOptions = imageOptions;
		this.mActivity = activity;
		this.mApplication = application;
		this.mUserMode = userMode;
		// Each row gets its own helper, and its results come back to this object's onJSONReceived
		// and onConnectionFailed.
		this.mNetworkHelper = new NetworkHelper(this);
	}

	public void setItem(ClosetItemModel mItem) {
		this.mItem = mItem;
	}

	public ComplexListAdapter.ComplexListCallbacks getDelegate() {
		return mDelegate;
	}

	public void setDelegate(ComplexListAdapter.ComplexListCallbacks mDelegate) {
		this.mDelegate = mDelegate;
	}

	public Bitmap getImageBitmap() {
		return mImageBitmap;
	}

	public void setImageBitmap(Bitmap mImageBitmap) {
		this.mImageBitmap = mImageBitmap;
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
	public void setChecked(boolean checked) {
		
	}

	@Override
	public boolean getChecked() {
		return false;
	}

	public ImageView getImageView() {
		return mViewHolder != null ? mViewHolder.imageView : null;
	}
	
	@Override
	public View getView(int position, View convertView, LayoutInflater inflater,
			ViewGroup parent) {
		// The first bind inflates the layout and stores the holder as the view's tag; a recycled
		// view hands back that holder, so the findViewById lookups run once per inflated view.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_item_details, null);
			mViewHolder = new ViewHolder(
					(ImageView)convertView.findViewById(R.id.image), 
					(CheckableImageButton)convertView.findViewById(R.id.action_favorite),
					(CheckableImageButton)convertView.findViewById(R.id.action_edit),
					(PlushCheckedTextView)convertView.findViewById(R.id.action_like)
				);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Listeners are set again on every bind so that taps on this view reach this row object,
		// whichever object bound the view before.
		mViewHolder.imageView.setOnClickListener(this);
		mViewHolder.btnFav.setOnClickListener(this);
		mViewHolder.btnLike.setOnClickListener(this);
		
		if (mUserMode == MODE_USER_OWN) {
			mViewHolder.btnEdit.setOnClickListener(this);
			{
				// The owner sees the like count only when it is positive; with zero likes the
				// button is removed from the layout.
				if (mItem.getLikeCount() > 0) {
					mViewHolder.btnLike.setVisibility(View.VISIBLE);
					mViewHolder.btnLike.setText(mItem.getLikeCount() > 0 ? "" + mItem.getLikeCount() : "");
				} else {
					mViewHolder.btnLike.setVisibility(View.GONE);
				}
			}
			
			if (mImageBitmap != null) {
				mViewHolder.imageView.setImageBitmap(mImageBitmap);
			} else {
				// A large-image URL that HelperItemAddEdit.isMissingImage rejects is passed to the
				// loader as an empty string.
				ImageLoaderHelper.loadImageOnce(ImageLoader.getInstance(), mImageOptions, HelperItemAddEdit.isMissingImage(
						mItem.getLargeImageUrl()) ? "" : mItem.getLargeImageUrl(), mViewHolder.imageView);
			}
		} else {
			mViewHolder.btnEdit.setVisibility(View.GONE);
			mViewHolder.btnFav.setVisibility(View.GONE);
			mViewHolder.btnLike.setVisibility(View.VISIBLE);
			((FrameLayout.LayoutParams)mViewHolder.btnLike.getLayoutParams()).gravity = Gravity.TOP
					| Gravity.LEFT;
			
			// The heart is checked when the application's set of liked item ids holds this item's
			// id.
			boolean hartOn = mApplication.getLikedItemIds().contains(mItem.getId());
			mViewHolder.btnLike.setChecked(hartOn);
			mViewHolder.btnLike.setText(mItem.getLikeCount() > 0 ? "" + mItem.getLikeCount() : "");
			
			ImageLoaderHelper.loadImageOnce(ImageLoader.getInstance(), mImageOptions, HelperItemAddEdit.isMissingImage(
					mItem.getLargeImageUrl()) ? "" : mItem.getLargeImageUrl(), mViewHolder.imageView);
		}
		
		// The favourite state is applied in both modes, including public mode, where the button
		// was hidden above.
		mViewHolder.btnFav.setChecked(mItem.isFavourite());
		
		return convertView;
	}

	/** Flips the like locally: the liked-id set, the count and the like button. */
	private void toggleLike() {
		// Example: a liked item with 3 likes becomes unliked with 2 and shows "2"; an unliked item
		// with 0 likes becomes liked with 1; a liked item with 1 like drops to 0 and shows empty
		// text.
		if (mApplication.getLikedItemIds().contains(mItem.getId())) {
			mApplication.getLikedItemIds().remove(mItem.getId());
			mItem.setLikeCount(mItem.getLikeCount() - 1);
			mViewHolder.btnLike.setChecked(false);
		} else {
			mApplication.getLikedItemIds().add(mItem.getId());
			mItem.setLikeCount(mItem.getLikeCount() + 1);
			mViewHolder.btnLike.setChecked(true);
		}
		mViewHolder.btnLike.setText(mItem.getLikeCount() > 0 ? "" + mItem.getLikeCount() : "");
	}

	@Override
	public void onClick(View v) {
		// An offline tap on like or favourite does nothing: no local change and no request.
		if (mUserMode == MODE_USER_PUBLIC) {
			switch (v.getId()) {
			case R.id.action_like:
				if (NetworkHelper.isOnline(mActivity)) {
					// The local toggle must run before likeItem, which reads the updated liked-id
					// set to choose between POST and DELETE.
					toggleLike();
					likeItem(mItem, mNetworkHelper, this, mApplication);
					
					// only update the local copy if the item is already stored
					ClosetItemModel closetItem = mApplication.getDbHelper().selectClosetItem("_id= ?", 
							new String[] {"" + mItem.getId()});
					if (closetItem != null) {
						mApplication.getDbHelper().saveClosetItem(mItem);	
					}
					// Observers of closet_item changes are told of an update even when no row was
					// saved.
					mApplication.getDbHelper().getObservable().setChanged();
					mApplication.getDbHelper().getObservable().notifyObservers(new DbChangeMessage(
							"closet_item", DbChangeMessage.ACTION.Update, null));					
				}
				break;
			}
		} else {
			switch (v.getId()) {
			case R.id.action_favorite:
				if (NetworkHelper.isOnline(mActivity)) {
					// The model, button and database change before the PUT answers; if the request
					// fails, onConnectionFailed flips them back.
					mItem.setFavourite(!mItem.isFavourite());
					mViewHolder.btnFav.setChecked(mItem.isFavourite());
					sendChanges(mNetworkHelper, this, mItem, mApplication, REQUEST_TOGGLE_FAVORITE);
					
					mApplication.getDbHelper().saveClosetItem(mItem);
					mApplication.getDbHelper().getObservable().setChanged();
					mApplication.getDbHelper().getObservable().notifyObservers(new DbChangeMessage("closet_item", 
							DbChangeMessage.ACTION.Update, null));
				}
				break;
				
			case R.id.image:
			case R.id.action_edit:
				// Image and edit taps go to the delegate only if one was set; otherwise they are
				// ignored.
				if (mDelegate != null) {
					mDelegate.onComplexListItemClick(v, this);
				}
				break;
				
			case R.id.action_like:
			{
				Intent intent = new Intent(mActivity, ListPeopleActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses a ListPeopleActivity already in the task,
				// closing the activities above it, instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("id", mItem.getId());
                intent.putExtra("item_mode", 1);
                mActivity.startActivity(intent);
			}
				break;
			}
		}
	}
	
	/**
	 * Sends the item's current fields as a PUT to the USER_ITEMS URL, formatted with the item's
	 * owner id and followed by the item id, tagged with requestId. Being static, it uses the given
	 * helper and callback rather than this row's fields. A malformed URL goes straight to the
	 * callback's onConnectionFailed with a null result.
	 */
	public static void sendChanges(NetworkHelper networkHelper, NetworkHelper.NetworkHelperCallbacks delegate, 
			ClosetItemModel item, StyliticsApplication application, int requestId) {
		HttpRequest request = new HttpRequest(String.format(StyliticsCommon.Services.USER_ITEMS.url, 
				item.getUserId())+"/"+item.getId());
		request.setMethod(HttpRequest.REQUEST_METHOD.PUT);
        request.setParameter("auth_token", application.getUserToken());
		// toHttpRequest adds the item fields to a request that already carries the method and
		// token, and the request it returns is the one sent.
		request = ClosetItemModel.toHttpRequest(item, request);
		try {
			networkHelper.loadURLString(request, requestId);
		} catch (MalformedURLException e) {
			delegate.onConnectionFailed(null, requestId, null);
		}
	}
	
	/**
	 * Reads the liked-id set as the state to send: if the item is in it, POSTs item_id to
	 * ITEM_LIKE; otherwise DELETEs ITEM_LIKE/<id>. Both requests use the ITEM_LIKE id, so a
	 * failure of either reaches the like branch of onConnectionFailed.
	 */
	public static void likeItem(ClosetItemModel item, NetworkHelper networkHelper, NetworkHelper.NetworkHelperCallbacks delegate,
			StyliticsApplication application) {
		if (application.getLikedItemIds().contains(item.getId())) {			
			HttpRequest request = new HttpRequest(StyliticsCommon.Services.ITEM_LIKE.url);
	        request.setMethod(HttpRequest.REQUEST_METHOD.POST);
	        request.setParameter("item_id", item.getId());        
	        request.setParameter("auth_token", application.getUserToken());
	        
	        try {
				networkHelper.loadURLString(request, StyliticsCommon.Services.ITEM_LIKE.id);
			} catch (MalformedURLException e) {
				delegate.onConnectionFailed(null, StyliticsCommon.Services.ITEM_LIKE.id, null);
			}
		} else {
			HttpRequest request = new HttpRequest(StyliticsCommon.Services.ITEM_LIKE.url+"/"+item.getId());
	        request.setMethod(HttpRequest.REQUEST_METHOD.DELETE);
	        request.setParameter("item_id", item.getId());        
	        request.setParameter("auth_token", application.getUserToken());
	        
	        try {
				networkHelper.loadURLString(request, StyliticsCommon.Services.ITEM_LIKE.id);
			} catch (MalformedURLException e) {
				delegate.onConnectionFailed(null, StyliticsCommon.Services.ITEM_LIKE.id, null);
			}			
		}
	}
	
	/**
	 * A successful response needs no work here because the change was already applied locally.
	 */
	@Override
	public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
	}

	@Override
	public void onConnectionFailed(AsyncURLConnectionResult resultObj,
			Integer serviceId, Object tag) {
		// Only errors that the activity's general handler does not take are reverted here.
		if (!mActivity.processGeneralNetworkError(resultObj, serviceId, tag)) {
			switch(serviceId) {
			case REQUEST_TOGGLE_FAVORITE:
				// revert the optimistic favourite toggle
				mItem.setFavourite(!mItem.isFavourite());
				mViewHolder.btnFav.setChecked(mItem.isFavourite());
				// Writes the reverted favourite flag back to the database.
				mApplication.getDbHelper().saveClosetItem(mItem);
				break;
				
			}
			if (serviceId == StyliticsCommon.Services.ITEM_LIKE.id) {
				// revert the optimistic like toggle
				toggleLike();
				// As in onClick, the stored row is rewritten only if the item is already in the
				// database, and observers are notified either way.
				if (mApplication.getDbHelper().selectClosetItem("_id= ?", new String[] {"" + mItem.getId()}) != null) {
					mApplication.getDbHelper().saveClosetItem(mItem);
				}
				mApplication.getDbHelper().getObservable().setChanged();
				mApplication.getDbHelper().getObservable().notifyObservers(new DbChangeMessage(
						"closet_item", DbChangeMessage.ACTION.Update, null));
			}
		}
	}
	
	/**
	 * Holds the four child views of one inflated row so that rebinding skips findViewById.
	 */
	private static class ViewHolder {
		final ImageView imageView;
		final CheckableImageButton btnFav;
		final CheckableImageButton btnEdit;
		final PlushCheckedTextView btnLike;
		
		public ViewHolder(ImageView imageView, CheckableImageButton btnFav, 
				CheckableImageButton btnEdit, PlushCheckedTextView btnLike) {
			this.imageView = imageView;
			this.btnFav = btnFav;
			this.btnEdit = btnEdit;
			this.btnLike = btnLike;
		}
	}

}

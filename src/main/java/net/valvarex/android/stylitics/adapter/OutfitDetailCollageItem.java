/*
 * Shows one outfit in a list row, either as its cover photo or as a collage of its closet items,
 * with action buttons that depend on the user mode. getView fills a new or recycled row, sets this
 * object as the click listener, and calls updateToggleCoverPhoto to choose whether the image or
 * the collage is visible. A tap on favourite or like changes the model and local state at once,
 * then sends the change through NetworkHelper. onConnectionFailed reverses that change when the
 * request fails. The methods that touch views work on mViewHolder, which holds the row that
 * getView bound most recently.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.activity.BaseActivity;
import net.valvarex.android.stylitics.activity.ChooseClosetItemsActivity;
import net.valvarex.android.stylitics.activity.HelperOutfitAddEdit;
import net.valvarex.android.stylitics.activity.ItemActivity2;
import net.valvarex.android.stylitics.activity.PublicItemActivity2;
import net.valvarex.android.stylitics.custom.CheckableImageButton;
import net.valvarex.android.stylitics.custom.CollageView;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.CollageViewEntryModel;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.NetworkHelper;

import org.json.JSONObject;

public class OutfitDetailCollageItem implements IComplexListItem,
		View.OnClickListener, NetworkHelper.NetworkHelperCallbacks {
	private int mViewType;
	private OutfitModel mOutfit;
	private DisplayImageOptions mImageOptions;
	private BaseActivity mActivity;
	private StyliticsApplication mApplication;
	/**
	 * Starts true, so the cover photo is shown first when the outfit has one. The cover button
	 * flips it, and updateToggleCoverPhoto reads it.
	 */
	private boolean mShowingCover = true;
	/**
	 * In MODE_USER_OWN, getView wires the favourite and edit buttons. In MODE_USER_PUBLIC, it
	 * hides them and shows like instead. With any other mode, getView wires no buttons and builds
	 * no collage.
	 */
	public static final int MODE_USER_OWN = 1;
	public static final int MODE_USER_PUBLIC = 2;
	private int mUserMode = MODE_USER_OWN;
	/**
	 * Built with this item as its callback, so results of requests sent through it come back to
	 * onJSONReceived and onConnectionFailed.
	 */
	private NetworkHelper mNetworkHelper;
	/**
	 * Used only as an extra when a collage tap opens the public item screen.
	 */
	private UserModel mUser;

	/**
	 * Holds the views found once per inflated row, so a recycled row is bound without calling
	 * findViewById again.
	 */
	private static class ViewHolder {
		final CollageView collageView;
		final ImageView imageView;
		final CheckableImageButton btnCover;
		final CheckableImageButton btnFav;
		final CheckableImageButton btnEdit;
		final CheckedTextView btnLike;

		public ViewHolder(CollageView collageView, ImageView imageView,
				CheckableImageButton btnCover, CheckableImageButton btnFav,
				CheckableImageButton btnEdit, CheckedTextView btnLike) {
			super();
			this.collageView = collageView;
			this.imageView = imageView;
			this.btnCover = btnCover;
			this.btnFav = btnFav;
			this.btnEdit = btnEdit;
			this.btnLike = btnLike;
		}
	}

	/**
	 * Set by getView. toggleLike, updateToggleCoverPhoto and onConnectionFailed dereference it, so
	 * getView must run before any of them.
	 */
	private ViewHolder mViewHolder;

	public OutfitDetailCollageItem(int aViewType, OutfitModel outfit,
			DisplayImageOptions options, BaseActivity activity,
			StyliticsApplication application, int userMode, UserModel user) {
		mViewType = aViewType;
		mOutfit = outfit;
		mImageOptions = options;
		mActivity = activity;
		mApplication = application;
		mUserMode = userMode;
		mUser = user;
		mNetworkHelper = new NetworkHelper(this);
	}

	public void setOutfit(OutfitModel outfit) {
		mOutfit = outfit;
	}

	public void setShwoingCover(boolean inCover) {
		mShowingCover = inCover;
	}

	public boolean getShowingCover() {
		return mShowingCover;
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
	public View getView(int position, View convertView, LayoutInflater inflater,
			ViewGroup parent) {
		// A new row is inflated and its holder stored as the tag. A recycled row gets its holder
		// back from that tag.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.list_item_outfit_detail_collage, null);
			mViewHolder = new ViewHolder((CollageView) convertView
					.findViewById(R.id.collage_view),
					(ImageView) convertView.findViewById(R.id.image),
					(CheckableImageButton) convertView
							.findViewById(R.id.action_cover_photo),
					(CheckableImageButton) convertView
							.findViewById(R.id.action_favorite),
					(CheckableImageButton) convertView
							.findViewById(R.id.action_edit),
					(CheckedTextView) convertView.findViewById(R.id.action_like));
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		if (MODE_USER_OWN == mUserMode) {

			mViewHolder.btnCover.setOnClickListener(this);
			mViewHolder.btnFav.setOnClickListener(this);
			mViewHolder.btnEdit.setOnClickListener(this);

			// One collage entry is made per closet item, from its id and image URL. An outfit with
			// no items gives an empty collage.
			ArrayList<ClosetItemModel> closetItems = mOutfit.getClosetItems();

			ArrayList<CollageViewEntryModel> collageElements = new ArrayList<CollageViewEntryModel>();
			for (ClosetItemModel closetItem : closetItems) {
				collageElements.add(new CollageViewEntryModel(closetItem
						.getId(), closetItem.getImageUrl()));
			}

			mViewHolder.collageView.setImageDisplayOption(mImageOptions);
			mViewHolder.collageView.setCollageItems(collageElements);
			mViewHolder.collageView.setDelegate(mCollageViewListener);

			// The favourite button mirrors the model's flag each time the row is bound, so changes
			// made elsewhere show on the next redraw.
			mViewHolder.btnFav.setChecked(mOutfit.isFavourite());
		}else if (MODE_USER_PUBLIC == mUserMode){
			// The public layout hides owner-only actions and shows the like button.
			mViewHolder.btnFav.setVisibility(View.GONE);
			mViewHolder.btnEdit.setVisibility(View.GONE);
			mViewHolder.btnLike.setVisibility(View.VISIBLE);
			
			ArrayList<ClosetItemModel> closetItems = mOutfit.getClosetItems();

			ArrayList<CollageViewEntryModel> collageElements = new ArrayList<CollageViewEntryModel>();
			for (ClosetItemModel closetItem : closetItems) {
				collageElements.add(new CollageViewEntryModel(closetItem
						.getId(), closetItem.getImageUrl()));
			}

			mViewHolder.collageView.setImageDisplayOption(mImageOptions);
			mViewHolder.collageView.setCollageItems(collageElements);
			mViewHolder.collageView.setDelegate(mCollageViewListener);
			
			// Whether the user has liked the outfit comes from the application-wide set of liked
			// outfit ids, not from the outfit model.
			boolean hartOn = mApplication.getLikedOutfitIds().contains(mOutfit.getId());
			mViewHolder.btnLike.setChecked(hartOn);
			// The count is shown only when it is positive. For example, 3 shows "3", while 0 or
			// less shows an empty label.
			mViewHolder.btnLike.setText(mOutfit.getLikeCount() > 0 ?""+mOutfit.getLikeCount():"");
			mViewHolder.btnLike.setOnClickListener(this);
			mViewHolder.btnCover.setOnClickListener(this);
		}

		// The cover button appears only when a cover URL exists. ImageLoader fills the image view
		// from that URL using the shared display options.
		if (!HelperOutfitAddEdit.isMissingCover(mOutfit.getCoverPhotoUrl())) {
			mViewHolder.btnCover.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(mOutfit.getCoverPhotoUrl(),
					mViewHolder.imageView, mImageOptions);

		} else {
			mViewHolder.btnCover.setVisibility(View.GONE);
		}

		// Runs last, after the cover button's visibility is set, so the row shows image or collage
		// according to mShowingCover.
		updateToggleCoverPhoto();
		return convertView;
	}

	/**
	 * A collage tap opens the item's detail screen. Public mode uses PublicItemActivity2 and also
	 * passes the user. Own mode uses ItemActivity2. Both flags make an existing instance of that
	 * screen come to the top, with the screens above it cleared.
	 */
	private CollageView.CollageViewCallbacks mCollageViewListener = new CollageView.CollageViewCallbacks() {

		@Override
		public void onCollageItemClick(View v,
				CollageViewEntryModel collageViewElement) {
			if(mUserMode == MODE_USER_PUBLIC){
				Intent i = new Intent()
				.setClass(mActivity, PublicItemActivity2.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("item_id",
				collageViewElement.getId());
		i.putExtra("user", mUser);
		mActivity.startActivity(i);
			}else{
			Intent i = new Intent()
					.setClass(mActivity, ItemActivity2.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("item_id",
					collageViewElement.getId());
			mActivity.startActivity(i);
			}
		}
	};

	private void updateToggleCoverPhoto() {
		// The collage is shown whenever the cover is switched off or missing. So toggling an
		// outfit that has no cover still leaves the collage visible.
		if (!mShowingCover
				|| HelperOutfitAddEdit.isMissingCover(mOutfit
						.getCoverPhotoUrl())) {
			mViewHolder.imageView.setVisibility(View.GONE);
			mViewHolder.collageView.setVisibility(View.VISIBLE);
			return;
		}
		mViewHolder.imageView.setVisibility(View.VISIBLE);
		mViewHolder.collageView.setVisibility(View.GONE);
	}

	/**
	 * Selection is not supported: setChecked ignores its argument and getChecked always reports
	 * false.
	 */
	@Override
	public void setChecked(boolean flag) {

	}

	@Override
	public boolean getChecked() {
		return false;
	}

	/** Flips the like locally: the liked-id set, the count and the like button. */
	private void toggleLike() {
		// Flips the outfit id's membership in the liked set. For example, a liked outfit with
		// count 5 becomes unliked with count 4. Calling this twice restores the earlier state,
		// which is what onConnectionFailed relies on.
		if(mApplication.getLikedOutfitIds().contains(mOutfit.getId())){
			mApplication.getLikedOutfitIds().remove(mOutfit.getId());
			mOutfit.setLikeCount(mOutfit.getLikeCount()-1);
			mViewHolder.btnLike.setChecked(false);
		}else{
			mApplication.getLikedOutfitIds().add(mOutfit.getId());
			mOutfit.setLikeCount(mOutfit.getLikeCount()+1);
			mViewHolder.btnLike.setChecked(true);
		}
		mViewHolder.btnLike.setText(mOutfit.getLikeCount() > 0 ?""+mOutfit.getLikeCount():"");
		// The outfit is saved only if it is already in the local database. A public outfit that is
		// not stored is not inserted.
		OutfitModel outfitDb = mApplication.getDbHelper().selectOutfit("_id= ?", new String[] { "" + mOutfit.getId() });
		if (outfitDb != null) {
			mApplication.getDbHelper().saveOutfit(mOutfit);
		}

		// Marks the observable as changed before notifying, so observers receive an outfit Update
		// message.
		mApplication.getDbHelper().getObservable().setChanged();
		mApplication.getDbHelper().getObservable().notifyObservers(
				new DbChangeMessage("outfit", DbChangeMessage.ACTION.Update, null)
		);
	}

	@Override
	public void onClick(View v) {
		if (mUserMode == MODE_USER_PUBLIC) {
			switch (v.getId()) {

			case R.id.action_like: {
				// When offline, a tap does nothing. When online, the like is applied locally
				// before the request goes out.
				if (NetworkHelper.isOnline(mActivity)) {
					toggleLike();
                    // Sends the like to the server. A failure comes back to onConnectionFailed,
                    // which undoes the local toggle.
                    OutfitItem.likeOutfit(mOutfit, mNetworkHelper, this, mApplication);
				}
				break;
			}
			
			case R.id.action_cover_photo: {
				// The cover toggle only switches between image and collage. It changes no data and
				// sends nothing.
				mShowingCover = !mShowingCover;
				updateToggleCoverPhoto();
				break;
			}
			
			default:
				break;
			}
		} else {
			switch (v.getId()) {
			case R.id.action_favorite: {
				if (NetworkHelper.isOnline(mActivity)) {
					// The favourite flag is flipped before the server answers.
					// OutfitItem.REQUEST_TOGGLE_FAVORITE tags the request so that onConnectionFailed
					// can flip it back.
					mOutfit.setFavourite(!mOutfit.isFavourite());
					mViewHolder.btnFav.setChecked(mOutfit.isFavourite());
					// update on server
					OutfitItem.sendChanges(mNetworkHelper, this, mOutfit, mApplication,
							OutfitItem.REQUEST_TOGGLE_FAVORITE);
					// Saved and broadcast locally right after the request is sent, without waiting
					// for the server's answer.
					mApplication.getDbHelper().saveOutfit(mOutfit);

					mApplication.getDbHelper().getObservable().setChanged();
					mApplication.getDbHelper().getObservable().notifyObservers(
							new DbChangeMessage("outfit", DbChangeMessage.ACTION.Update, null)
					);

				}
				break;
			}

			case R.id.action_cover_photo: {
				mShowingCover = !mShowingCover;
				updateToggleCoverPhoto();
				break;
			}

			case R.id.action_edit: {
				// Opens the item chooser in outfit-edit mode, pre-selected with the outfit's
				// current item ids and given the outfit id.
				ArrayList<ClosetItemModel> closetItems = mOutfit
						.getClosetItems();
				ArrayList<Long> itemIds = new ArrayList<Long>();
				for (ClosetItemModel closetItemModel : closetItems) {
					itemIds.add(closetItemModel.getId());
				}
				Intent intent = new Intent().setClass(mActivity,
						ChooseClosetItemsActivity.class);
				intent.putExtra("selected_item_ids", itemIds);
				intent.putExtra("outfit_id",
						mOutfit.getId());
				intent.putExtra("mode", ChooseClosetItemsActivity.MODE_OUTFIT_EDIT);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mActivity.startActivity(intent);

				break;
			}

			default:
				break;
			}
		}

	}

	/**
	 * Successful replies are ignored, and the state already applied on tap stays.
	 */
	@Override
	public void onJSONReceived(JSONObject responseObj, Integer serviceId,
			Object extraData) {
	}

	@Override
	public void onConnectionFailed(AsyncURLConnectionResult resultObj,
			Integer serviceId, Object extraData) {
		// The activity handles general network errors first. Only when it returns false is the
		// local change reversed. In public mode, any other failed request is treated as the like
		// and undone by calling toggleLike again.
		if (!mActivity.processGeneralNetworkError(resultObj, serviceId,
				extraData)) {
			// roll back the favourite toggle when the server update failed
			if (serviceId == OutfitItem.REQUEST_TOGGLE_FAVORITE) {
				// Flipping the flag again restores the value it had before the tap, and the row
				// and database are updated to match.
				mOutfit.setFavourite(!mOutfit.isFavourite());
				mViewHolder.btnFav.setChecked(mOutfit.isFavourite());
				mApplication.getDbHelper().saveOutfit(mOutfit);
			} else if (mUserMode == MODE_USER_PUBLIC) {
				// roll back the like toggle when the server update failed
				toggleLike();
			}
		}
	}

}

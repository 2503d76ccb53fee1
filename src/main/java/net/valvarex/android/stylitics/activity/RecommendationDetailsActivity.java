/*
 * Displays another user's outfit recommendation, loaded from the local database by the "outfit_id"
 * extra, as one list with three sections: the recommendation card, an item-count heading and one
 * row per closet item. init runs on create and on each new intent. It fills an insertion-ordered
 * section map and flattens it into mComplexItems, the list the adapter reads. Row clicks open the
 * owner's closet, an item screen or a shop link, or toggle the item in the application-wide
 * wishlist map. A toggle changes local state at once, sends a POST or DELETE, and
 * onConnectionFailed reverts it through mLastWishlistedItem.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.adapter.ComplexListAdapter;
import net.valvarex.android.stylitics.adapter.HeadingUniversalItem;
import net.valvarex.android.stylitics.adapter.IComplexListItem;
import net.valvarex.android.stylitics.adapter.RecommendationItem;
import net.valvarex.android.stylitics.adapter.ShareWishlistItem;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.RecommendationModel;
import net.valvarex.android.stylitics.data.model.WishlistItemModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.Share;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONObject;

/**
 * Shows a recommendation item.
 *
 */
public class RecommendationDetailsActivity extends BaseActivity implements
		ComplexListAdapter.ComplexListCallbacks, NetworkHelper.NetworkHelperCallbacks {

    /**
     * View type ids handed to each row object when the sections are built.
     */
    private static final int VIEW_TYPE_RECOMMENDATION = 0;
    private static final int VIEW_TYPE_HEADING = 1;
    private static final int VIEW_TYPE_CLOSET_ITEM = 2;
	
	/**
	 * Passed as the serviceId to NetworkHelper and matched again in onConnectionFailed to tell an
	 * add from a delete.
	 */
	private int REQUEST_ADD_WISHLIST_ITEM = 150;
	private int REQUEST_DELETE_WISHLIST_ITEM = 151;

	private ComplexListAdapter mAdapter;
	private RecommendationModel mRecommendation;
	
	private long mEntryId; // current entry id
	
	/**
	 * The adapter is built on this same list, so it is changed in place with clear and addAll and
	 * never reassigned.
	 */
	private ArrayList<IComplexListItem> mComplexItems = new ArrayList<IComplexListItem>(); // container for the list adapter
	
	/**
	 * LinkedHashMap keeps keys in insertion order, so flattening always yields recommendation,
	 * heading, items.
	 */
	private LinkedHashMap<String, ArrayList<IComplexListItem> > mMapListSections = new LinkedHashMap<String, ArrayList<IComplexListItem> >();
	private ListView mListView;
    private ClosetItemModel mLastWishlistedItem = null; // last toggled item, used to revert the wishlist state on a network error
	

	/** IMAGE LOADER */
	private DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsDefaultBuilder(
			R.drawable.empty_item_big, Bitmap.Config.RGB_565, true).build();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main_push_content);
		initContent(R.layout.layout_listview);
		init(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls see the newest outfit id.
		setIntent(intent);
		init(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds rows so the wishlist marks match the shared map on resume; mAdapter stays null
		// when init closed the screen early.
		refreshList();
	}
	
	/** Refresh data in the list view */
	private void refreshList() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void init(Intent intent) {
		// A missing extra gives 0, which the check below treats as invalid.
		mEntryId = intent.getLongExtra("outfit_id", 0);
		mRecommendation = mDbHelper.selectRecommendation(mEntryId, mApplication.getLoginData().getUserId());

		if (mEntryId == 0 || mRecommendation == null) {
			finish();
		} else if (mRecommendation.getUserId() == mApplication.getLoginData().getUserId()) {
			// this activity should display only recommendations but not entries of current user
            Intent i = new Intent().setClass(this, OutfitActivity2.class);
            // Brings an existing OutfitActivity2 forward instead of making a new one, and finish
            // keeps this screen off the back stack.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra("outfit_id", mRecommendation.getId());
            startActivity(i);
            finish();
		} else {
			showBackButton();
			mTitleBar.setTitle(mRecommendation.getUserNameFull() + " OUTFIT DETAILS");
			mTitleBar.showButton(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The share link takes the owner's user name for %s and the recommendation id
					// for %d.
					Share.invoke(RecommendationDetailsActivity.this, String.format("http://www.wardrobe.example/%s/outfits/%d", mRecommendation.getUserName(), mRecommendation.getId()));
				}
			}, getResources().getDrawable(R.drawable.icn_share));
	
			// Seeding the keys fixes their order, and later puts for the same keys replace the
			// lists without moving them.
			mMapListSections.put("recommendation", new ArrayList<IComplexListItem>());
			mMapListSections.put("heading", new ArrayList<IComplexListItem>());
			mMapListSections.put("items", new ArrayList<IComplexListItem>());
	
			mListView = (ListView) findViewById(android.R.id.list);
			mListView.setDivider(null);
			mListView.setSelector(getResources().getDrawable(android.R.color.transparent));
			// The map holds three keys here, so the adapter gets 3 as its third argument.
			mAdapter = new ComplexListAdapter(this, mComplexItems, mMapListSections.size());
			mListView.setAdapter(mAdapter);

            // Sections must be built before updateListSections flattens them into the adapter's
            // list.
            prepareListSections();
            updateListSections();

			//wishlist items
			HelperItemAddEdit.loadWishlistedItems(new NetworkHelper(this), mApplication, false);
		}
	}
	
	/** Populates map of list sections */
	private void prepareListSections() {
		ArrayList<IComplexListItem> tmpItems;
		
		// add item
		tmpItems = new ArrayList<IComplexListItem>();

		// recommendation item
		tmpItems.add(new RecommendationItem(VIEW_TYPE_RECOMMENDATION, mRecommendation, mImageOptions, this, true));

		mMapListSections.put("recommendation", tmpItems);
		
		// items heading
		tmpItems = new ArrayList<IComplexListItem>();
		
		// The heading shows the item count: four closet items give "ITEMS (4)".
		HeadingUniversalItem universalHeading = new HeadingUniversalItem(VIEW_TYPE_HEADING, "ITEMS (" + mRecommendation.getClosetItems().size() + ")", this);
		universalHeading.initParameters(Color.BLACK, 15, "FTN75.otf", Color.TRANSPARENT, 40, 0, 15);
		tmpItems.add(universalHeading);
		mMapListSections.put("heading", tmpItems);
		
		// items
		tmpItems = new ArrayList<IComplexListItem>();
		for(ClosetItemModel closetItem: mRecommendation.getClosetItems()) {
			tmpItems.add(new ShareWishlistItem(VIEW_TYPE_CLOSET_ITEM, closetItem, mImageOptions, mApplication, this));
		}
		
		mMapListSections.put("items", tmpItems);
	}
	
	/** Updates list sections after data refresh */
	protected void updateListSections() {
		// Rebuilds the flat list from the sections in map order, then redraws.
		if(mMapListSections.size() > 0 ) {
			mComplexItems.clear();
			for (ArrayList<IComplexListItem> entry: mMapListSections.values()) {
				mComplexItems.addAll(entry);
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/** Click handler for items */
	@Override
	public void onComplexListItemClick(View v, IComplexListItem complexListItem) {
		// Dispatches first on the row type and then on the tapped view id, and ignores ids not
		// listed.
		if (complexListItem instanceof RecommendationItem) {
			final RecommendationModel recommendationModel = ((RecommendationItem) complexListItem).getRecommendation();

			switch (v.getId()) {
				case R.id.text1:
				case R.id.image_profile:
					Intent intent = new Intent(this, PublicClosetItemsActivity2.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("user_id", recommendationModel.getUserId());
					startActivity(intent);
					break;
			}
		} else if (complexListItem instanceof ShareWishlistItem) {
			final ClosetItemModel closetItem = ((ShareWishlistItem) complexListItem).getClosetItem();

			switch (v.getId()) {
				case R.id.image:
				case R.id.text1:
					Intent intent = new Intent(this, PublicItemActivity2.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("item_id", closetItem.getId());
					intent.putExtra("user_id", closetItem.getUserId());
					startActivity(intent);					
					break;
					
				// The affiliate link opens outside the app through a browser intent.
				case R.id.shop:
					// in case of shop the link will open in a browser
					startActivity(Utils.getBrowserIntent(closetItem.getAffiliateLink()));
					break;
					
				case R.id.wishlist:
					// check if network exists
					if (!NetworkHelper.isOnline(this))
						break;
					
					// Only the most recent toggle is kept, and the failure handler uses it to
					// undo.
					mLastWishlistedItem = closetItem; // store to be able to revert the change in case of error
					// Toggles the item: if it is already wishlisted, it is removed and a DELETE is
					// sent; otherwise it is added and a POST is sent. The static count is updated
					// after each change.
					if (mApplication.getWishlistedItems().containsKey(closetItem.getId())) {
						mApplication.getWishlistedItems().remove(closetItem.getId());
						wishlistItem(closetItem, false);
						StyliticsApplication.wishWishlistItemsCount = mApplication.getWishlistedItems().size();
					} else {
						mApplication.getWishlistedItems().put(closetItem.getId(), WishlistItemModel.fromClosetItem(closetItem));
						wishlistItem(closetItem, true);
						StyliticsApplication.wishWishlistItemsCount = mApplication.getWishlistedItems().size();
					}
					// Redraws at once so the wishlist mark changes before the server answers.
					refreshList();
					break;
			}
		}
	}
	
	private void wishlistItem(ClosetItemModel item, boolean addToWishlist) {
		if (addToWishlist) {
			// A POST to the wishlist service carries the item id and the user's token.
			HttpRequest request = new HttpRequest(StyliticsCommon.Services.ITEM_WISHLIST.url);
			request.setMethod(HttpRequest.REQUEST_METHOD.POST);
			request.setParameter("item_id", item.getId());
			request.setParameter("auth_token", mApplication.getUserToken());
			
			try {
				new NetworkHelper(this).loadURLString(request, REQUEST_ADD_WISHLIST_ITEM);
			} catch (MalformedURLException e) {
				// A malformed URL goes through the same failure path with a null result, so the
				// local toggle is undone unless the general error handler consumes it first.
				onConnectionFailed(null, REQUEST_ADD_WISHLIST_ITEM, null);
			}
		} else {
			// A DELETE puts the item id in the path and also sends it as a parameter.
			HttpRequest request = new HttpRequest(StyliticsCommon.Services.ITEM_WISHLIST.url+"/"+item.getId());
			request.setMethod(HttpRequest.REQUEST_METHOD.DELETE);
			request.setParameter("item_id", item.getId());
			request.setParameter("auth_token", mApplication.getUserToken());
			try {
				new NetworkHelper(this).loadURLString(request, REQUEST_DELETE_WISHLIST_ITEM);
			} catch (MalformedURLException e) {
				onConnectionFailed(null, REQUEST_DELETE_WISHLIST_ITEM, null);
			}
		}	
	}

	/**
	 * Nothing to do on success, since the local map was already changed before the request.
	 */
	@Override
	public void onJSONReceived(JSONObject response, Integer serviceId, Object tag) {
		// Nothing so far
	}

	@Override
	public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
		// Process general network failures first
		if (processGeneralNetworkError(resultObj, serviceId, tag)) {
			return;
		}

		// handle wishlist failure
		if (serviceId == REQUEST_ADD_WISHLIST_ITEM && mLastWishlistedItem != null) {
			// remove item that failed to be wishlisted
			mApplication.getWishlistedItems().remove(mLastWishlistedItem.getId());
			// Undoes an add that failed and brings the static count back in line.
			StyliticsApplication.wishWishlistItemsCount = mApplication.getWishlistedItems().size();
			refreshList();
		} else if (serviceId == REQUEST_DELETE_WISHLIST_ITEM && mLastWishlistedItem != null) {
			// Undoes a failed removal by rebuilding the wishlist entry from the remembered closet
			// item.
			mApplication.getWishlistedItems().put(mLastWishlistedItem.getId(), WishlistItemModel.fromClosetItem(mLastWishlistedItem));
			StyliticsApplication.wishWishlistItemsCount = mApplication.getWishlistedItems().size();
			refreshList();
		}
	}

}

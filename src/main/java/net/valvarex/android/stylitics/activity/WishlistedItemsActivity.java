/*
 * Lists the user's wishlisted items and lets the user open or remove them. The application-wide
 * wishlist map is the source of truth. mItems is a copy of its values, rebuilt after a network
 * load, on resume and after a delete, and the adapter reads that same list instance. Loads go out
 * through HelperItemAddEdit and NetworkHelper, and results come back in onJSONReceived or
 * onConnectionFailed. Deletion passes the row's close-icon tag into mDelteItemId, shows a confirm
 * dialog, then onPositiveClick sends a DELETE request and removes the entry locally without
 * waiting for the reply.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.net.MalformedURLException;
import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.custom.GestureSwipeRefreshLayout;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.WishlistItemModel;
import net.valvarex.android.stylitics.fragment.DialogConfirmFragment;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;

import org.json.JSONObject;

public class WishlistedItemsActivity extends BaseActivity implements
		NetworkHelper.NetworkHelperCallbacks, DialogConfirmFragment.DialogConfirmCallbacks {

	/**
	 * Local service id for DELETE requests, so the network callbacks can tell their replies apart
	 * from ITEM_WISHLIST loads.
	 */
	private static int REQUEST_DELETE_WISHLIST_ITEM = 100;
	private LoadingView mPbLoading;
	private ListView mLv;
	private SwipeRefreshLayout mRefreshLayout;
	private TextView mTvEmpty;

	private WishlistItemsAdapter mAdapter;
    /**
     * Shared with the adapter by reference; it must be changed in place with clear/addAll, never
     * reassigned, or the adapter would keep showing the old list.
     */
    private ArrayList<WishlistItemModel> mItems = new ArrayList<WishlistItemModel>();

	private NetworkHelper mNetworkHelper;
	private DisplayImageOptions mImageOptions;
	/**
	 * -1 means no item is chosen. It is set from a close icon's tag and is not reset after a
	 * delete.
	 */
	private long mDelteItemId = -1;

	public WishlistedItemsActivity() {
		mImageOptions = ImageLoaderHelper
				.getDisplayOptionsDefault(R.drawable.empty_item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_main_overlap_content);
		initContent(R.layout.layout_listview);

		init();
		// The full-screen spinner appears only when the application map is empty. Otherwise the
		// cached items filled in onResume stay visible while the reload runs quietly.
		loadWishlist(mApplication.getWishlistedItems().size() <= 0);
	}

	private void init() {
		// The title bar's back slot shows the menu icon and opens the side menu.
		mTitleBar.getBackView().setImageDrawable(
				getResources().getDrawable(R.drawable.icn_menu));
		mTitleBar.showBack(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleResideMenu();
			}
		});
		mTitleBar.setTitle(getString(R.string.sort_wishlisted_item));
		
		View.OnClickListener onShareClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						ListShareActivity.class);
				intent.putExtra("wishlist", true);
				startActivity(intent);
			}
		};
		mTitleBar.showButton(onShareClickListener,
				getResources().getDrawable(R.drawable.icn_share));

		mNetworkHelper = new NetworkHelper(this);

		mPbLoading = (LoadingView) findViewById(R.id.progress_loading);
		mTvEmpty = (TextView) findViewById(android.R.id.empty);
		mTvEmpty.setText(getString(R.string.no_wishlist_items));
		mTvEmpty.setBackgroundResource(R.drawable.img_no_item);
		mLv = (ListView) findViewById(android.R.id.list);
		mLv.setFooterDividersEnabled(false);
		mLv.setHeaderDividersEnabled(false);
		mLv.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		// Adds the title bar height to the top padding so the first row starts below the
		// overlapping title bar. Disabling clip-to-padding lets rows scroll up underneath it.
		mLv.setPadding(0, mLv.getPaddingTop() + getResources().getDimensionPixelOffset(R.dimen.titlebar_height), 0, 0);
		mLv.setClipToPadding(false);
		mLv.setClipToPadding(false);
		mLv.setEmptyView(mTvEmpty);
		
		mItems.clear();
		mAdapter = new WishlistItemsAdapter(WishlistedItemsActivity.this,
				mItems, mImageOptions);
		// The share button follows the item count after every notifyDataSetChanged. INVISIBLE
		// keeps its space in the title bar layout.
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				if (mAdapter.getCount() > 0) {
					mTitleBar.getButtonContainer().setVisibility(View.VISIBLE);
				} else {
					mTitleBar.getButtonContainer().setVisibility(View.INVISIBLE);
				}
			}
		});
		mLv.setAdapter(mAdapter);
		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
		GestureSwipeRefreshLayout.initDefaults(mRefreshLayout);
		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads without the full-screen spinner; the swipe indicator is
				// cleared in either network callback.
				loadWishlist(false);
			}
		});
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos,
					long id) {
				// pos indexes mItems directly, which holds because no header views are added to
				// the list.
				WishlistItemModel item = mItems.get(pos);
				processItemClick(item);
			}
		});
		// With these flags, image loading pauses while the user drags the list but continues
		// during a fling.
		PauseOnScrollListener listener = new PauseOnScrollListener(
				ImageLoader.getInstance(), true, false);
		mLv.setOnScrollListener(listener);
	}

	protected void loadWishlist(boolean isLoadingNeeded) {
		if (isLoadingNeeded) {
			mPbLoading.setVisibility(View.VISIBLE);
		}
		// The reply arrives in onJSONReceived or onConnectionFailed under the ITEM_WISHLIST
		// service id.
		HelperItemAddEdit.loadWishlistedItems(mNetworkHelper, mApplication, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After onCreate the adapter is set, and the list is rebuilt from the application map so
		// changes made in other screens show on return.
		if (mAdapter != null) {
			mItems.clear();
			mItems.addAll(mApplication.getWishlistedItems().values());
			mAdapter.notifyDataSetChanged();
		}
	}

	private void processItemClick(WishlistItemModel wishlistItem) {
		Intent intent = new Intent().setClass(this, PublicItemActivity2.class);
		// CLEAR_TOP together with SINGLE_TOP reuses an existing PublicItemActivity2 instance in
		// the task instead of stacking another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("item_id", wishlistItem.getItemId());
		intent.putExtra("user_id", wishlistItem.getUserId());
		startActivity(intent);
	}

	@Override
	public void onJSONReceived(JSONObject response, Integer serviceID, Object callbackData) {
		if (serviceID.intValue() == StyliticsCommon.Services.ITEM_WISHLIST.id) {
			// The response is parsed into the application map first, and the list and the static
			// count are then rebuilt from that map.
			HelperItemAddEdit.jsonWishlistedItems(this, mApplication, response);
			mItems.clear();
			mItems.addAll(mApplication.getWishlistedItems().values());
			StyliticsApplication.wishWishlistItemsCount = mApplication.getWishlistedItems().size();
			mPbLoading.setVisibility(View.GONE);
			mRefreshLayout.setRefreshing(false);
			mAdapter.notifyDataSetChanged();
		} else if (serviceID.intValue() == REQUEST_DELETE_WISHLIST_ITEM) {
            // A delete reply only refreshes the static count; the local removal already happened
            // in onPositiveClick.
            StyliticsApplication.wishWishlistItemsCount = mApplication.getWishlistedItems().size();
        }
	}

	@Override
	public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceID, Object callbackData) {
		// Local handling below runs only when processGeneralNetworkError returns false.
		if (! processGeneralNetworkError(resultObj, serviceID, callbackData)) {
			mPbLoading.setVisibility(View.GONE);
			mRefreshLayout.setRefreshing(false);
			if (serviceID.intValue() == StyliticsCommon.Services.ITEM_WISHLIST.id) {
				// The retry dialog appears only when the screen is visible, nothing is listed and
				// the device is online. In any other case the failure just stops the spinners.
				if (!isOnBackground && mItems.size() == 0 && NetworkHelper.isOnline(this)) {
					DialogFragment confirmDialog = DialogConfirmFragment.newInstance("retry_dialog",
							"Network Error", null, "Retry", "Cancel",
							new DialogConfirmFragment.DialogConfirmCallbacks() {
								@Override
								public void onPositiveClick(String tag, Object extraData) {
									loadWishlist(true);
								}

								@Override
								public void onNegativeClick(String tag, Object extraData) {

								}
							});
					confirmDialog.show(getSupportFragmentManager(), null);
				}
			}
		}
	}

	/**
	 * Caches a recycled row's child views so getView avoids repeated findViewById lookups.
	 */
	private static class ViewHolder {
		final ImageView imageView;
		final PlusTextView tvTitle;
		final ImageView ivClose;

		public ViewHolder(ImageView imageView, PlusTextView tvTitle,
				ImageView ivClose) {
			this.imageView = imageView;
			this.tvTitle = tvTitle;
			this.ivClose = ivClose;
		}
	}

	private class WishlistItemsAdapter extends BaseAdapter {
		private WishlistItemModel mItem;
		/**
		 * The constructor replaces this initial list with the activity's shared one.
		 */
		private ArrayList<WishlistItemModel> mItems = new ArrayList<WishlistItemModel>();
		private DisplayImageOptions mImageOptions;

		private LayoutInflater mInflater;

		public WishlistItemsAdapter(Context ctx,
				ArrayList<WishlistItemModel> items,
				DisplayImageOptions imageOptions) {
			mItems = items;
			mImageOptions = imageOptions;
			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public WishlistItemModel getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_close,
						parent, false);
				viewHolder = new ViewHolder(
						(ImageView) convertView.findViewById(R.id.item_image),
						(PlusTextView) convertView.findViewById(R.id.item_title),
						(ImageView) convertView.findViewById(R.id.close));
				// Clears the inflated row background, so recycled rows all look the same whatever
				// the layout sets.
				convertView.setBackgroundDrawable(null);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The field is overwritten on each call and only used within this call.
			mItem = mItems.get(position);

			if (mItem != null) {
				viewHolder.tvTitle.setText(mItem.getName());
				ImageLoader.getInstance().displayImage(mItem.getImageUrl(), viewHolder.imageView,
						mImageOptions);
				// The tag holds the item id, which the delete listener casts back to Long and
				// onPositiveClick uses as the map key. This differs from getItemId(), which
				// returns getId().
				viewHolder.ivClose.setTag(mItem.getItemId());
				viewHolder.ivClose.setOnClickListener(mDeleteButtonListener);
			}

			return convertView;
		}
	}

	private View.OnClickListener mDeleteButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View button) {
			// A null tag leaves mDelteItemId at its previous value.
			if (button.getTag() != null) {
				mDelteItemId = (Long) button.getTag();
			}
			if (mDelteItemId >= 0) {
				showDeleteDialog();
			}
		}
	};

	private void showDeleteDialog() {
		// The "delete" tag is what onPositiveClick checks before acting.
		DialogFragment confirmDialog = DialogConfirmFragment.newInstance("delete",
				getString(R.string.remove_from_wishlist), null);
		confirmDialog.show(getSupportFragmentManager(), "delete");
	}

	@Override
	public void onPositiveClick(String tag, Object extraData) {
		// Both the tag and a chosen id are required, so answers from other dialogs do nothing
		// here.
		if ("delete".equals(tag) && mDelteItemId >= 0) {
			WishlistItemModel wishlistedItem =
					mApplication.getWishlistedItems().get(mDelteItemId);
			if (wishlistedItem != null) {
				// The request is sent before the local removal, and the list is updated at once; a
				// failed request does not restore the item.
				sendDeleteRequest(wishlistedItem);
				mApplication.getWishlistedItems().remove(mDelteItemId);
				mItems.clear();
				mItems.addAll(mApplication.getWishlistedItems().values());
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onNegativeClick(String tag, Object extraData) {
		// Ignored
	}

	private void sendDeleteRequest(WishlistItemModel wishlistedItem) {
		HttpRequest request = new HttpRequest(
			StyliticsCommon.Services.ITEM_WISHLIST.url + "/" + wishlistedItem.getItemId());
		request.setMethod(HttpRequest.REQUEST_METHOD.DELETE);
		request.setParameter("auth_token", mApplication.getUserToken());
		try {
			mNetworkHelper.loadURLString(request, REQUEST_DELETE_WISHLIST_ITEM);
		} catch (MalformedURLException ex) {
			// A malformed URL goes through the normal failure path, with a null result object and
			// the delete service id.
			onConnectionFailed(null, REQUEST_DELETE_WISHLIST_ITEM, null);
		}
	}
}

/*
 * Lists the user's closet items that have no price, lets the user enter prices one item at a time
 * in a dialog, and sends the entered prices to the server in one bulk request. Tapping a row opens
 * the shared dialog, which writes each edited item back into mUnpricedItems and can step on to the
 * next item that still lacks a price. Save copies every item whose price is above zero into
 * mPricedItems and posts one update per item. When the server reports success, the save callback
 * writes those same items to the local database, removes them from the list and notifies database
 * observers. mPricedItems is rebuilt by savePrices and read later by the callback, so the two
 * share it across the network round trip.
 */
package net.valvarex.android.stylitics.activity;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.net.MalformedURLException;
import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.adapter.UnpricedItemsAdapter;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.fragment.DialogPricingItemFragment;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;

import org.json.JSONObject;

public class PricingItemsActivity extends BaseActivity {

	/**
	 * Read by the save callback; if the key is missing, getBoolean throws and the catch-all skips
	 * every update step.
	 */
	private static final String JSON_RESPONSE_KEY_SUCCESS_PRICING = "success";
	/**
	 * savePrices sets these three keys once per priced item, always in item_id, field, value
	 * order.
	 */
	private static final String JSON_REQUEST_KEY_UPDATES_ITEM_ID = "updates[][item_id]";
	private static final String JSON_REQUEST_KEY__UPDATES_FIELD = "updates[][field]";
	private static final String JSON_REQUEST_KEY__UPDATES_VALUE = "updates[][value]";
	private static final String JSON_REQUEST_VALUE__UPDATES_FIELD_PRICE = "price";

	protected static final String TAG = PricingItemsActivity.class.getSimpleName();

	private ListView mListView;

	private UnpricedItemsAdapter mUnpricedItemsAdapter;
	/**
	 * Rows of the list and the dialog's data source; an item stays here after it gets a price and
	 * leaves only after a successful save.
	 */
	private ArrayList<ClosetItemModel> mUnpricedItems = new ArrayList<ClosetItemModel>();
	/**
	 * Snapshot built by each savePrices call and read by the save callback to know which items the
	 * request carried.
	 */
	private ArrayList<ClosetItemModel> mPricedItems = new ArrayList<ClosetItemModel>();

	private DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsDefault(R.drawable.empty_item);

	private TextView mBtnBlockSave;

	/**
	 * One dialog instance per activity, reused for every row tap and re-initialized in place by
	 * onNext.
	 */
	protected DialogPricingItemFragment mDialog = new PricingDialogFragment();

	/**
	 * Dialog that edits one list position at a time and writes the edited item back into
	 * mUnpricedItems. The support library shows only public static fragment classes.
	 */
	public static class PricingDialogFragment extends DialogPricingItemFragment {

		/**
		 * Stores the edit, then looks for another item without a price; if one exists the dialog
		 * shows it, otherwise the keyboard is hidden and the dialog closes.
		 */
		@Override
		public void onNext(int itemPosition, ClosetItemModel pricedItem) {
			/**
			 * search for next unpriced item
			 */
			Log.v(TAG, "next");
			updateListItem(itemPosition, pricedItem);
			ArrayList<ClosetItemModel> unpricedItems = ((PricingItemsActivity) getActivity()).mUnpricedItems;

			// Every other list position without a price above zero counts as a candidate, searched forward from itemPosition
			// and then wrapping to the start. The IME action becomes NEXT only when a second
			// candidate exists. With 3 items and itemPosition 1, position 2 is picked and position
			// 0 makes it NEXT. With 2 items and itemPosition 1, position 0 is picked with DONE.
			// With 1 item, nothing is found.
			int nextUnpricedItemPosition = -1;
			int imeAction = EditorInfo.IME_ACTION_DONE;

			for (int i = itemPosition + 1; i < unpricedItems.size(); i++) {
				if ((unpricedItems.get(i).getPrice() != null) && (unpricedItems.get(i).getPrice() > 0)) {
					continue;
				}
				if (nextUnpricedItemPosition == -1) {
					nextUnpricedItemPosition = i;
				} else {
					imeAction = EditorInfo.IME_ACTION_NEXT;
				}
			}

			// The wrap-around pass runs when the forward pass found no candidate or only one; once
			// the forward pass has found two, both the pick and NEXT are already fixed.
			if ((nextUnpricedItemPosition == -1) || (imeAction != EditorInfo.IME_ACTION_NEXT)) {

				for (int i = 0; i < itemPosition; i++) {
					if ((unpricedItems.get(i).getPrice() != null) && (unpricedItems.get(i).getPrice() > 0)) {
						continue;
					}
					if (nextUnpricedItemPosition == -1) {
						nextUnpricedItemPosition = i;
					} else {
						imeAction = EditorInfo.IME_ACTION_NEXT;
					}
				}
			}

			Log.v(TAG, "nextUnpricedItemPosition: " + Integer.toString(nextUnpricedItemPosition));
			Log.v(TAG, "imeAction: " + Integer.toString(imeAction));
			
			if (nextUnpricedItemPosition != -1) {
				// Reloads the visible dialog with the new position and item instead of opening a
				// new dialog; updateDialogViews then redraws its fields.
				initialize(nextUnpricedItemPosition, unpricedItems.get(nextUnpricedItemPosition),
						((PricingItemsActivity) getActivity()).mImageOptions, imeAction);

				updateDialogViews();
			} else {
				// The keyboard is hidden before dismissing so it does not stay open over the list.
				getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				dismiss();
			}
		}

		@Override
		public void onDone(int itemPosition, ClosetItemModel pricedItem) {
			Log.v(TAG, "done");
			updateListItem(itemPosition, pricedItem);
			dismiss();
		}

		/**
		 * Replaces the list entry at itemPosition with the edited model and asks the adapter to
		 * redraw.
		 */
		private void updateListItem(int itemPosition, ClosetItemModel pricedItem) {
			Log.v(TAG, "updateListItem: itemPosition = " + Integer.toString(itemPosition));
			((PricingItemsActivity) getActivity()).mUnpricedItems.set(itemPosition, pricedItem);
			((PricingItemsActivity) getActivity()).mUnpricedItemsAdapter.notifyDataSetChanged();
		}
	}

	private NetworkHelper.NetworkHelperCallbacks mItemPricesSaveDelegate = new NetworkHelper.NetworkHelperCallbacks() {

		@Override
		public void onJSONReceived(JSONObject result, Integer requestID, Object actionID) {
			hideLoading();

			try {
				boolean isSuccessful = result.getBoolean(JSON_RESPONSE_KEY_SUCCESS_PRICING);

				if (isSuccessful) {

					// The database is written before the list changes; the items are removed from
					// the list only if this returns true, and on false a toast is shown and the
					// rows stay.
					boolean result2 = mDbHelper.updatePricedClosetItems(mPricedItems);

					if (result2) {
						mUnpricedItems.removeAll(mPricedItems);
						mUnpricedItemsAdapter.notifyDataSetChanged();

						if (mUnpricedItems.isEmpty()) {
							showNoUnpricedItemsMessage();
						}
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.a_student), Toast.LENGTH_SHORT)
								.show();
					}

					// Observers are notified on every success response from the server, even when
					// the database update returned false.
					mDbHelper.getObservable().setChanged();
					mDbHelper.getObservable().notifyObservers(
							new DbChangeMessage(PricingItemsActivity.class.getSimpleName(),
									DbChangeMessage.ACTION.Update, null));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer requestID, Object actionID) {
			// The loading indicator is hidden here only when processGeneralNetworkError returns
			// false.
			if (!processGeneralNetworkError(resultObj, requestID, actionID)) {
				hideLoading();
			}
		}

	};

	/**
	 * Field initializers run in source order, so the delegate above is already assigned when
	 * passed here; declaring this field first would pass null.
	 */
	private NetworkHelper mNetworkHelper = new NetworkHelper(mItemPricesSaveDelegate);

	private View.OnClickListener mOnTitleBarSaveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			savePrices();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_main_overlap_content);
		initContent(R.layout.layout_listview);

		// The title bar setup is skipped when mTitleBar is null.
		if (mTitleBar != null) {
			showBackButton();
			mTitleBar.setTitle(getString(R.string.add_prices_to_items));
		}

		// Only these columns are loaded, so each model carries just its id, image URL, price and
		// title.
		String[] selectColumns = new String[] { BaseColumns._ID, "large_image_url", "price", "title" };

		mUnpricedItems.addAll(mDbHelper.selectUnpricedClosetItems(mApplication.getLoginData().getUserId(),
				selectColumns));

		// With no items, the list, adapter and row click listener are never set up, yet the save
		// button is still shown; pressing it finds no priced items and sends nothing.
		if (mUnpricedItems.isEmpty()) {
			showNoUnpricedItemsMessage();
		} else {
			mUnpricedItemsAdapter = new UnpricedItemsAdapter(this, R.layout.list_item_unpriced, mUnpricedItems,
					mImageOptions);

			mListView = (ListView) findViewById(android.R.id.list);

			// adding padding for title bar
			mListView.setPadding(0, mListView.getPaddingTop()
					+ getResources().getDimensionPixelOffset(R.dimen.titlebar_height), 0, 0);
			// Turning off clipping lets rows scroll under the title bar instead of stopping at the
			// padding edge.
			mListView.setClipToPadding(false);

			// adding padding for block button
			int blockButtonHeight = getResources().getDimensionPixelSize(R.dimen.button_block_height);
			View tmpView = new View(this);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					blockButtonHeight);
			tmpView.setLayoutParams(lp);
			// A non-selectable spacer as tall as the block button, so the last row can scroll
			// clear of the save button.
			mListView.addFooterView(tmpView, null, false);

			mListView.setAdapter(mUnpricedItemsAdapter);

			BitmapDrawable divider = (BitmapDrawable) getResources().getDrawable(R.drawable.divider_list);
			divider.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			mListView.setDivider(divider);
			mListView.setDividerHeight(2);
			mListView.setFooterDividersEnabled(false);
			mListView.setHeaderDividersEnabled(false);

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mDialog != null) {
						if (!mDialog.isVisible()) {
							// The dialog always opens with NEXT, however many unpriced items
							// remain.
							mDialog.initialize(position, mUnpricedItems.get(position), mImageOptions,
									EditorInfo.IME_ACTION_NEXT);
							mDialog.show(getSupportFragmentManager(), null);
						}
					}
				}
			});
		}

		mBtnBlockSave = (TextView) findViewById(R.id.button_block_add);
		mBtnBlockSave.setText(getString(R.string.save));
		mBtnBlockSave.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		mBtnBlockSave.setCompoundDrawablePadding(0);
		mBtnBlockSave.setOnClickListener(mOnTitleBarSaveClickListener);
		mBtnBlockSave.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds one item's id, the field name "price" and its price as parameters and returns the same
	 * request object.
	 */
	public HttpRequest unpricedItemsToHttpRequest(HttpRequest request, ClosetItemModel unpricedItem) {
		request.setParameter(JSON_REQUEST_KEY_UPDATES_ITEM_ID, unpricedItem.getId());
		request.setParameter(JSON_REQUEST_KEY__UPDATES_FIELD, JSON_REQUEST_VALUE__UPDATES_FIELD_PRICE);
		request.setParameter(JSON_REQUEST_KEY__UPDATES_VALUE, unpricedItem.getPrice());

		return request;
	}

	protected void savePrices() {
		HttpRequest request = new HttpRequest(StyliticsCommon.Services.BULK_ITEM_UPDATES.url);
		request.setMethod(HttpRequest.REQUEST_METHOD.POST);

		request.setParameter("auth_token", mApplication.getUserToken());

		boolean isTherePricedItems = false;
		// Cleared first so the callback sees only the items sent in this request.
		mPricedItems.clear();

		for (int i = 0; i < mUnpricedItems.size(); i++) {
			// Same rule as the dialog's search: a null price or one not above zero counts as
			// unpriced and is left out.
			if ((mUnpricedItems.get(i).getPrice() != null) && (mUnpricedItems.get(i).getPrice() > 0)) {
				mPricedItems.add(mUnpricedItems.get(i));
				isTherePricedItems = true;
				request = unpricedItemsToHttpRequest(request, mUnpricedItems.get(i));
			}
		}

		// When no item has a price, nothing is sent and no message is shown.
		if (isTherePricedItems) {
			showLoading(getString(R.string.processing));

			try {
				mNetworkHelper.loadURLString(request, StyliticsCommon.Services.BULK_ITEM_UPDATES.id);

			} catch (MalformedURLException e) {
				// A malformed URL takes the same failure path as a network error, with a null
				// result object.
				mItemPricesSaveDelegate.onConnectionFailed(null, StyliticsCommon.Services.BULK_ITEM_UPDATES.id, null);
			}
		}
	}

	protected void showNoUnpricedItemsMessage() {
		Toast.makeText(getApplicationContext(), getString(R.string.no_more_unpriced_items), Toast.LENGTH_SHORT).show();
	}

}

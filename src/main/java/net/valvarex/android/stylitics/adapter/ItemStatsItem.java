/*
 * Builds one list row with an item's wear statistics: times worn, most-worn rank, relative
 * last-worn date and cost per wear. Each block with no data is hidden, and the dividers change to
 * match. In owner mode, a tap on the times-worn block opens a numeric dialog for extra wearings; a
 * valid entry updates the model's counts, redraws the row and sends a PUT through the
 * NetworkHelper. A successful response is written to the database, while a failure restores the
 * counts saved just before the edit. The view fields are looked up again in each getView, and
 * populateStatViews writes to them at bind time and after an edit or failure.
 */
package net.valvarex.android.stylitics.adapter;

import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.util.Date;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.activity.BaseActivity;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.fragment.DialogTextEntryFragment;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.UnitLocale;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemStatsItem implements IComplexListItem, NetworkHelper.NetworkHelperCallbacks {

	public static int MODE_USER_OWN = 1;
	public static int MODE_USER_PUBLIC = 2;

	private int mViewType;
	private ClosetItemModel mItem;
	private StyliticsApplication mApplication;
	private NetworkHelper mNetworkHelper;
	private BaseActivity mActivity;
	/**
	 * Counts captured just before the latest dialog edit; onConnectionFailed puts them back if the
	 * PUT fails.
	 */
	private int mOldWearingCount = 0;
	private int mOldExtraWearingCount = 0;
	private int mUserMode = MODE_USER_OWN;

	/**
	 * Views of the most recently bound row, refreshed on each getView so later calls to
	 * populateStatViews write to that row.
	 */
	private TextView mTvMostWorn;
	private TextView mTvLastWorn;
	private TextView mTvPrice;
	private TextView mTvTimesWorn;
	private TextView mTvMostWornLabel;
	private TextView mTvTimesWornLabel;

	private ViewGroup mContainerMostWorn;
	private ViewGroup mContainerLastWorn;
	private ViewGroup mContainerTimesWorn;
	private ViewGroup mContainerPrice;

	private View mDivider1;
	private View mDivider2;
	private View mDivider3;

	public ItemStatsItem(int viewType, ClosetItemModel item, StyliticsApplication application,
			BaseActivity activity, int userMode) {
		this.mViewType = viewType;
		this.mItem = item;
		this.mApplication = application;
		this.mActivity = activity;
		this.mUserMode = userMode;
		this.mNetworkHelper = new NetworkHelper(this);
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
	public View getView(int position, View convertView,
			LayoutInflater inflater, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with the parent but without attaching gives the row the parent's layout
			// params and leaves attaching to the list.
			convertView = inflater.inflate(R.layout.list_item_item_stats, parent, false);
		}
		mContainerMostWorn = (ViewGroup) convertView.findViewById(R.id.container_most_worn);
		mContainerLastWorn = (ViewGroup) convertView.findViewById(R.id.container_last_worn);
		mContainerTimesWorn = (ViewGroup) convertView.findViewById(R.id.container_times_worn);
		mContainerPrice = (ViewGroup) convertView.findViewById(R.id.container_price);

		mTvMostWorn = (TextView) convertView.findViewById(R.id.stat_most_worn);
		mTvLastWorn = (TextView) convertView.findViewById(R.id.stat_last_worn);
		mTvTimesWorn = (TextView) convertView.findViewById(R.id.stat_times_worn);
		mTvPrice = (TextView) convertView.findViewById(R.id.stat_price);

		mTvMostWornLabel = (TextView) convertView.findViewById(R.id.stat_most_worn_label);
		mTvTimesWornLabel = (TextView) convertView.findViewById(R.id.stat_times_worn_label);

		mDivider1 = convertView.findViewById(R.id.divider1);
		mDivider2 = convertView.findViewById(R.id.divider2);
		mDivider3 = convertView.findViewById(R.id.divider3);
		
		// Only the owner can edit extra wearings, so the click listener is attached only in that
		// mode.
		if (mUserMode == MODE_USER_OWN) {
			mContainerTimesWorn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showDialog();
				}
			});
		}

		populateStatViews();

		return convertView;
	}

	private void showDialog() {
		// The dialog reports back through mTextEntryCallbacks, and it opens with number input and
		// the current extra-wearing count filled in.
		DialogTextEntryFragment dlg = DialogTextEntryFragment.newInstance("tag", "", mTextEntryCallbacks);
		dlg.setInputType(InputType.TYPE_CLASS_NUMBER);
		dlg.setTitle("Set Extra Days");
		dlg.setText("" + mItem.getExtraWearingCount());
		dlg.show(mActivity.getSupportFragmentManager(), "tag");
	}

	private void populateStatViews() {
		int wearingCount = mItem.getWearingCount();

		// A zero or negative wearing count is shown as "0".
		mTvTimesWorn.setText(wearingCount > 0 ? "" + wearingCount : "0");
		// The singular label is used only when the count is exactly 1.
		mTvTimesWornLabel.setText(wearingCount == 1 ? "TIME WORN" : "TIMES WORN");

		mTvMostWornLabel.setText("MOST WORN\n" + mItem.getPlacement());

		// The most-worn block needs at least one wearing and a positive rank, and Utils.ordinal
		// formats that rank.
		if (wearingCount > 0 && mItem.getMostWornPos() > 0) {
			String ordinal;
			ordinal = Utils.ordinal(mItem.getMostWornPos());
			mTvMostWorn.setText(ordinal);
			mContainerMostWorn.setVisibility(View.VISIBLE);
			mDivider1.setVisibility(View.VISIBLE);
		} else {
			mContainerMostWorn.setVisibility(View.GONE);
			mDivider1.setVisibility(View.GONE);
		}

		// The last-worn block needs at least one wearing and a non-empty date, which is parsed
		// with Utils.dateFromSqlDate.
		if (mItem.getWearingCount() > 0 && (mItem.getLastWornDate() != null)
				&& !"".equals(mItem.getLastWornDate())) {
			Date dWorn = Utils.dateFromSqlDate(mItem.getLastWornDate());
			Date dNow = new Date();

			// a last-worn date later than today is not shown
			if ((dWorn.getTime() > dNow.getTime()) && !Utils.isSameDay(dWorn, dNow)) {
				mContainerLastWorn.setVisibility(View.GONE);
			} else {
				// Any date up to today, including a time later today, since isSameDay lets that
				// through, is shown as a relative string.
				mTvLastWorn.setText(Utils.getRelativeTimeString(dWorn, false));
				mContainerLastWorn.setVisibility(View.VISIBLE);
			}
		} else {
			mContainerLastWorn.setVisibility(View.GONE);
		}

		if ((mItem.getWearingCount() > 0) && ((mItem.getPrice() != null)
				&& (mItem.getPrice() > 0.0))) {
			// Cost per wear is the price divided by the wearing count, truncated to an int: a
			// price of 95.0 over 4 wearings gives 23.75, which becomes 23.
			int costPerWear = (int) (mItem.getPrice() / mItem.getWearingCount());
			mTvPrice.setText("$" + UnitLocale.formatCurrency(costPerWear));
			mContainerPrice.setVisibility(View.VISIBLE);
		} else {
			mContainerPrice.setVisibility(View.GONE);
		}

		// Both blocks shown gives both dividers; both hidden gives neither; exactly one shown
		// keeps divider2 and hides divider3. For example, with last worn shown and price hidden,
		// only divider2 is visible.
		if ((mContainerLastWorn.getVisibility() == View.VISIBLE)
				&& (mContainerPrice.getVisibility() == View.VISIBLE)) {
			mDivider2.setVisibility(View.VISIBLE);
			mDivider3.setVisibility(View.VISIBLE);
		} else if ((mContainerLastWorn.getVisibility() == View.GONE)
				&& (mContainerPrice.getVisibility() == View.GONE)) {
			mDivider2.setVisibility(View.GONE);
			mDivider3.setVisibility(View.GONE);
		} else if ((mContainerLastWorn.getVisibility() == View.GONE)
				|| (mContainerPrice.getVisibility() == View.GONE)) {
			mDivider2.setVisibility(View.VISIBLE);
			mDivider3.setVisibility(View.GONE);
		}
	}

	@Override
	public void setChecked(boolean checked) {
	}

	@Override
	public boolean getChecked() {
		return false;
	}

	/**
	 * Uses the logged-in user's id in the URL, sends the item fields as a PUT, and adds the
	 * extra-wearings count explicitly. A malformed URL goes through this object's own failure
	 * handler, so the counts are restored.
	 */
	private void sendChanges() {
		HttpRequest request = new HttpRequest(String.format(StyliticsCommon.Services.USER_ITEMS.url,
				mApplication.getLoginData().getUserId())+"/"+ mItem.getId());
		request.setMethod(HttpRequest.REQUEST_METHOD.PUT);
		request.setParameter("auth_token", mApplication.getUserToken());
		request = ClosetItemModel.toHttpRequest(mItem, request);
		// Set after toHttpRequest so that the extra count the dialog just stored is part of the
		// request.
		request.setParameter("item[extra_wearings_count]", mItem.getExtraWearingCount());

		try {
			mNetworkHelper.loadURLString(request, StyliticsCommon.Services.USER_ITEMS.id);
		} catch (MalformedURLException e) {
			onConnectionFailed(null, StyliticsCommon.Services.USER_ITEMS.id, null);
		}
	}

	@Override
	public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
		// The server's JSON reply is saved to the database; if parsing it fails, the case is
		// treated as a connection failure and the counts are restored.
		if (serviceId.intValue() == StyliticsCommon.Services.USER_ITEMS.id) {
			try {
				mApplication.getDbHelper().saveClosetItem(true, object, null);
			} catch (JSONException e) {
				onConnectionFailed(null, serviceId, null);
			}
		}
	}

	@Override
	public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
		// Errors that the activity handles generally are reported there; the counts are restored
		// either way.
		mActivity.processGeneralNetworkError(resultObj, serviceId, tag);
		if (serviceId.intValue() == StyliticsCommon.Services.USER_ITEMS.id) {
			// restore the counts from before the edit
			try {
				// Any exception while restoring or redrawing is printed and swallowed.
				mItem.setWearingCount(mOldWearingCount);
				mItem.setExtraWearingCount(mOldExtraWearingCount);
				populateStatViews();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Instance initializers run during construction, so this field is set before any dialog can
	 * open, even though it is declared below showDialog.
	 */
	private DialogTextEntryFragment.DialogTextEntryCallbacks mTextEntryCallbacks =
			new DialogTextEntryFragment.DialogTextEntryCallbacks() {

		@Override
		public void onDialogTextReady(String tag, DialogTextEntryFragment dialog) {
		}

		@Override
		public void onDialogTextOk(String tag, String text) {
			// Empty text is ignored, non-numeric text throws and is caught with nothing changed,
			// and negative numbers are ignored.
			if (!TextUtils.isEmpty(text)) {
				try {
					int extraWearingCount = Integer.parseInt(text);
					if (extraWearingCount >= 0) {
						// The counts are saved before any change so that a failed request can
						// restore them.
						mOldWearingCount = mItem.getWearingCount();
						mOldExtraWearingCount = mItem.getExtraWearingCount();

						mItem.setExtraWearingCount(extraWearingCount);
						// The new total is the base count (old total minus old extra, floored at
						// 0) plus the new extra. For example, a total of 10 with 3 extra, set to
						// 5, gives max(7, 0) + 5 = 12; a total of 2 with 4 extra, set to 1, gives
						// 0 + 1 = 1.
						mItem.setWearingCount(Math.max(mOldWearingCount - mOldExtraWearingCount,
								0) + extraWearingCount);
						populateStatViews();
						sendChanges();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onDialogTextCancel(String tag) {
		}
	};
}

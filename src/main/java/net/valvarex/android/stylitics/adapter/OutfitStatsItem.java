/*
 * Shows a stats row for one outfit: the times-worn count with a singular or plural label and, when
 * applicable, how long ago it was last worn; the most-worn block is always hidden. Tapping the
 * times-worn block opens a numeric dialog for extra wearings. On OK the item stores the previous
 * counts, recomputes the totals, redraws and sends a PUT. A successful reply is saved to the local
 * database; a failure or an unreadable reply restores the stored counts and redraws. The view
 * fields are reassigned on every getView, so later redraws write into the row bound most recently.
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
import net.valvarex.android.stylitics.StyliticsCommon.Services;
import net.valvarex.android.stylitics.activity.BaseActivity;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.fragment.DialogTextEntryFragment;
import net.valvarex.android.stylitics.fragment.DialogTextEntryFragment.DialogTextEntryCallbacks;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.HttpRequest.REQUEST_METHOD;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class OutfitStatsItem implements IComplexListItem, NetworkHelper.NetworkHelperCallbacks {
    
    private int mViewType;
    
    private OutfitModel mOutfit;
    
    private StyliticsApplication mApplication;
    
    private BaseActivity mActivity;
    
    private ViewGroup mContainerMostWorn;
    
    private ViewGroup mContainerLastWorn;
    
    private ViewGroup mContainerTimesWorn;
    
    private TextView mTvMostWorn;
    
    private TextView mTvLastWorn;
    
    private TextView mTvTimesWorn;
    
    private TextView mTvTimesWornLabel;
    
    private NetworkHelper mNetworkHelper;
    
    private View mDivider1;
    
    private View mDivider2;
    
    /**
     * Wearing and extra counts from before the latest dialog edit; onConnectionFailed restores
     * them, and only one edit's worth is kept.
     */
    private int mOldWearingCount = 0;
    
    private int mOldExtraWearingCount = 0;
    
    /**
     * One NetworkHelper per item, with this item as its callbacks, serves every request the item
     * sends.
     */
    public OutfitStatsItem(int viewType, OutfitModel outfit, StyliticsApplication application,
            BaseActivity activity) {
        mViewType = viewType;
        mOutfit = outfit;
        mApplication = application;
        mActivity = activity;
        mNetworkHelper = new NetworkHelper(this);
    }
    
    /**
     * Returns 0 for every instance, not the outfit id.
     */
    @Override
    public long getId() {
        return 0;
    }
    
    @Override
    public int getViewType() {
        return mViewType;
    }
    
    @Override
    public View getView(int position, View convertView, LayoutInflater inflater, ViewGroup parent) {
        if (convertView == null) {
            // Inflating against the parent without attaching gives the row the parent's layout
            // params; the list adds it itself.
            convertView = inflater.inflate(R.layout.list_item_outfit_stats, parent, false);
        }
        
        // These lookups run on every bind with no holder, so the fields always point at the row
        // just bound.
        mContainerMostWorn = (ViewGroup) convertView.findViewById(R.id.container_most_worn);
        mContainerLastWorn = (ViewGroup) convertView.findViewById(R.id.container_last_worn);
        mContainerTimesWorn = (ViewGroup) convertView.findViewById(R.id.container_times_worn);
        
        mTvMostWorn = (TextView) convertView.findViewById(R.id.stat_most_worn);
        mTvLastWorn = (TextView) convertView.findViewById(R.id.stat_last_worn);
        mTvTimesWorn = (TextView) convertView.findViewById(R.id.stat_times_worn);
        mTvTimesWornLabel = (TextView) convertView.findViewById(R.id.stat_times_worn_label);
        
        mDivider1 = convertView.findViewById(R.id.divider1);
        mDivider2 = convertView.findViewById(R.id.divider2);
        
        // A new listener replaces the previous one on each bind.
        mContainerTimesWorn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
        
        populateStatViews();
        
        return convertView;
    }
    
    private void showDialog() {
        DialogTextEntryFragment dlg = DialogTextEntryFragment.newInstance("tag", "", mTextEntryCallbacks);
        
        dlg.setInputType(InputType.TYPE_CLASS_NUMBER);
        dlg.setTitle("Set Extra Days");
        // The dialog starts with the current extra count and accepts numbers only.
        dlg.setText("" + mOutfit.getExtraWearingCount());
        dlg.show(mActivity.getSupportFragmentManager(), "tag");
    }
    
    private void populateStatViews() {
        int wearingCount = mOutfit.getWearingCount();
        
        // Any count that is not positive shows as "0"; the label is singular only for exactly 1.
        mTvTimesWorn.setText(wearingCount > 0 ? "" + wearingCount : "0");
        mTvTimesWornLabel.setText(wearingCount == 1 ? "TIME WORN" : "TIMES WORN");
        
        mContainerMostWorn.setVisibility(View.GONE);
        mDivider1.setVisibility(View.GONE);
        
        // Last worn is shown only when the outfit was worn at least once and has a non-empty date.
        if (wearingCount > 0 && mOutfit.getLastWornDate() != null
                && !"".equals(mOutfit.getLastWornDate())) {
            
            final Date dWorn = Utils.dateFromSqlDate(mOutfit.getLastWornDate());
            final Date dNow = new Date();
            final int daysLastWorn = (int) ((dNow.getTime() - dWorn.getTime()) / (1000 * 60 * 60 * 24));
            
            // Same day arithmetic as OutfitItem: a future date on another day gives 0 or less, so
            // the block is hidden.
            if (daysLastWorn <= 0 && !Utils.isSameDay(dWorn, dNow)) {
                
                mContainerLastWorn.setVisibility(View.GONE);
                // findViewById on a view whose own id matches returns that view, so this hides
                // mDivider2 itself.
                mDivider2.findViewById(R.id.divider2).setVisibility(View.GONE);
                
            } else {
                
                mContainerLastWorn.setVisibility(View.VISIBLE);
                mDivider2.setVisibility(View.VISIBLE);
                mTvLastWorn.setText(Utils.getRelativeTimeString(dWorn, false));
            }
            
        } else {
            mContainerLastWorn.setVisibility(View.GONE);
            mDivider2.findViewById(R.id.divider2).setVisibility(View.GONE);
        }
    }
    
    @Override
    public void setChecked(boolean checked) {
    }
    
    @Override
    public boolean getChecked() {
        return false;
    }
    
    private DialogTextEntryFragment.DialogTextEntryCallbacks mTextEntryCallbacks = new DialogTextEntryCallbacks() {
        
        @Override
        public void onDialogTextReady(String tag, DialogTextEntryFragment dialog) {}
        
        @Override
        public void onDialogTextOk(String tag, String text) {
            // Empty text is ignored. Non-numeric or overflowing input makes parseInt throw; the
            // exception is caught below and the counts stay unchanged.
            if (!TextUtils.isEmpty(text)) {
                
                try {
                    
                    int extraWearingCount = Integer.parseInt(text);
                    
                    // Negative values are dropped silently.
                    if (extraWearingCount >= 0) {
                        mOldWearingCount = mOutfit.getWearingCount();
                        mOldExtraWearingCount = mOutfit.getExtraWearingCount();
                        
                        mOutfit.setExtraWearingCount(extraWearingCount);
                        // The old extra count is removed before the new one is added. Example:
                        // wearing 5 with old extra 2, new extra 4, gives max(5 - 2, 0) + 4 = 7.
                        mOutfit.setWearingCount(Math.max(mOldWearingCount - mOldExtraWearingCount, 0)
                                + extraWearingCount);
                        
                        populateStatViews();
                        
                        sendChanges();
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        @Override
        public void onDialogTextCancel(String tag) {}
    };
    
    /**
     * The URL is built from the logged-in user's id, not the outfit's user id.
     * extra_wearings_count is set after toHttpRequest so the edited value is always sent. A
     * malformed URL goes straight to onConnectionFailed, which rolls back the counts.
     */
    private void sendChanges() {
        HttpRequest request = new HttpRequest(String.format(Services.USER_OUTFITS.url,
                mApplication.getLoginData().getUserId())
                + "/" + mOutfit.getId());
        request.setMethod(REQUEST_METHOD.PUT);
        request.setParameter("auth_token", mApplication.getUserToken());
        request = OutfitModel.toHttpRequest(mOutfit, request);
        
        request.setParameter("outfit[extra_wearings_count]", mOutfit.getExtraWearingCount());
        
        try {
            
            mNetworkHelper.loadURLString(request, Services.USER_OUTFITS.id);
        } catch (MalformedURLException e) {
            onConnectionFailed(null, Services.USER_OUTFITS.id, null);
        }
    }
    
    @Override
    public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
        // The reply JSON is saved to the local database; if it cannot be parsed it is handled like
        // a failed request, so the counts are rolled back.
        if (serviceId == Services.USER_OUTFITS.id) {
            try {
                mApplication.getDbHelper().saveOutfit(true, object, null);
            } catch (final JSONException e) {
                onConnectionFailed(null, serviceId, null);
            }
        }
    }
    
    @Override
    public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
        // Errors that the activity handles generally are reported there; the counts are restored
        // either way.
        mActivity.processGeneralNetworkError(resultObj, serviceId, tag);
        
        // Restores the counts from before the last dialog edit and redraws the row.
        if (serviceId == Services.USER_OUTFITS.id) {
            try {
                
                mOutfit.setWearingCount(mOldWearingCount);
                mOutfit.setExtraWearingCount(mOldExtraWearingCount);
                
                populateStatViews();
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
}

/*
 * Builds and binds one outfit row, choosing controls by mode: the own-outfit listing shows a
 * favourite toggle, the history listing shows event weather and date, and the public listing shows
 * a like button with a count. getView fills a ViewHolder cached in the row's tag and keeps it in
 * mViewHolder, because toggleLike later writes to that same holder. After the mode branch, the
 * cover check and updateToggleCoverPhoto decide between the cover image and the item collage. A
 * like tap flips local state first, and likeOutfit then reads that new state to choose POST or
 * DELETE.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.StyliticsCommon.Services;
import net.valvarex.android.stylitics.activity.HelperOutfitAddEdit;
import net.valvarex.android.stylitics.custom.CheckableImageButton;
import net.valvarex.android.stylitics.custom.CollageView;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.CollageViewEntryModel;
import net.valvarex.android.stylitics.data.model.EventDetailsModel;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.HttpRequest.REQUEST_METHOD;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.network.NetworkHelper.NetworkHelperCallbacks;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONObject;

/**
 * One list row for a single outfit, drawn in one of the three MODE_ constants. The row handles
 * like taps itself and forwards every other click to the delegate. A failed like request undoes
 * the local like change; successful replies are ignored.
 */
public class OutfitItem implements IComplexListItem, OnClickListener, NetworkHelperCallbacks {
    
    /**
     * Views looked up once per inflated row; a recycled row gets them back from its tag instead of
     * calling findViewById again.
     */
    private static class ViewHolder {
        
        public ViewHolder(CollageView collageView, ImageView imageView, PlusTextView tv1,
                PlusTextView tv2, CheckableImageButton btnCover,
                CheckableImageButton btnHart, CheckedTextView btnLike, View mask, View divider) {
            this.collageView = collageView;
            this.imageView = imageView;
            this.tv1 = tv1;
            this.tv2 = tv2;
            this.btnCover = btnCover;
            // The btnHart argument is stored as btnFav; getView passes the action_favorite view
            // here.
            this.btnFav = btnHart;
            this.btnLike = btnLike;
            this.mask = mask;
            this.divider = divider;
        }
        
        final CollageView collageView;
        final ImageView imageView;
        final PlusTextView tv1;
        final PlusTextView tv2;
        final CheckableImageButton btnCover;
        final CheckableImageButton btnFav;
        final CheckedTextView btnLike;
        final View mask;
        final View divider;
        
    }
    
    /**
     * Receives every click on the row except the like button, along with the item so the receiver
     * can reach its outfit.
     */
    public static interface OutfitItemCallbacks {
        
        public void onOutfitItemClick(View view, OutfitItem item);
        
    }
    
    public static final int REQUEST_TOGGLE_FAVORITE = 600;
    
    public static final int MODE_OUTFITS_LISTING = 1;
    
    public static final int MODE_OUTFITS_LISTING_HISTORY = 2;
    
    public static final int MODE_PUBLIC_OUTFITS_LISTING = 3;
    
    private int mViewType;
    
    private Context mCtx;
    
    private DisplayImageOptions mImageOptions;
    
    private OutfitModel mOutfit;
    
    private StyliticsApplication mApplication;
    
    private OutfitItemCallbacks mDelegate;
    
    private ViewHolder mViewHolder;
    
    /**
     * Starts true; with a cover URL present, updateToggleCoverPhoto then shows the cover image
     * instead of the collage.
     */
    private boolean mShowingCover = true;
    
    private int mMode = MODE_OUTFITS_LISTING;
    
    private EventDetailsModel eventDetails;
    
    /**
     * Picks the date that drives the title in setTitle: the creation date when true, the last-worn
     * date when false.
     */
    private boolean mIsOutfitIdea = false;
    
    /**
     * Only stores references; no view work happens until getView.
     */
    public OutfitItem(int viewType, OutfitModel outfit, DisplayImageOptions imageOptions, Context ctx,
            OutfitItemCallbacks delegate, StyliticsApplication application, int mode) {
        
        this.mViewType = viewType;
        this.mOutfit = outfit;
        this.mImageOptions = imageOptions;
        this.mCtx = ctx;
        this.mDelegate = delegate;
        this.mApplication = application;
        this.mMode = mode;
    }
    
    /**
     * The event details are read only in history mode, for the temperature line and the date
     * title.
     */
    public OutfitItem(int viewType, OutfitModel outfit, DisplayImageOptions imageOptions, Context ctx,
            OutfitItemCallbacks delegate, StyliticsApplication application, int mode,
            EventDetailsModel eventDetail) {
        
        this(viewType, outfit, imageOptions, ctx, delegate, application, mode);
        
        setEventDetails(eventDetail);
        
    }
    
    public EventDetailsModel getEventDetails() {
        return eventDetails;
    }
    
    public void setEventDetails(EventDetailsModel eventDetails) {
        this.eventDetails = eventDetails;
    }
    
    public void setOutfit(OutfitModel outfit) {
        mOutfit = outfit;
    }
    
    public OutfitModel getOutfit() {
        return mOutfit;
    }
    
    /**
     * Only updates the flag; the visible views change on the next getView.
     */
    public void setShwoingCover(boolean showingCover) {
        mShowingCover = showingCover;
    }
    
    public boolean getShowingCover() {
        return mShowingCover;
    }
    
    public void setIsOutfitIdea(boolean isOutfitIdea) {
        this.mIsOutfitIdea = isOutfitIdea;
    }
    
    @Override
    public long getId() {
        return mOutfit.getId();
    }
    
    @Override
    public int getViewType() {
        return mViewType;
    }
    
    /**
     * Checked state is not kept; getChecked reports false for every item.
     */
    @Override
    public void setChecked(boolean checked) {
    }
    
    @Override
    public boolean getChecked() {
        return false;
    }
    
    @Override
    public View getView(int position, View convertView, LayoutInflater inflater, ViewGroup parent) {
        
        ViewHolder viewHolder;
        
        if (convertView == null) {
            
            // Because the root is null, the layout_ attributes on the XML root are not applied;
            // the list supplies default params when it adds the row.
            convertView = inflater.inflate(R.layout.list_item_outfit, null);
            
            viewHolder = new ViewHolder((CollageView) convertView.findViewById(R.id.collage_view),
                    (ImageView) convertView.findViewById(R.id.image), (PlusTextView) convertView
                            .findViewById(R.id.text1), (PlusTextView) convertView
                            .findViewById(R.id.text2), (CheckableImageButton) convertView
                            .findViewById(R.id.action_cover_photo), (CheckableImageButton) convertView
                            .findViewById(R.id.action_favorite), (CheckedTextView) convertView
                            .findViewById(R.id.action_like), convertView
                            .findViewById(R.id.collage_view_mask), convertView
                            .findViewById(R.id.divider1));
            
            // The tag carries the holder so the else branch can reuse it when this row view is
            // recycled.
            convertView.setTag(viewHolder);
            
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        // toggleLike writes to this holder, so it stays null until getView has run once, and it
        // points at the row most recently bound to this item.
        mViewHolder = viewHolder;
        
        // The cover button is wired in every mode; its clicks reach the delegate through onClick.
        viewHolder.btnCover.setOnClickListener(this);
        
        // Own-outfit mode: the favourite button and the collage mask forward their clicks to the
        // delegate.
        if (MODE_OUTFITS_LISTING == mMode) {
            
            viewHolder.btnFav.setOnClickListener(this);
            viewHolder.mask.setOnClickListener(this);
            
            viewHolder.btnFav.setBackgroundDrawable(convertView.getResources().getDrawable(
                    R.drawable.grill_selector));
            viewHolder.btnFav.setVisibility(View.VISIBLE);
            
            // Each closet item becomes one collage entry of its id and image URL, in list order; a
            // null list gives an empty collage.
            final ArrayList<ClosetItemModel> closetItems = mOutfit.getClosetItems();
            final ArrayList<CollageViewEntryModel> collageElements = new ArrayList<CollageViewEntryModel>();
            
            if (closetItems != null) {
                for (final ClosetItemModel closetItem : closetItems) {
                    
                    collageElements.add(new CollageViewEntryModel(closetItem.getId(), closetItem
                            .getImageUrl()));
                }
            }
            
            viewHolder.collageView.setImageDisplayOption(mImageOptions);
            viewHolder.collageView.setCollageItems(collageElements);
            
            // Mirrors the model's favourite flag; this class only forwards the tap and never
            // changes the flag itself.
            viewHolder.btnFav.setChecked(mOutfit.isFavourite());
            
            setTitle(viewHolder.tv1, mOutfit, mIsOutfitIdea);
            
        } else if (MODE_OUTFITS_LISTING_HISTORY == mMode) {
            
            // History mode: only the mask is clickable, and the favourite button, cover button and
            // divider are hidden.
            viewHolder.mask.setOnClickListener(this);
            
            viewHolder.btnFav.setVisibility(View.GONE);
            // The cover check after the mode branch sets this visibility again, so it shows
            // whenever the outfit has a cover URL.
            viewHolder.btnCover.setVisibility(View.GONE);
            viewHolder.divider.setVisibility(View.GONE);
            
            final ArrayList<ClosetItemModel> closetItems = mOutfit.getClosetItems();
            final ArrayList<CollageViewEntryModel> collageElements = new ArrayList<CollageViewEntryModel>();
            
            if (closetItems != null) {
                for (final ClosetItemModel closetItem : closetItems) {
                    
                    collageElements.add(new CollageViewEntryModel(closetItem.getId(), closetItem
                            .getImageUrl()));
                }
            }
            
            viewHolder.collageView.setImageDisplayOption(mImageOptions);
            viewHolder.collageView.setCollageItems(collageElements);
            
            // Without event details, tv1 and tv2 are not touched in this mode.
            if (eventDetails != null) {
                viewHolder.tv2.setVisibility(View.VISIBLE);
                viewHolder.tv2.setText(EventDetailsModel.getTemperatureText(eventDetails, mApplication,
                        false));
                
                // A gap of 5 dp, converted to pixels for this display, separates the weather icon
                // from the temperature text.
                viewHolder.tv2.setCompoundDrawablePadding((int) Utils.convertDpToPixel(5f, mCtx));
                // The icon goes in the left slot; a 0 in the other three slots means no drawable.
                viewHolder.tv2.setCompoundDrawablesWithIntrinsicBounds(
                        EventDetailsModel.getIconResourceId(eventDetails, mApplication, false), 0, 0, 0);
                
                // The cast requires tv1's parent in the layout to be a FrameLayout. The params
                // object is changed in place, which pins the date text to the left and vertical
                // centre with no margins.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewHolder.tv1.getLayoutParams();
                lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                lp.setMargins(0, 0, 0, 0);
                
                final SimpleDateFormat sdf = new SimpleDateFormat(StyliticsCommon.DATE_FORMAT_HISTORY,
                        StyliticsCommon.DEFAULT_LOCALE);
                // In this mode tv1 shows the event date in the history format instead of a title.
                viewHolder.tv1.setText(sdf.format(eventDetails.getDate()));
            }
            
        } else if (MODE_PUBLIC_OUTFITS_LISTING == mMode) {
            
            viewHolder.mask.setOnClickListener(this);
            
            // The liked state comes from the application-wide set of liked ids, not from the
            // model, so every row for the same outfit agrees.
            final boolean hartOn = mApplication.getLikedOutfitIds().contains(mOutfit.getId());
            
            viewHolder.btnFav.setVisibility(View.GONE);
            viewHolder.tv1.setVisibility(View.VISIBLE);
            viewHolder.btnLike.setVisibility(View.VISIBLE);
            viewHolder.btnLike.setOnClickListener(this);
            viewHolder.btnLike.setChecked(hartOn);
            // The count appears only when it is positive; zero or a negative count leaves the text
            // blank.
            viewHolder.btnLike.setText(mOutfit.getLikeCount() > 0 ? mOutfit.getLikeCount() + "" : "");
            
            final ArrayList<ClosetItemModel> closetItems = mOutfit.getClosetItems();
            final ArrayList<CollageViewEntryModel> collageElements = new ArrayList<CollageViewEntryModel>();
            
            if (closetItems != null) {
                for (final ClosetItemModel closetItem : closetItems) {
                    
                    collageElements.add(new CollageViewEntryModel(closetItem.getId(), closetItem
                            .getImageUrl()));
                }
            }
            
            viewHolder.collageView.setImageDisplayOption(mImageOptions);
            viewHolder.collageView.setCollageItems(collageElements);
            
            setTitle(viewHolder.tv1, mOutfit, mIsOutfitIdea);
            
        }
        
        // This runs in every mode; displayImage loads the cover into imageView asynchronously
        // using the shared display options.
        if (!HelperOutfitAddEdit.isMissingCover(mOutfit.getCoverPhotoUrl())) {
            
            viewHolder.btnCover.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(mOutfit.getCoverPhotoUrl(), viewHolder.imageView,
                    mImageOptions);
        } else {
            viewHolder.btnCover.setVisibility(View.GONE);
        }
        
        // Must run after the cover check, because it reads the same cover URL to choose between
        // image and collage.
        updateToggleCoverPhoto(viewHolder);
        
        return convertView;
    }
    
    /**
     * Both branches compute whole days as the millisecond difference divided by 86,400,000,
     * truncated. A date 36 hours ago gives 1, so the text becomes "Worn " or "Created " followed
     * by the relative time. A date later today gives 0 but the same day, so it also shows the
     * relative time. A date 12 hours ahead on the next day gives 0 and a different day, so it
     * falls back to the title, or "Outfit Idea" when the title is empty.
     */
    private static void setTitle(PlusTextView tv, OutfitModel outfit, boolean isOutfitIdea) {
        if (isOutfitIdea) {
            if (!TextUtils.isEmpty(outfit.getCreatedAt())) {
                
                // Creation dates are parsed with dateFromLongString, while last-worn dates below
                // use dateFromSqlDate.
                final Date dWorn = Utils.dateFromLongString(outfit.getCreatedAt());
                final Date dNow = new Date();
                final int daysLastWorn = (int) ((dNow.getTime() - dWorn.getTime()) / (1000 * 60 * 60 * 24));
                
                if (daysLastWorn <= 0 && !Utils.isSameDay(dWorn, dNow)) {
                    tv.setText(!TextUtils.isEmpty(outfit.getTitle()) ? outfit.getTitle() : "Outfit Idea");
                } else {
                    tv.setText("Created " + Utils.getRelativeTimeString(dWorn, false));
                }
            } else {
                tv.setText(!TextUtils.isEmpty(outfit.getTitle()) ? outfit.getTitle() : "Outfit Idea");
            }
        } else {
            
            if (outfit.getLastWornDate() != null && !"".equals(outfit.getLastWornDate())) {
                
                final Date dWorn = Utils.dateFromSqlDate(outfit.getLastWornDate());
                final Date dNow = new Date();
                final int daysLastWorn = (int) ((dNow.getTime() - dWorn.getTime()) / (1000 * 60 * 60 * 24));
                
                if (daysLastWorn <= 0 && !Utils.isSameDay(dWorn, dNow)) {
                    tv.setText(!TextUtils.isEmpty(outfit.getTitle()) ? outfit.getTitle() : "Outfit Idea");
                } else {
                    tv.setText("Worn " + Utils.getRelativeTimeString(dWorn, false));
                }
                
            } else {
                tv.setText(!TextUtils.isEmpty(outfit.getTitle()) ? outfit.getTitle() : "Outfit Idea");
            }
        }
        
    }
    
    /**
     * Leaves exactly one of the cover image and the collage visible.
     */
    private void updateToggleCoverPhoto(ViewHolder viewHolder) {
        if (mShowingCover && !HelperOutfitAddEdit.isMissingCover(mOutfit.getCoverPhotoUrl())) {
            viewHolder.imageView.setVisibility(View.VISIBLE);
            viewHolder.collageView.setVisibility(View.GONE);
            
        } else {
            
            viewHolder.imageView.setVisibility(View.GONE);
            viewHolder.collageView.setVisibility(View.VISIBLE);
        }
        
    }
    
    /** Flips the like locally: the liked-id set, the count and the like button. */
    private void toggleLike() {
        if (mApplication.getLikedOutfitIds().contains(mOutfit.getId())) {
            mApplication.getLikedOutfitIds().remove(mOutfit.getId());
            mOutfit.setLikeCount(mOutfit.getLikeCount() - 1);
            mViewHolder.btnLike.setChecked(false);
        } else {
            mApplication.getLikedOutfitIds().add(mOutfit.getId());
            mOutfit.setLikeCount(mOutfit.getLikeCount() + 1);
            mViewHolder.btnLike.setChecked(true);
        }
        
        // Uses the same blank-when-not-positive rule for the count as getView.
        mViewHolder.btnLike.setText(mOutfit.getLikeCount() > 0 ? mOutfit.getLikeCount() + ""
                : "");
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_like) {
            
            // When offline, a like tap does nothing: no local change and no request.
            if (NetworkHelper.isOnline(mCtx)) {
                
                // Must come before likeOutfit, which reads the flipped liked-id set to choose
                // between POST (now liked) and DELETE (now unliked).
                toggleLike();
                
                // A new helper is made per tap with this item as its callback. A failed request
                // undoes the local like state and the saved outfit in onConnectionFailed.
                likeOutfit(mOutfit, new NetworkHelper(this), this, mApplication);
                // Saves the new count locally before any reply arrives.
                mApplication.getDbHelper().saveOutfit(mOutfit);
            }
        } else if (mDelegate != null) {
            mDelegate.onOutfitItemClick(v, this);
        }
    }
    
    /**
     * Sends a PUT to the user-outfits URL built from the outfit's user id plus "/" and the outfit
     * id. toHttpRequest adds the outfit fields and its returned request replaces the local one. A
     * malformed URL is reported at once to the given delegate under the caller's requestId, with
     * null result and tag.
     */
    public static void sendChanges(NetworkHelper networkHelper,
            NetworkHelper.NetworkHelperCallbacks delegate, OutfitModel outfit,
            StyliticsApplication application, int requestId) {
        
        HttpRequest request = new HttpRequest(String.format(Services.USER_OUTFITS.url,
                outfit.getUserId())
                + "/" + outfit.getId());
        request.setMethod(REQUEST_METHOD.PUT);
        request.setParameter("auth_token", application.getUserToken());
        request = OutfitModel.toHttpRequest(outfit, request);
        try {
            networkHelper.loadURLString(request, requestId);
        } catch (MalformedURLException e) {
            delegate.onConnectionFailed(null, requestId, null);
        }
    }
    
    /**
     * Reads the liked-id set as it is now: if the outfit is in the set it sends a POST with
     * outfit_id, otherwise a DELETE to the like URL plus "/" and the id. Both use the OUTFIT_LIKE
     * id, which is what onConnectionFailed checks.
     */
    public static void likeOutfit(OutfitModel outfit, NetworkHelper networkHelper,
            NetworkHelperCallbacks delegate, StyliticsApplication application) {
        if (application.getLikedOutfitIds().contains(outfit.getId())) {
            
            HttpRequest request = new HttpRequest(StyliticsCommon.Services.OUTFIT_LIKE.url);
            request.setMethod(REQUEST_METHOD.POST);
            request.setParameter("outfit_id", outfit.getId());
            request.setParameter("auth_token", application.getUserToken());
            
            try {
                networkHelper.loadURLString(request, StyliticsCommon.Services.OUTFIT_LIKE.id);
            } catch (final MalformedURLException e) {
                delegate.onConnectionFailed(null, StyliticsCommon.Services.OUTFIT_LIKE.id, null);
            }
        } else {
            
            HttpRequest request = new HttpRequest(StyliticsCommon.Services.OUTFIT_LIKE.url + "/"
                    + outfit.getId());
            request.setMethod(REQUEST_METHOD.DELETE);
            request.setParameter("outfit_id", outfit.getId());
            request.setParameter("auth_token", application.getUserToken());
            
            try {
                networkHelper.loadURLString(request, StyliticsCommon.Services.OUTFIT_LIKE.id);
            } catch (final MalformedURLException e) {
                delegate.onConnectionFailed(null, StyliticsCommon.Services.OUTFIT_LIKE.id, null);
            }
        }
    }
    
    @Override
    public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
    }
    
    @Override
    public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
        // Integer.valueOf(...).equals compares values and gives false for a null serviceId. The
        // second toggleLike undoes the tap's flip, and the save restores the stored count.
        if (Integer.valueOf(StyliticsCommon.Services.OUTFIT_LIKE.id).equals(serviceId)) {
            toggleLike();
            mApplication.getDbHelper().saveOutfit(mOutfit);
        }
    }
    
}

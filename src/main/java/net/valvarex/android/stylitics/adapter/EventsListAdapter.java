/*
 * Shows events as outfit rows, each with a cover photo or an item collage, a favorite toggle, a
 * temperature heading and a delete control. getView binds a new or recycled row for one event. It
 * takes the outfit from the shared outfit map, or builds a fallback outfit from the event's own
 * fields. Row, favorite and delete taps go to an optional delegate, with the event read back from
 * the tapped view's tag. The cover toggle is handled locally: it flips the outfit's cover flag and
 * swaps the photo and collage views.
 */
package net.valvarex.android.stylitics.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.activity.HelperOutfitAddEdit;
import net.valvarex.android.stylitics.custom.CheckableImageButton;
import net.valvarex.android.stylitics.custom.CollageView;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.CollageViewEntryModel;
import net.valvarex.android.stylitics.data.model.EventDetailsModel;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.util.Typefaces;
import net.valvarex.android.stylitics.util.Utils;

public class EventsListAdapter extends ArrayAdapter<EventDetailsModel> {

    /**
     * Event list Item Adapter Callback interface.
     */
    public interface EventListAdapterCallbacks {
        public void onEventItemDeleteClick(EventDetailsModel event);

        public void onEventItemHeartClick(EventDetailsModel event);

        public void onEventItemClick(EventDetailsModel event);
    }

    /**
     * Backing list read by getItem, getCount and getView; it starts as the list given to the
     * superclass, until addAll swaps it.
     */
    private ArrayList<EventDetailsModel> events = new ArrayList<EventDetailsModel>();
    private static final int LAYOUT_RESOURCE_ID = R.layout.list_item_outfit;
    /**
     * Optional; every click handler checks it for null, so taps are ignored until setDelegate is
     * called.
     */
    private EventListAdapterCallbacks mDelegate;

    /**
     * Outfits keyed by id and looked up with each event's outfit id.
     */
    private HashMap<Long, OutfitModel> mAllOutfits = new HashMap<Long, OutfitModel>();
    private DisplayImageOptions mImageOptions;
    private String mUserToken = ""; // Keep cached here.
    private StyliticsApplication mApplication;
    private Context mContext;

    public EventsListAdapter(Context context, ArrayList<EventDetailsModel> data, DisplayImageOptions imageOptions, HashMap<Long, OutfitModel> allOutfits) {
        super(context, LAYOUT_RESOURCE_ID, data);
        mContext = context;
        this.events = data;
        mImageOptions = imageOptions;
        mAllOutfits = allOutfits;

        // Requires the context to be an Activity whose application is a StyliticsApplication with
        // login data. If any step throws, the trace is printed, mUserToken stays empty and
        // mApplication may stay null; both are still passed on in getView.
        try {
            mApplication = (StyliticsApplication) ((Activity) context).getApplication();
            mUserToken = mApplication.getLoginData().getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDelegate(EventListAdapterCallbacks delegate) {
        mDelegate = delegate;
    }

    @Override
    public EventDetailsModel getItem(int position) {
        return this.events.get(position);
    }

    @Override
    public void clear() {
        this.events.clear();
    }

    /**
     * Replaces the backing list rather than appending to it; the methods that read events see the
     * new list.
     */
    public void addAll(ArrayList<EventDetailsModel> data) {
        this.events = data;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    /**
     * Uses the event's own id as the row id, not its position.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }


    /**
     * Reports non-empty even with zero events, so an empty view attached to the list is not shown.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final EventDetailsModel event = this.events.get(position);
        View view = convertView;
        // Recycled rows keep their old child views, which are looked up and bound again below for
        // this event.
        if (view == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            view = inflater.inflate(R.layout.list_item_outfit, parent, false);
        }

        View maskView = view.findViewById(R.id.collage_view_mask);
        // The tag carries the event to the listener, which reads it back from the clicked view.
        maskView.setTag(event);
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.onEventItemClick((EventDetailsModel) v.getTag());
                }
            }
        });

        // Photo
        final ImageView photo = (ImageView) view.findViewById(R.id.image);
        photo.setTag(event);
        // Toggle buttons

        final CheckableImageButton toggleCover = (CheckableImageButton) view.findViewById(R.id.action_cover_photo);
        final CheckableImageButton toggleFavorite = (CheckableImageButton) view.findViewById(R.id.action_favorite);

        // Setup the CollageView
        final CollageView collageView = (CollageView) view.findViewById(R.id.collage_view);
        // Read back by the favorite listener to tell the delegate which event was hearted.
        toggleFavorite.setTag(event);

        // A miss returns null and triggers the fallback below. The outfit built there is not
        // stored in the map, so cover state set on it is lost when the row is bound again.
        OutfitModel om = mAllOutfits.get(event.getOutfitId());

        if (om == null) {
            // Outfit not known: build one from the event's data so it can still be shown.
            om = new OutfitModel();
            om.setId(event.getOutfitId());
            om.setTitle(event.getOutfitName());
            om.setItemIds(event.getItemIds());
            om.setCoverPhotoUrl(event.getOutfitCoverImage());
        }

        // Final copy so the anonymous listeners below can capture the outfit.
        final OutfitModel tmpOutfitModel = om;

        // Outfit Favorite
        if (tmpOutfitModel != null) {
            toggleFavorite.setVisibility(View.VISIBLE);
            if (tmpOutfitModel.isFavourite()) {
                toggleFavorite.setChecked(true);
            } else {
                toggleFavorite.setChecked(false);
            }

            // The cover toggle appears only when HelperOutfitAddEdit.isMissingCover judges the
            // cover URL usable.
            if (!HelperOutfitAddEdit.isMissingCover(tmpOutfitModel.getCoverPhotoUrl())) {
                toggleCover.setVisibility(View.VISIBLE);
            } else {
                toggleCover.setVisibility(View.GONE);
            }
            // Applies the outfit's current cover flag before any tap, so a recycled row shows the
            // right view for this outfit.
            updateToggleCoverPhoto(tmpOutfitModel, collageView, photo);

            toggleCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the cover flag from the button's checked state as seen inside the
                    // listener, then redoes the photo/collage swap.
                    if (!toggleCover.isChecked()) {
                        tmpOutfitModel.setCoverShowing(true);
                    } else {
                        tmpOutfitModel.setCoverShowing(false);
                    }
                    updateToggleCoverPhoto(tmpOutfitModel, collageView, photo);
                }
            });
            toggleFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDelegate != null) {
                        mDelegate.onEventItemHeartClick((EventDetailsModel) v.getTag());
                    }
                }
            });

            // Guarantees a non-null closet list for setClosetItemsForCollage and for the loop
            // below, which iterates it.
            tmpOutfitModel.setClosetItems(tmpOutfitModel.getClosetItems() != null ? tmpOutfitModel.getClosetItems() : new ArrayList<ClosetItemModel>());
            OutfitModel.setClosetItemsForCollage(tmpOutfitModel, false, mUserToken);

            // Each closet item becomes one collage entry made of its id and image URL; the collage
            // is rebuilt on every bind.
            ArrayList<CollageViewEntryModel> collageElements = new ArrayList<CollageViewEntryModel>();
            for (ClosetItemModel i : tmpOutfitModel.getClosetItems()) {
                collageElements.add(new CollageViewEntryModel(i.getId(), i.getImageUrl()));
            }
            collageView.setImageDisplayOption(mImageOptions);
            collageView.setCollageItems(collageElements);
        }


        // Heading: temperature, hidden when there is none.
        TextView tvTitle = (TextView) view.findViewById(R.id.text1);
        // An empty result hides the heading; mApplication is passed as given, even if the
        // constructor left it null.
        final String strTemperature = EventDetailsModel.getTemperatureText(event, mApplication, false);

        if (!TextUtils.isEmpty(strTemperature)) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setTypeface(Typefaces.get(view.getContext(), "FTN75.otf"));

            tvTitle.setText(strTemperature);
            // 5 dp gap between the weather icon and the text, converted to pixels.
            tvTitle.setCompoundDrawablePadding((int) Utils.convertDpToPixel(5, mContext));

            tvTitle.setCompoundDrawablesWithIntrinsicBounds(EventDetailsModel.getIconResourceId(event, mApplication, false), 0, 0, 0);
        } else {
            tvTitle.setVisibility(View.GONE);
        }


        final TextView tvDelete = (TextView) view.findViewById(R.id.text2);
        // The delete control shows only a close icon on its right, with no text.
        tvDelete.setText("");
        tvDelete.setVisibility(View.VISIBLE);
        tvDelete.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_close, 0);
        tvDelete.setTag(event);
        tvDelete.setBackgroundResource(R.drawable.grill_selector);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.onEventItemDeleteClick((EventDetailsModel) v.getTag());
                }
            }
        });

        return view;
    }

    /**
     * Shows the photo and hides the collage only when the cover flag is set and the cover URL is
     * not missing; otherwise the collage is shown. For example, a set flag with a missing cover
     * still gives the collage.
     */
    private void updateToggleCoverPhoto(OutfitModel outfit, CollageView collageView, ImageView photo) {
        if (outfit.isCoverShowing() && !HelperOutfitAddEdit.isMissingCover(outfit.getCoverPhotoUrl())) {
            photo.setVisibility(View.VISIBLE);
            collageView.setVisibility(View.GONE);

            // Loaded through the shared ImageLoader with the adapter's display options.
            ImageLoader.getInstance().displayImage(outfit.getCoverPhotoUrl(), photo, mImageOptions);
        } else {

            photo.setVisibility(View.GONE);
            collageView.setVisibility(View.VISIBLE);

        }
    }

}

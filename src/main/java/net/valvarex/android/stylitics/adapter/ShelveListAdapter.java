/*
 * An adapter for a vertical list of shelves, where each row shows a title with the shelf's name
 * and item count above a horizontal list of its photos. Every bind creates a ShelvePhotoAdapter
 * for the shelf's items, restores the saved horizontal scroll and passes photo taps to the
 * delegate along with the item and its shelf. mTsData records when the current data was installed,
 * and each bound row's holder stores its position and that timestamp. Code reading a row's holder
 * can compare them to tell whether the row was bound from the current data.
 */
package net.valvarex.android.stylitics.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.custom.HorizontalListView;
import net.valvarex.android.stylitics.data.model.IShelveItem;
import net.valvarex.android.stylitics.data.model.ShelveModel;

public class ShelveListAdapter extends ArrayAdapter<ShelveModel> {
    public interface ShelveListAdapterCallbacks {
        void onShelveItemClick(long shelveId, IShelveItem item, ShelveModel shelve);
    }

    private static final int LAYOUT_RESOURCE_ID = R.layout.list_item_shelve;
    private Context ctx;
    private ArrayList<ShelveModel> shelves = new ArrayList<ShelveModel>();
    private DisplayImageOptions mImageOptions;
    /**
     * Time in milliseconds when the current shelf data was installed; it is reset by the
     * constructor, clear and addAll.
     */
    private long mTsData;

    private long mUserId;
    private StyliticsApplication mApplication;
    private Drawable mPhotoForegroundDrawable = null;

    private ShelveListAdapterCallbacks mDelegate;

    public ShelveListAdapter(Context context,
                             ArrayList<ShelveModel> data,
                             DisplayImageOptions imageOptions,
                             long ownerUserId,
                             StyliticsApplication application,
                             Drawable photoForegroundDrawable) {
        // The same list also goes to ArrayAdapter, but getItem and getCount read shelves directly.
        super(context, LAYOUT_RESOURCE_ID, data);

        ctx = context;
        shelves = data;
        mImageOptions = imageOptions;
        mTsData = System.currentTimeMillis();

        mUserId = ownerUserId;
        mApplication = application;
        mPhotoForegroundDrawable = photoForegroundDrawable;
    }

    public long getTsData() {
        return mTsData;
    }

    public void setDelegate(ShelveListAdapterCallbacks delegate) {
        mDelegate = delegate;
    }

    @Override
    public ShelveModel getItem(int position) {
        return shelves.get(position);
    }

    @Override
    public void clear() {
        mTsData = System.currentTimeMillis(); /*Reset timestamp*/

        // Empties the held list in place, and that list is the one the caller passed in.
        shelves.clear();
    }

    public void addAll(ArrayList<ShelveModel> data) {
        mTsData = System.currentTimeMillis(); /*Reset timestamp*/

        // Replaces the held list with data instead of appending to it; getCount, getItem and
        // getView read the new list from then on.
        this.shelves = data;
    }

    @Override
    public int getCount() {
        return shelves.size();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ShelveModel shelve = shelves.get(position);
        ShelveHolder holder;

        if (convertView == null) {
            // ctx must be an Activity, or this cast throws ClassCastException.
            convertView = ((Activity) ctx).getLayoutInflater().inflate(LAYOUT_RESOURCE_ID, parent, false);

            holder = new ShelveHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.shelve_title);
            holder.lvPhotosList = (HorizontalListView) convertView.findViewById(R.id.shelve_list_photos);
            // The spacing of the horizontal list is set once, when the row view is created.
            holder.lvPhotosList.setLRSpace(convertView.getResources().getDimensionPixelSize(R.dimen.general_spacing_correction));

            convertView.setTag(holder);
        } else {
            holder = (ShelveHolder) convertView.getTag();
        }

        // A new photo adapter is made on every bind, so a recycled row always shows this shelf's
        // items.
        ShelvePhotoAdapter adapter = new ShelvePhotoAdapter(ctx, shelve.getItems(), mImageOptions, mUserId, mApplication, mPhotoForegroundDrawable);
        holder.lvPhotosList.setAdapter(adapter);
        // Only a positive saved offset is restored; 0 or less skips moveToX.
        if (shelve.getListScrollX() > 0) {
            holder.lvPhotosList.moveToX(shelve.getListScrollX());
        }

        // The listener is replaced on each bind and captures this row's shelf, so a recycled row
        // never reports taps against an earlier shelf.
        holder.lvPhotosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mDelegate != null) {
                    // id comes from the photo list's adapter, and position indexes this shelf's
                    // items.
                    mDelegate.onShelveItemClick(id, shelve.getItems().get(position), shelve);
                }
            }
        });

        // For example, a shelf named "Shoes" with 12 items shows "Shoes (12)".
        holder.tvTitle.setText(shelve.getName() + " (" + shelve.getItems().size() + ")");
        holder.position = position;
        // Stamping the holder lets later code tell whether this row was bound before the last
        // clear or addAll.
        holder.tsData = mTsData;

        return convertView;
    }

    /**
     * Public so code outside the adapter can read position and tsData from a row's tag.
     */
    public static class ShelveHolder {
        public TextView tvTitle;
        public HorizontalListView lvPhotosList;
        public int position;
        public long tsData;
    }
}

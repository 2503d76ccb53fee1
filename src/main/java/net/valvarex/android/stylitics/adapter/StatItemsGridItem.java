/*
 * Builds one list row with a caption over a grid of framed closet-item photos, and parses JSON
 * into the closet items that feed such a row. getView inflates the row or reuses a recycled one
 * through its ViewHolder tag, sets the caption, then has populateItems rebuild the grid from
 * mItems. populateItems adds one photo per item, sized from dimension resources, and loads its
 * image through the shared ImageLoader. A tap on any photo reaches onClick, which passes the
 * tapped view and this row to the delegate, and the tapped item can be read from the view's tag.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.MyGridLayout;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.custom.ShelvePhoto;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatItemsGridItem implements IComplexListItem, View.OnClickListener {

    private String mText1;
    private ArrayList<ClosetItemModel> mItems = new ArrayList<ClosetItemModel>();
    /**
     * The photo sizes are read once in the constructor as pixel values, so every photo in the grid
     * gets the same fixed size.
     */
    private int mViewType, mPhotoWidth, mPhotoHeight;

    private ComplexListAdapter.ComplexListCallbacks mDelegate;

    /**
     * Scratch reference that populateItems reassigns for each photo, so after a bind it points
     * only at the last photo added.
     */
    private ShelvePhoto mTmpIv;

    private DisplayImageOptions mImageOptions;

    public StatItemsGridItem(int viewType, String text1, ArrayList<ClosetItemModel> items,
                             DisplayImageOptions imageOptions, Context ctx,
                             ComplexListAdapter.ComplexListCallbacks delegate) {
        mViewType = viewType;
        mText1 = text1;
        // The caller's list is kept by reference and replaces the empty initial list, so later
        // changes to that list show up on the next getView.
        mItems = items;

        mImageOptions = imageOptions;
        mDelegate = delegate;

        mPhotoWidth = ctx.getResources().getDimensionPixelSize(R.dimen.shelve_image_width);
        mPhotoHeight = ctx.getResources().getDimensionPixelSize(R.dimen.shelve_image_height);
    }

    @Override
    public long getId() {
        // Every row of this type reports id 0, so the id cannot tell rows apart.
        return 0;
    }

    @Override
    public int getViewType() {
        return mViewType;
    }

    @Override
    public View getView(int position, View view, LayoutInflater inflater, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_stat_items_grid, parent, false);
            viewHolder = new ViewHolder((PlusTextView) view.findViewById(R.id.text1),
                    (MyGridLayout) view.findViewById(R.id.mygrid));
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.tv1.setText(mText1);

        // The grid is rebuilt on every bind because a recycled view may still hold another row's
        // photos.
        populateItems(viewHolder.gridLayout);

        return view;
    }

    @Override
    public void setChecked(boolean checked) {

    }

    @Override
    public boolean getChecked() {
        return false;
    }

    private void populateItems(MyGridLayout gridLayout) {
        ClosetItemModel closetItem;
        // Clearing first keeps photos from piling up when a recycled grid is rebound, for example
        // three old photos plus two new ones would otherwise show five.
        gridLayout.removeAllViews();
        Iterator<ClosetItemModel> itItems = mItems.iterator();
        while (itItems.hasNext()) {
            closetItem = itItems.next();

            mTmpIv = new ShelvePhoto(gridLayout.getContext());
            mTmpIv.setLayoutParams(new ViewGroup.LayoutParams(mPhotoWidth, mPhotoHeight));
            // The item rides on the view's tag so the click receiver can tell which item was
            // tapped, since onClick passes only the row.
            mTmpIv.setTag(closetItem);
            mTmpIv.setBackgroundResource(R.drawable.photo_frame2);

            gridLayout.addView(mTmpIv);
            mTmpIv.setOnClickListener(this);
            // The image is loaded into this photo with the shared options, and a null or empty URL
            // is left to the loader's options to handle.
            ImageLoader.getInstance().displayImage(closetItem.getImageUrl(), mTmpIv, mImageOptions);
        }
    }

    @Override
    public void onClick(View view) {
        // With no delegate a tap does nothing, and the delegate gets the tapped photo view
        // together with this row.
        if (mDelegate != null) {
            mDelegate.onComplexListItemClick(view, this);
        }
    }

    /**
     * Turns an array of item objects into models and keeps only entries whose id is present and
     * above zero, for example [{"id":5,"name":"Coat"},{"id":0}] yields one item titled "Coat".
     * Missing name and image_url become "" and a missing user_id becomes 0. A JSONException, such
     * as an element that is not an object, stops parsing and the items collected so far are
     * returned.
     */
    public static ArrayList<ClosetItemModel> getClosetItemsFromJson(JSONArray jsonArray) {
        ArrayList<ClosetItemModel> closetItems = new ArrayList<ClosetItemModel>();

        try {
            JSONObject tmpJsonObj;
            ClosetItemModel tmpClosetItem;
            long id;

            for (int i = 0; i < jsonArray.length(); i++) {
                tmpJsonObj = jsonArray.getJSONObject(i);
                tmpClosetItem = new ClosetItemModel();

                id = !tmpJsonObj.isNull("id") ? tmpJsonObj.getLong("id") : 0;
                if (id > 0) {
                    tmpClosetItem.setId(id);
                    tmpClosetItem.setTitle(!tmpJsonObj.isNull("name") ? tmpJsonObj.getString("name") : "");
                    tmpClosetItem.setImageUrl(!tmpJsonObj.isNull("image_url") ? tmpJsonObj.getString("image_url") : "");
                    tmpClosetItem.setUserId(!tmpJsonObj.isNull("user_id") ? tmpJsonObj.getLong("user_id") : 0);
                    tmpClosetItem.setId(!tmpJsonObj.isNull("id") ? tmpJsonObj.getLong("id") : 0);

                    closetItems.add(tmpClosetItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return closetItems;
    }

    /**
     * Caches the caption and grid views on the row view, so a recycled row skips the findViewById
     * calls.
     */
    private static class ViewHolder {

        public ViewHolder(PlusTextView tv1, MyGridLayout gridLayout) {
            this.tv1 = tv1;
            this.gridLayout = gridLayout;
        }

        final PlusTextView tv1;
        final MyGridLayout gridLayout;
    }
}

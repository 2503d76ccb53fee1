/*
 * Shows one closet item per list row with its title, its price formatted by UnitLocale and its
 * image, and hides the bottom divider on the row flagged as last. fromJson builds these rows from
 * a JSON array whose objects map item names to details, and it sets the last flag from the array
 * position. getView inflates or reuses the row through its ViewHolder tag and rebinds every field,
 * because recycled views carry the previous row's state.
 */
package net.valvarex.android.stylitics.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.util.UnitLocale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatStackImageItem implements IComplexListItem {

    private ClosetItemModel mItem;
    private int mViewType;
    private DisplayImageOptions mImageOptions;
    /**
     * Set only through the constructor and read in getView to hide the divider after the final
     * group of rows.
     */
    private boolean mIsLast = false;

    public StatStackImageItem(int viewType, ClosetItemModel closetItem, DisplayImageOptions imageOptions,
                              boolean isLast) {
        mViewType = viewType;
        mItem = closetItem;
        mImageOptions = imageOptions;
        mIsLast = isLast;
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
    public View getView(int position, View view, LayoutInflater inflater, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_stat_stack_image, parent, false);
            viewHolder = new ViewHolder((PlusTextView) view.findViewById(R.id.text1),
                    (PlusTextView) view.findViewById(R.id.text2),
                    (ImageView) view.findViewById(R.id.image),
                    view.findViewById(R.id.divider1));
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.tv1.setText(mItem.getTitle());
        // A null price is shown as a formatted zero, and a space is appended after the formatted
        // text.
        viewHolder.tv2.setText(UnitLocale.formatCurrency(mItem.getPrice() != null ? mItem.getPrice() : 0)+" ");
        ImageLoader.getInstance().displayImage(mItem.getImageUrl(), viewHolder.img, mImageOptions);

        // The divider is set both ways on every bind because a recycled view may come from a row
        // with the other setting.
        if (mIsLast) {
            viewHolder.divider.setVisibility(View.GONE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void setChecked(boolean checked) {

    }

    @Override
    public boolean getChecked() {
        return false;
    }

    /**
     * Each array element is an object whose keys are item names and whose values hold image_url
     * and price, and one row is made per key. For example
     * [{"Coat":{"price":50}},{"Hat":{},"Scarf":{}}] gives three rows, and a missing price becomes
     * 0 while a missing image becomes "". Row order within one object follows JSONObject key
     * iteration. A JSONException, such as a value that is not an object, stops parsing and the
     * rows built so far are returned.
     */
    public static ArrayList<StatStackImageItem> fromJson(int viewType, JSONArray jsonArray,
                                                         DisplayImageOptions imageOptions) {
        ArrayList<StatStackImageItem> stackImages = new ArrayList<StatStackImageItem>();

        try {
            JSONObject tmpObj, itemObj;
            Iterator<String> itKeys;
            String currentNameKey;
            ClosetItemModel tmpClosetItem;

            for (int i = 0; i < jsonArray.length(); i++) {
                tmpObj = jsonArray.getJSONObject(i);
                itKeys = tmpObj.keys();
                while (itKeys.hasNext()) {
                    currentNameKey = itKeys.next();
                    itemObj = tmpObj.getJSONObject(currentNameKey);

                    tmpClosetItem = new ClosetItemModel();
                    tmpClosetItem.setTitle(currentNameKey);
                    tmpClosetItem.setImageUrl(!itemObj.isNull("image_url") ? itemObj.getString("image_url") : "");
                    tmpClosetItem.setPrice(!itemObj.isNull("price") ? itemObj.getDouble("price") : 0);

                    // The last flag comes from the array index, not the row count, so in the
                    // example above both Hat and Scarf are flagged last.
                    stackImages.add(new StatStackImageItem(viewType, tmpClosetItem, imageOptions,
                            (i == (jsonArray.length() - 1)) ? true : false));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return stackImages;
    }

    private static class ViewHolder {
        public ViewHolder(PlusTextView tv1, PlusTextView tv2, ImageView img, View divider) {
            this.tv1 = tv1;
            this.tv2 = tv2;
            this.img = img;
            this.divider = divider;
        }

        final PlusTextView tv1, tv2;
        final ImageView img;
        final View divider;
    }
}

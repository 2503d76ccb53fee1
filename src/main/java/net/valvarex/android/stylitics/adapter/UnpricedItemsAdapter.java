/*
 * Adapts a list of closet items to rows showing an image, a title and a price label. Each call
 * inflates the constructor's layout if no view is recycled and looks up its children by id, with
 * no holder. Items whose price is null or zero show a prompt string instead of an amount. The
 * price label is always underlined.
 */
package net.valvarex.android.stylitics.adapter;

import android.app.Activity;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.util.UnitLocale;

public class UnpricedItemsAdapter extends ArrayAdapter<ClosetItemModel> {
    private static final String CURRENCY = "$";
    private Activity mActivity;
    private int mListLayoutId;
    /**
     * This is the same list passed to super, so getView's positions line up with the
     * ArrayAdapter's count only while both refer to this one list.
     */
    private List<ClosetItemModel> mLists;
    private DisplayImageOptions mImageOptions;

    public UnpricedItemsAdapter(Activity activity, int resource,
                                List<ClosetItemModel> unpricedItems, DisplayImageOptions imageOptions) {
        super(activity, resource, unpricedItems);

        mActivity = activity;
        mListLayoutId = resource;
        mLists = unpricedItems;

        mImageOptions = imageOptions;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();

            // The layout given to the constructor must contain the image, text1 and ptvPrice ids,
            // or the lookups below return null.
            v = inflater.inflate(mListLayoutId, null);

        }
        ImageView ivPicture = (ImageView) v.findViewById(R.id.image);
        ClosetItemModel unpricedItem = mLists.get(pos);
        ImageLoader.getInstance().displayImage(unpricedItem.getLargeImageUrl(), ivPicture, mImageOptions);

        PlusTextView ptvTitle = (PlusTextView) v.findViewById(R.id.text1);
        // A null title is written as an empty string so a recycled row never keeps the previous
        // item's title.
        if (unpricedItem.getTitle() != null) {
            ptvTitle.setText(unpricedItem.getTitle());
        } else {
            ptvTitle.setText("");
        }

        PlusTextView ptvPrice = (PlusTextView) v.findViewById(R.id.ptvPrice);

        // if there is no price in closet item, display default text
        if (unpricedItem.getPrice() == null || unpricedItem.getPrice().doubleValue() == 0d) {
            ptvPrice.setText(mActivity.getString(R.string.tap_to_set_price));
        }
        // display price
        else {
            ptvPrice.setText(CURRENCY + UnitLocale.formatCurrency(unpricedItem.getPrice().doubleValue()));
        }

        // set underline
        ptvPrice.setPaintFlags(ptvPrice.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        return v;
    }

}

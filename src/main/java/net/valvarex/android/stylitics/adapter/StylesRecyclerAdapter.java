/*
 * Feeds a horizontal RecyclerView strip of street-style thumbnails, one framed ImageView per model
 * showing its small image. onCreateViewHolder gives each image a fixed width from getItemWidth
 * with 5 dp side margins, and onBindViewHolder loads the image and attaches a click listener. Taps
 * report the adapter, the view and the bound position to IRecyclerAdapterCallbacks.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.data.model.StreetStyleModel;
import net.valvarex.android.stylitics.util.Utils;

public class StylesRecyclerAdapter extends RecyclerView.Adapter<StylesRecyclerAdapter.ViewHolder> {

    /**
     * The caller's list is held by reference, so after changing it the caller must notify the
     * adapter for the strip to update.
     */
    private ArrayList<StreetStyleModel> mItems = new ArrayList<StreetStyleModel>();
    private IRecyclerAdapterCallbacks mDelegate;

    private DisplayImageOptions mImageOptions;

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView imageView;
        public ViewHolder(ImageView iv) {
            super(iv);
            imageView = iv;
        }
    }


    public StylesRecyclerAdapter(ArrayList<StreetStyleModel> items, IRecyclerAdapterCallbacks delegate,
                            DisplayImageOptions imageOptions) {
        mItems = items;
        mDelegate = delegate;

        mImageOptions = imageOptions;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public StylesRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType)
    {
        // create a new view
        ImageView v = (ImageView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.photo_framed, parent, false);

        // Each item gets getItemWidth across plus 5 dp of margin on each side, so it takes about
        // 245 dp in all, while the height fills the parent.
        int width = getItemWidth(parent.getContext());
        int space = (int) Utils.convertDpToPixel(5, parent.getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(space, 0, space, 0);
        v.setLayoutParams(lp);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Clears whatever background the framed layout set, on every bind.
        viewHolder.imageView.setBackgroundDrawable(null);
        // A new listener is made on each bind and captures the position being bound. It passes the
        // adapter, the tapped view and that position to the delegate, and a null delegate ignores
        // the tap.
        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.onItemClicked(StylesRecyclerAdapter.this, v, position);
                }
            }
        });

        ImageLoader.getInstance().displayImage(mItems.get(position).getSmallImageUrl(),
                viewHolder.imageView, mImageOptions);

    }

    // get the size of the dataset
    @Override
    public int getItemCount() {
        return mItems.size();
    }


    /**
     * Public and static so other code can size things to match one item, and it turns 235 dp into
     * pixels through Utils and truncates the result to int.
     */
    public static int getItemWidth(Context ctx) {
        return (int) Utils.convertDpToPixel(235, ctx);
    }
}

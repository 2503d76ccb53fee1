/*
 * Adapts a list of short user models to dialog rows showing an avatar and a full name. Item ids
 * are the users' own ids. New rows inflate list_item_add and then adjust it once: the image is
 * made 40dp square, compound drawables on the title are cleared, and the text is set to white with
 * a custom typeface. A holder is kept in the tag for reuse.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.data.model.UserShortModel;
import net.valvarex.android.stylitics.util.Typefaces;
import net.valvarex.android.stylitics.util.Utils;

public class UsersDialogAdapter extends BaseAdapter {
    /**
     * This holds the user bound most recently; it is written and read only inside getView.
     */
    private UserShortModel mUser;
    /**
     * The constructor replaces this empty list with the caller's own list, not a copy.
     */
    private ArrayList<UserShortModel> mUsers = new ArrayList<>();
    private Context mCtx;
    private LayoutInflater mInflater;
    private DisplayImageOptions mImageOptions;

    public UsersDialogAdapter(Context ctx, ArrayList<UserShortModel> users, DisplayImageOptions imageOptions) {
        this.mUsers = users;
        this.mCtx = ctx;
        this.mImageOptions = imageOptions;

        mInflater = LayoutInflater.from(mCtx);
    }

    public int getCount() {
        return mUsers.size();
    }

    public UserShortModel getItem(int position) {
        return mUsers.get(position);
    }

    public long getItemId(int position) {
        // getItemId goes through getItem, so an out-of-range position throws just as getItem does.
        return getItem(position).getId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Passing the parent with false gives the root layout params from the parent without
            // attaching it; the list attaches the returned view itself.
            convertView = mInflater.inflate(R.layout.list_item_add, parent, false);
            viewHolder = new ViewHolder((ImageView) convertView.findViewById(R.id.item_image),
                    (TextView) convertView.findViewById(R.id.item_title));
            // The cast requires the image's parent in this layout to be a LinearLayout. At density
            // 2.0 the size becomes 80px by 80px.
            LinearLayout.LayoutParams lp =
                    (LinearLayout.LayoutParams) viewHolder.imageView.getLayoutParams();
            lp.width = (int) Utils.convertDpToPixel(40, mInflater.getContext());
            lp.height = lp.width;
            // Zero resource ids remove any drawables the layout put around the title.
            viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            viewHolder.textView.setTextColor(Color.WHITE);
            viewHolder.textView.setTypeface(Typefaces.get(convertView.getContext(), "FTN45.otf"));
            convertView.setTag(viewHolder);
        } else {
            // A recycled view must come from this getView so that its tag is this ViewHolder.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        mUser = getItem(position);

        // The avatar and name are rebound on every call so recycled rows show the user at this
        // position.
        ImageLoader.getInstance().displayImage(mUser.getAvatarUrl(), viewHolder.imageView, mImageOptions);
        viewHolder.textView.setText(mUser.getFullName());

        return convertView;
    }

    private static class ViewHolder {

        final ImageView imageView;
        final TextView textView;

        public ViewHolder(ImageView imageView, TextView textView) {
            this.imageView = imageView;
            this.textView = textView;
        }
    }

}

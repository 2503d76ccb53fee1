/*
 * Shows a list row with an image, two lines of text and a checkable button. The item owns its
 * checked flag. getView inflates a new row and caches its four child views in a holder in the tag,
 * or reuses a recycled row. It then binds both texts and the flag, and asks the shared ImageLoader
 * to load the image URL into the image view. Display options come from setImageOptions; until it
 * is called they are null.
 */
package net.valvarex.android.stylitics.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.CheckableImageButton;
import net.valvarex.android.stylitics.custom.PlusTextView;

public class Text2ImageCheckItem implements IComplexListItem {

    protected String mText1;
    protected String mText2;
    protected String mImageUrl;
    protected long mId = 0;
    private int mViewType = 0;
    /**
     * Checked state is kept on the item, not on the view, so it survives row recycling and is
     * copied onto the button at every bind.
     */
    private boolean mChecked = false;
    protected DisplayImageOptions mImageOptions;

    public Text2ImageCheckItem(int viewType, long id, String text1, String text2, String imageUrl) {
        this.mId = id;
        this.mText1 = text1;
        this.mText2 = text2;
        this.mImageUrl = imageUrl;
        this.mViewType = viewType;
    }

    public void setImageOptions(DisplayImageOptions imageOptions) {
        mImageOptions = imageOptions;
    }

    @Override
    public long getId() {
        return this.mId;
    }

    @Override
    public int getViewType() {
        return mViewType;
    }

    @Override
    public View getView(int position, View convertView, LayoutInflater inflater, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_itmage_text2_check, null);
            viewHolder = new ViewHolder((ImageView) convertView.findViewById(R.id.image),
                    (PlusTextView) convertView.findViewById(R.id.text1),
                    (PlusTextView) convertView.findViewById(R.id.text2),
                    (CheckableImageButton) convertView.findViewById(R.id.checkbox));
            convertView.setTag(viewHolder);
        } else {
            // A recycled view must have been built by this getView so that its tag is this
            // ViewHolder.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tv1.setText(mText1);
        viewHolder.tv2.setText(mText2);
        // This must be set on every bind, because a recycled row may still show another item's
        // checked state.
        viewHolder.checkbox.setChecked(this.mChecked);
        // The image view is re-targeted on every bind, so a recycled row is given this item's URL
        // rather than keeping its old image.
        ImageLoader.getInstance().displayImage(mImageUrl, viewHolder.imageView, mImageOptions);
        return convertView;
    }

    /**
     * Only the flag changes here; the button shows it on the next getView, because the item holds
     * no reference to its view.
     */
    @Override
    public void setChecked(boolean checked) {
        this.mChecked = checked;
    }

    @Override
    public boolean getChecked() {
        return mChecked;
    }

    private static class ViewHolder {

        final ImageView imageView;
        final PlusTextView tv1;
        final PlusTextView tv2;
        final CheckableImageButton checkbox;

        public ViewHolder(ImageView imageView, PlusTextView tv1,
                          PlusTextView tv2, CheckableImageButton checkbox) {
            this.imageView = imageView;
            this.tv1 = tv1;
            this.tv2 = tv2;
            this.checkbox = checkbox;
        }
    }
}

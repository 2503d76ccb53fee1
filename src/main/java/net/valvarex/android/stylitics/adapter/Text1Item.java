/*
 * Shows one line of text as a list row. The item stores a view type, an id and the text. getView
 * either inflates and styles a new row or reuses a recycled one through the holder kept in its
 * tag, then writes the text. Checking is accepted but ignored, so the item always reports
 * unchecked.
 */
package net.valvarex.android.stylitics.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.util.Typefaces;
import net.valvarex.android.stylitics.util.Utils;

public class Text1Item implements IComplexListItem {

    protected String mText;
    protected long mId = 0;
    protected int mViewType;

    public Text1Item(int viewType, long id, String text) {
        this.mId = id;
        this.mText = text;
        this.mViewType = viewType;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public int getViewType() {
        return mViewType;
    }

    @Override
    public View getView(int position, View convertView, LayoutInflater inflater, ViewGroup parent) {
        ViewHolder viewHolder;
        // Styling and padding run only when a row is first inflated. Recycled rows keep them, so
        // later binds only set the text and the padding is never added twice.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_simple_1, null);
            ((TextView) convertView).setTextColor(Color.BLACK);
            ((TextView) convertView).setTextSize(20);
            ((TextView) convertView).setTypeface(Typefaces.get(convertView.getContext(), "FTN45.otf"));
            // add padding
            int paddingV = (int) Utils.convertDpToPixel(6, convertView.getContext());
            int paddingH = (int) Utils.convertDpToPixel(4, convertView.getContext());
            convertView.setPadding(convertView.getPaddingLeft(),
                    convertView.getPaddingTop() + paddingV,
                    convertView.getPaddingRight() + paddingH,
                    convertView.getPaddingBottom() + paddingV);
            // The holder caches the text view so recycled rows skip the lookup.
            viewHolder = new ViewHolder((PlusTextView) convertView.findViewById(android.R.id.text1));
            convertView.setTag(viewHolder);
        } else {
            // A recycled view must have come from this same getView so that its tag is this
            // ViewHolder; otherwise the cast fails.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tv1.setText(mText);
        return convertView;
    }

    /**
     * Intentionally a no-op; getChecked returns false whatever is passed here.
     */
    @Override
    public void setChecked(boolean checed) {
        // do nothing
    }

    @Override
    public boolean getChecked() {
        return false;
    }

    private static class ViewHolder {

        final PlusTextView tv1;

        public ViewHolder(PlusTextView tv1) {
            this.tv1 = tv1;
        }
    }
}

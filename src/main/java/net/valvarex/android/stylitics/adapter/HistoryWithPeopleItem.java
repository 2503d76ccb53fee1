/*
 * List item for one history entry: a single text row with the formatted date followed by the
 * occasion. The whole line is a link, and the date part gets its own black typeface. Tapping the
 * line hands the item's id to the view-people delegate through CustomLinkSpan. Rows alternate
 * their background by position. fromJSON builds an item from a JSON object, using defaults for
 * absent keys.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.custom.CustomLinkSpan;
import net.valvarex.android.stylitics.custom.CustomTypefaceSpan;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.util.Typefaces;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryWithPeopleItem implements IComplexListItem {

    private int mViewType = 0;
    protected String mOccasion;
    /**
     * Formatted as MM/dd/yyyy at bind time, so it must not be null.
     */
    protected Date mDate;
    protected int mPeopleCount;
    protected long mId;

    /**
     * Read each time the link span is built, so setting it later takes effect on the next bind;
     * passed to CustomLinkSpan as given, even if null.
     */
    private CustomLinkSpan.OnClickListener mViewPeopleDelegate;

    public HistoryWithPeopleItem(int viewType, long id, String occasion, Date date, int peopleCount) {
        this.mViewType = viewType;
        this.mId = id;
        this.mDate = date;
        this.mPeopleCount = peopleCount;
        this.mOccasion = occasion;
    }

    public void setViewPeopleDelegate(CustomLinkSpan.OnClickListener delegate) {
        mViewPeopleDelegate = delegate;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public int getViewType() {
        return mViewType;
    }

    protected HistoryWithPeopleItem getTihs() {
        return this;
    }

    private static class ViewHolder {
        final PlusTextView tv1;

        public ViewHolder(PlusTextView tv1) {
            this.tv1 = tv1;
        }
    }


    @Override
    public View getView(int position, View convertView, LayoutInflater inflater, ViewGroup parent) {
        ViewHolder viewHolder;
        // Padding, drawables, color and size are set only when a row is first inflated. Recycled
        // rows keep them, since every row of this type is set up alike.
        if (convertView == null) {
            // Inflated without a parent, so layout parameters on the layout's root are not
            // applied; the root must be a PlusTextView, as the holder casts it.
            convertView = inflater
                    .inflate(R.layout.list_item_simple_1, null);
            viewHolder = new ViewHolder((PlusTextView)convertView);

            // The same 10 dp padding, in pixels, on all four sides.
            final int padding = (int) Utils.convertDpToPixel(10, convertView.getContext());
            viewHolder.tv1.setPadding(padding, padding, padding, padding);
            // Clears any compound drawables the layout defines.
            viewHolder.tv1.setCompoundDrawables(null, null, null, null);

            viewHolder.tv1.setTextColor(convertView.getResources().getColor(R.color.text_gray));
            viewHolder.tv1.setTextSize(13);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // On even rows, add grey background.
        if (position % 2 == 0) {
            // Both branches set a color because rows are recycled. For example, positions 0 and 2
            // get window_background2, while position 1 gets 0, which is fully transparent.
            viewHolder.tv1.setBackgroundColor(convertView.getResources().getColor(R.color.window_background2));
        } else {
            viewHolder.tv1.setBackgroundColor(0);
        }

        // The text and spans are rebuilt on every bind from this item's date, occasion, id and
        // delegate.
        setTextLink(viewHolder.tv1, convertView.getContext());
        return convertView;
    }

    private void setTextLink(TextView tv, Context ctx) {
        // With a four-digit year the date is always ten characters, the range the date span covers
        // below.
        final String date = new SimpleDateFormat("MM/dd/yyyy", StyliticsCommon.DEFAULT_LOCALE).format(mDate);
        CustomTypefaceSpan dateSpan = new CustomTypefaceSpan("", Typefaces.get(ctx, "FTN45.otf"));
        dateSpan.setTextColor(Color.BLACK);

        CustomLinkSpan linkSpan = new CustomLinkSpan(mId, mViewPeopleDelegate);
        linkSpan.setColor(ctx.getResources().getColor(R.color.text_blue));

        // The text is the date, a space, then the occasion. The link span covers all of it,
        // carrying mId to the delegate, and the date span styles only the first date.length()
        // characters.
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(date + " " + mOccasion);
        stringBuilder.setSpan(linkSpan, 0, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(dateSpan, 0, date.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setText(stringBuilder);

        // Same link-tapping setup as the heading item: installed only when absent, so the span's
        // clicks are received.
        MovementMethod m = tv.getMovementMethod();
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Construct an Item object from a JSON.
     */
    public static HistoryWithPeopleItem fromJSON(int viewType, JSONObject obj) throws JSONException {
        // Absent keys fall back to id 0, an empty occasion and the current time; a value that
        // cannot be read as the expected type throws JSONException.
        long id = obj.has("id") ? obj.getLong("id") : 0;
        String occasion = obj.has("occasion") ? obj.getString("occasion") : "";

        Date date = obj.has("date") ? Utils.dateFromSqlDate(obj.getString("date")) : new Date();

        // The people count is not read from JSON and is always 0.
        int peopleCount = 0;

        return new HistoryWithPeopleItem(viewType, id, occasion, date, peopleCount);
    }

    @Override
    public void setChecked(boolean checked) {
        // do nothing.
    }

    @Override
    public boolean getChecked() {
        return false;
    }
}

/*
 * Shows one name/value statistics row with an optional green up arrow beside the value, a coloured
 * circle before the name for colour rows, and a divider hidden on the last row. The row's content
 * comes from an IStatTableRowData, and getView checks its direction and its concrete class to
 * choose the decorations. Two static parsers build rows from JSON arrays, one for style
 * percentages and one for colour objects with an increase and a hex code. Call setIsLast before
 * the row is shown, since getView reads the flag on every bind.
 */
package net.valvarex.android.stylitics.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.CoolCircleDrawable;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.IStatTableRowData;
import net.valvarex.android.stylitics.data.model.StatTableRowForColor;
import net.valvarex.android.stylitics.data.model.StatTableRowForItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatTableRowItem implements IComplexListItem {

    private int mViewType;
    private IStatTableRowData mRowData;
    private boolean mIsLast = false;

    /**
     * Scratch fields for getView only, and a new circle drawable is created on each bind of a
     * colour row.
     */
    private CoolCircleDrawable mCircleDrawable;
    private StatTableRowForColor mTmpTableRow;

    public StatTableRowItem(int viewType, IStatTableRowData rowData) {
        mViewType = viewType;
        mRowData = rowData;
    }

    /**
     * Defaults to false, and the parsers set it from the array position.
     */
    public void setIsLast(boolean isLast) {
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
            view = inflater.inflate(R.layout.list_item_stat_table_row, parent, false);
            viewHolder = new ViewHolder((PlusTextView) view.findViewById(R.id.text1),
                    (PlusTextView) view.findViewById(R.id.text2), view.findViewById(R.id.divider1));
            view.setTag(viewHolder);
            // Padding is set once at inflation and kept on recycled views, and it only shows when
            // an arrow drawable is present.
            viewHolder.tv2.setCompoundDrawablePadding(10);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.tv1.setText(mRowData.getName());
        viewHolder.tv2.setText(mRowData.getValue());

        if (mIsLast) {
            viewHolder.divider.setVisibility(View.GONE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }

        // Only direction 1 shows the arrow, and any other value clears the drawables so a recycled
        // view does not keep an arrow from an earlier row.
        if (mRowData.getDirection() == 1) {
            viewHolder.tv2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up_green, 0, 0, 0);
        } else {
            viewHolder.tv2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Colour rows get a circle filled with the row's colour before the name, and other rows
        // have it cleared for the same recycling reason.
        if (mRowData instanceof StatTableRowForColor) {
            mTmpTableRow = ((StatTableRowForColor) mRowData);
            mCircleDrawable = new CoolCircleDrawable(mTmpTableRow.getColor());
            // setCompoundDrawables uses the drawable's own bounds, so they must be set first or
            // the circle would not show, and 26 here is in pixels, not dp.
            mCircleDrawable.setBounds(0, 0, 26, 26);
            viewHolder.tv1.setCompoundDrawablePadding(10);
            viewHolder.tv1.setCompoundDrawables(mCircleDrawable, null, null, null);
        } else {
            viewHolder.tv1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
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
     * Each array element is an object that maps style names to integer percentages, and every key
     * becomes a row with direction 1, so each style row shows the up arrow. For example
     * {"Casual":40} gives the name "Casual" and the value "40%". A non-integer value or an element
     * that is not an object throws JSONException, which stops parsing and returns the rows built
     * so far.
     */
    public static ArrayList<StatTableRowItem> styleTableRowsFromJson(int viewType, JSONArray jsonArray) {
        ArrayList<StatTableRowItem> tableRows = new ArrayList<StatTableRowItem>();

        try {
            JSONObject tmpObj;
            Iterator<String> itStyleKeys;
            String currentStyleKey;
            int currentStyleValue;
            StatTableRowItem statTableRowItem;

            for (int i = 0; i < jsonArray.length(); i++) {
                tmpObj = jsonArray.getJSONObject(i);
                itStyleKeys = tmpObj.keys();
                while (itStyleKeys.hasNext()) {
                    currentStyleKey = itStyleKeys.next();
                    currentStyleValue = tmpObj.getInt(currentStyleKey);

                    statTableRowItem = new StatTableRowItem(viewType, new StatTableRowForItem(currentStyleKey,
                            currentStyleValue + "%", 1));
                    // The flag follows the array index, so every key of the final object is marked
                    // last and hides its divider.
                    statTableRowItem.setIsLast((i == jsonArray.length() - 1) ? true : false);

                    tableRows.add(statTableRowItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tableRows;
    }

    /**
     * Each array element maps colour names to objects with an optional "increase" and "hex". A
     * missing increase shows "0%" and a missing hex gives white, and every row has direction 1 and
     * so shows the arrow.
     */
    public static ArrayList<StatTableRowItem> colorTableRowsFromJson(int viewType, JSONArray jsonArray) {
        ArrayList<StatTableRowItem> tableRows = new ArrayList<StatTableRowItem>();

        try {
            JSONObject tmpObj, colorObj;
            Iterator<String> itColorKeys;
            String currentColorKey;
            int increase, color;
            StatTableRowItem statTableRowItem;

            for (int i = 0; i < jsonArray.length(); i++) {
                tmpObj = jsonArray.getJSONObject(i);
                itColorKeys = tmpObj.keys();
                while (itColorKeys.hasNext()) {
                    currentColorKey = itColorKeys.next();
                    colorObj = tmpObj.getJSONObject(currentColorKey);

                    increase = !colorObj.isNull("increase") ? colorObj.getInt("increase") : 0;
                    color = Color.WHITE;
                    if (!colorObj.isNull("hex")) {
                        // The hex is stored without '#', for example "FF0000" becomes "#FF0000". A
                        // malformed value makes parseColor throw IllegalArgumentException, which
                        // the JSONException catch does not handle.
                        color = Color.parseColor("#" + colorObj.getString("hex"));
                    }

                    statTableRowItem = new StatTableRowItem(viewType, new StatTableRowForColor(currentColorKey,
                            increase + "%", 1, color));
                    // As with style rows, the flag follows the array index, so all colours in the
                    // final object are marked last.
                    statTableRowItem.setIsLast((i == jsonArray.length() - 1) ? true : false);

                    tableRows.add(statTableRowItem);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tableRows;
    }

    private static class ViewHolder {
        public ViewHolder(PlusTextView tv1, PlusTextView tv2, View divider) {
            this.tv1 = tv1;
            this.tv2 = tv2;
            this.divider = divider;
        }

        final PlusTextView tv1, tv2;
        final View divider;
    }
}

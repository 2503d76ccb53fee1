/*
 * A list row that shows a title above a grid of checkable text entries, with one entry per
 * RefineBarItemModel. getView creates or reuses the row through a ViewHolder, sets the title, and
 * rebuilds the grid through populateItems, which calls generateCheck for each model. Each entry
 * keeps its model as its tag. onClick flips the model's checked flag and then copies it back to
 * the entry's check and text color, so the models hold the state and a rebuilt grid shows it.
 * Entry sizes are set in the constructor, and setEntryWidth only affects grids built after it is
 * called.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.MyGridLayout;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.custom.PlushCheckedTextView;
import net.valvarex.android.stylitics.data.model.RefineBarItemModel;
import net.valvarex.android.stylitics.util.Typefaces;
import net.valvarex.android.stylitics.util.Utils;

public class RefineItemsGridItem implements IComplexListItem, View.OnClickListener {
    private int mViewType;
    private String mText1;
    private Context mCtx;
    /**
     * The constructor replaces this list with the caller's list without copying it, so toggles in
     * onClick change the caller's models.
     */
    private ArrayList<RefineBarItemModel> mItems = new ArrayList<RefineBarItemModel>();
    private int mEntryWidth;
    private int mEntryHeight;
    private int mCbSpacing;
    private int mActiveColor;
    private int mNormalColor;

    public RefineItemsGridItem(int viewType, String text, ArrayList<RefineBarItemModel> items, Context ctx) {
        mViewType = viewType;
        mText1 = text;
        mItems = items;

        mCtx = ctx;

        // Fixed 96 x 42 dp entries with 5 dp between the check drawable and the text are converted
        // to pixels for this context, and the cast drops any fraction.
        mEntryWidth = (int) Utils.convertDpToPixel(96, mCtx);
        mEntryHeight = (int) Utils.convertDpToPixel(42, mCtx);
        mCbSpacing = (int) Utils.convertDpToPixel(5, mCtx);

        // Checked entries use this color and unchecked ones use white; generateCheck and onClick
        // both pick from these two, so a freshly built entry and a toggled one look the same.
        mActiveColor = mCtx.getResources().getColor(R.color.text_pink_light);
        mNormalColor = Color.WHITE;
    }

    /**
     * The LayoutParams are built inside populateItems, so a new width reaches only entries created
     * at the next bind.
     */
    public void setEntryWidth(int entryWidth) {
        mEntryWidth = entryWidth;
    }

    @Override
    public long getId() {
        // Every instance reports id 0.
        return 0;
    }

    @Override
    public int getViewType() {
        return mViewType;
    }

    @Override
    public View getView(int position, View convertView, LayoutInflater inflater, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_refine_items_grid, parent, false);

            viewHolder = new ViewHolder(
                    (PlusTextView) convertView.findViewById(R.id.text1),
                    (MyGridLayout) convertView.findViewById(R.id.mygrid));

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tv1.setText(mText1);
        // The grid is rebuilt on every bind, so a recycled row never keeps another item's entries.
        populateItems(viewHolder.gridLayout);

        return convertView;
    }

    private void populateItems(MyGridLayout gridLayout) {
        // Old entries must be removed first, or each bind would append a second copy of every
        // entry.
        gridLayout.removeAllViews();
        gridLayout.setItemAlignment(MyGridLayout.ItemAlignment.LEFT);

        // All entries share one fixed width and height in pixels.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(mEntryWidth, mEntryHeight);
        for (RefineBarItemModel item : mItems) {
            View tmpView = generateCheck(item);

            gridLayout.addView(tmpView, lp);
        }
    }

    private PlushCheckedTextView generateCheck(RefineBarItemModel item) {
        PlushCheckedTextView cb = new PlushCheckedTextView(mCtx);
        cb.setText(item.getName());
        cb.setTextSize(14f);

        cb.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_big_selector, 0, 0, 0);

        cb.setBackgroundResource(R.drawable.grill_selector);

        cb.setCompoundDrawablePadding(mCbSpacing);

        // The checked state comes from the model, and the text color on the next lines follows it.
        cb.setChecked(item.isChecked());

        cb.setOnClickListener(this);
        cb.setGravity(Gravity.CENTER_VERTICAL);
        cb.setTypeface(Typefaces.get(mCtx, "FTN45.otf"));
        cb.setTextColor(cb.isChecked() ? mActiveColor : mNormalColor);

        // The model is attached as the tag so onClick can find which model an entry belongs to.
        cb.setTag(item);

        return cb;
    }

    /**
     * The row has no checked state of its own: setChecked does nothing and getChecked always
     * reports false.
     */
    @Override
    public void setChecked(boolean isChecked) {

    }

    @Override
    public boolean getChecked() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only entries that carry a RefineBarItemModel tag react to a click.
        if (v instanceof PlushCheckedTextView) {
            PlushCheckedTextView cb = (PlushCheckedTextView) v;
            if (cb.getTag() instanceof RefineBarItemModel) {
                RefineBarItemModel refineBarItemModel = (RefineBarItemModel) cb.getTag();
                // The model is toggled first and the view is set from it, so the view and the
                // model cannot disagree.
                refineBarItemModel.setChecked(!refineBarItemModel.isChecked());
                cb.setChecked(refineBarItemModel.isChecked());

                cb.setTextColor(cb.isChecked() ? mActiveColor : mNormalColor);
            }
        }
    }

    private static class ViewHolder {
        final PlusTextView tv1;
        final MyGridLayout gridLayout;

        public ViewHolder(PlusTextView tv1, MyGridLayout gridLayout) {
            this.tv1 = tv1;
            this.gridLayout = gridLayout;
        }
    }
}

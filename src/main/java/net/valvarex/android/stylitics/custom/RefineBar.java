/*
 * A frame layout that shows refinement option names as one grid entry in a list and reports the
 * user's choice when the save view is tapped. Callers pass option names to setOptions and the
 * already chosen names to setSelectedOptions. Both calls rebuild the checked flags on the shared
 * mRefinementOptions models by matching them against mInitialSelectedOptions. show() builds the
 * grid section from those models before making the bar visible, and mListItems stays empty until
 * then. On save, the delegate gets the checked names and whether they differ from the initial set.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.adapter.ComplexListAdapter;
import net.valvarex.android.stylitics.adapter.IComplexListItem;
import net.valvarex.android.stylitics.adapter.RefineItemsGridItem;
import net.valvarex.android.stylitics.data.model.RefineBarItemModel;
import net.valvarex.android.stylitics.util.CaseInsensitiveHashSet;
import net.valvarex.android.stylitics.util.Utils;

public class RefineBar extends FrameLayout  implements
        View.OnClickListener {

    private ListView mEntriesContainer;
    private TextView mTvSave;
    /**
     * New entry adapter
     */
    private ComplexListAdapter mAdapter;

    /**
     * Passed to both the adapter and the grid item, so the two view types stay equal.
     */
    private int viewTypeRefineItem = 1;

    /**
     * Items list for content list
     */
    private ArrayList<IComplexListItem> mListItems = new ArrayList<>();
    /**
     * Screen width in pixels
     */
    private int mScreenWidth = 0;
    /**
     * Recreated on every show() call.
     */
    private RefineItemsGridItem mGrid;
    private ArrayList<RefineBarItemModel> mRefinementOptions = new ArrayList<>();
    /**
     * Names from the last setSelectedOptions call; also the baseline that the save click compares
     * against.
     */
    private CaseInsensitiveHashSet mInitialSelectedOptions = new CaseInsensitiveHashSet();
    private RefineBarCallbacks mDelegate;

    public interface RefineBarCallbacks  {
        void onSaveClick(ArrayList<String> selectedOptions, boolean hasChanges);
    }

    public RefineBar(Context context) {
        super(context);
        init();
    }

    public RefineBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.refine_bar, this);
        mEntriesContainer = (ListView) findViewById(R.id.refine_bar_lv_entries_container);
        mTvSave = (TextView) findViewById(R.id.refine_bar_save);
        mTvSave.setOnClickListener(this);
        // prepareListSections clears and refills this same list object rather than assigning a new
        // one.
        mAdapter = new ComplexListAdapter(getContext(), mListItems, viewTypeRefineItem);
        mEntriesContainer.setAdapter(mAdapter);

        // If the reported width is 0, mScreenWidth stays 0 and the grid keeps its own default
        // entry width.
        Point screenDimens = Utils.getScreenDimensions(getContext());
        mScreenWidth = screenDimens.x;
    }

    /**
     * Build list of sections for entry tab
     */
    private void prepareListSections() {
        mListItems.clear();
        mGrid = new RefineItemsGridItem(viewTypeRefineItem, "STYLES", mRefinementOptions, getContext());
        // Example: a width of 1080 gives 1080 / 3.5 = 308.57, and floor then round gives 308, so
        // entries are sized as if three and a half of them spanned the screen.
        if (mScreenWidth>0)
            mGrid.setEntryWidth((int)Math.round(Math.floor(mScreenWidth / 3.5f)));

        mListItems.add(mGrid);
    }

    public void setDelegate(RefineBarCallbacks delegate) {
        this.mDelegate = delegate;
    }

    public void setSelectedOptions(ArrayList<String> selectedOptions) {
        this.mInitialSelectedOptions.clear();
        this.mInitialSelectedOptions.addAll(selectedOptions);
        updateSelections();
        if (this.mAdapter!=null)
            this.mAdapter.notifyDataSetChanged();
    }

    /**
     * Each model starts unchecked, and updateSelections then re-checks the names found in the
     * initial set. A duplicate name produces a duplicate model.
     */
    public void setOptions(ArrayList<String> refinementOptions) {
        this.mRefinementOptions.clear();
        for (String refinementOption : refinementOptions) {
            this.mRefinementOptions.add(new RefineBarItemModel(refinementOption, false));
        }
        updateSelections();
        if (this.mAdapter!=null)
            this.mAdapter.notifyDataSetChanged();
    }

    private void updateSelections() {
        updateSelections(mInitialSelectedOptions, this.mRefinementOptions);
    }

    /**
     * Every model is set to true or false from scratch, so a check left over from earlier is
     * always overwritten.
     */
    private static void updateSelections(CaseInsensitiveHashSet selectedItems, ArrayList<RefineBarItemModel> regineItems) {
        for (RefineBarItemModel refineBarItemModel : regineItems) {
            if (selectedItems.contains(refineBarItemModel.getName()))
                refineBarItemModel.setChecked(true);
            else
                refineBarItemModel.setChecked(false);
        }
    }

    public void show() {
        prepareListSections();
        // This re-applies the initial selection, so checks left from an earlier, unsaved session
        // are reset on each show.
        updateSelections();
        if (this.mAdapter!=null)
            this.mAdapter.notifyDataSetChanged();

        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    private static CaseInsensitiveHashSet getUserSelectedEntries(ArrayList<RefineBarItemModel> refineBarItems) {
        CaseInsensitiveHashSet selection = new CaseInsensitiveHashSet();
        for (RefineBarItemModel item : refineBarItems) {
            if (item.isChecked())
                selection.add(item.getName());
        }
        return selection;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refine_bar_save:
                // With no delegate set, a save tap does nothing.
                if (mDelegate!=null) {
                    // The selection is read from the same model objects the grid was built with,
                    // so a toggle counts only if it wrote to these models.
                    CaseInsensitiveHashSet selectedOptions =  getUserSelectedEntries(mRefinementOptions);
                    boolean changed = false;
                    // Set equality ignores order. For example, an initial set {A, B} compared with
                    // the checked set {B, A} gives changed = false.
                    if (!selectedOptions.equals(mInitialSelectedOptions))
                        changed = true;

                    // The list follows the set's iteration order, not the order of the options.
                    mDelegate.onSaveClick(new ArrayList<>(selectedOptions), changed);
                }
                break;
        }
    }
}

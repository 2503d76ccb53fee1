/*
 * A list row that shows occasion tags as a grid of checkable tag views and writes the user's
 * choices back into an OutfitModel. The grid holds seven fixed occasion tags, then one view per
 * entry in the shared set of custom tags sorted by display text, and finally a New button.
 * Toggling a tag rewrites the outfit's occasion or custom tag list. The New button opens a text
 * dialog whose result either selects a matching fixed tag or adds a custom tag, and then rebuilds
 * the grid; that rebuild only works after getView has stored the container.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.MyGridLayout;
import net.valvarex.android.stylitics.custom.TagViewCheckbox;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.data.model.TagDisplayModel;
import net.valvarex.android.stylitics.fragment.DialogTextEntryFragment;
import net.valvarex.android.stylitics.util.CaseInsensitiveHashSet;
import net.valvarex.android.stylitics.util.Typefaces;
import net.valvarex.android.stylitics.util.Utils;

public class TagOccasionItem implements IComplexListItem {

    private FragmentActivity mActivity;

    /**
     * The constructor replaces this value with the set passed in. That set object is stored, not
     * copied, so tags added here are seen by whoever holds it.
     */
    private CaseInsensitiveHashSet mAllUserCustomTags = new CaseInsensitiveHashSet();
    private Context mCtx;
    private int mViewType;
    /**
     * Container from the most recent getView; it is null until then, and populateTagViews does
     * nothing in that case.
     */
    private MyGridLayout mTagsContainer;
    private OutfitModel mOutfit;

    /**
     * Reads the clicked view's current checked state and adds or removes its tag value in a set
     * built from the outfit's occasion tags. It then stores the set back as a new list. A view
     * without tag data leaves the content unchanged, though the list is still replaced.
     */
    private View.OnClickListener onTagViewClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v instanceof TagViewCheckbox) {
                Set<String> outfitTagsSet = new CaseInsensitiveHashSet(mOutfit.getOccasionTags());
                TagViewCheckbox tagView = (TagViewCheckbox) v;
                if (tagView.isChecked()) {
                    if (tagView.getTagData() != null) {
                        outfitTagsSet.add(tagView.getTagData().getValue().toString());
                    }
                } else {
                    if (tagView.getTagData() != null) {
                        outfitTagsSet.remove(tagView.getTagData().getValue().toString());
                    }
                }
                mOutfit.setOccasionTags(new ArrayList<String>(outfitTagsSet));
            }
        }

    };

    /**
     * Works like the occasion handler but for the outfit's custom tags. It has no instanceof
     * check, so it must only be attached to TagViewCheckbox views, as populateTagViews does.
     */
    private View.OnClickListener onCustomTagViewClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Set<String> outfitTagsSet = new CaseInsensitiveHashSet(mOutfit.getCustomTags());
            TagViewCheckbox tagView = (TagViewCheckbox) v;
            if (tagView.isChecked()) {
                if (tagView.getTagData() != null) {
                    outfitTagsSet.add(tagView.getTagData().getValue().toString());
                }
            } else {
                if (tagView.getTagData() != null) {
                    outfitTagsSet.remove(tagView.getTagData().getValue().toString());
                }
            }
            mOutfit.setCustomTags(new ArrayList<String>(outfitTagsSet));
        }

    };

    /**
     * Opens a text entry dialog on the activity's fragment manager; the entered text arrives in
     * mTextEntryCallbacks.
     */
    private View.OnClickListener onAddTagClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogTextEntryFragment chatTitleDialog = DialogTextEntryFragment.newInstance(null, "", mTextEntryCallbacks);
            chatTitleDialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            chatTitleDialog.setTitle("Add Custom Tag");
            chatTitleDialog.show(mActivity.getSupportFragmentManager(), "tag");
        }
    };

    private DialogTextEntryFragment.DialogTextEntryCallbacks mTextEntryCallbacks = new DialogTextEntryFragment.DialogTextEntryCallbacks() {

        @Override
        public void onDialogTextReady(String tag, DialogTextEntryFragment dialog) {
        }

        @Override
        public void onDialogTextOk(String tag, String inputString) {
            // Trimmed first, so input made only of whitespace is dropped and stored tags carry no
            // outer spaces.
            inputString = inputString.trim();
            if (!TextUtils.isEmpty(inputString)) {
                Set<String> occasionTagsSet = new CaseInsensitiveHashSet(mOutfit.getOccasionTags());
                Set<String> customTagsSet = new CaseInsensitiveHashSet(mOutfit.getCustomTags());
                // Text that is already among the outfit's occasion or custom tags is ignored.
                if (!occasionTagsSet.contains(inputString) && !customTagsSet.contains(inputString)) {
                    boolean newTagInOccasionTags = false;
                    ArrayList<TagDisplayModel> tagsDisplay = getOccasionDisplayTags(mCtx);
                    for (TagDisplayModel tagDisplayModel : tagsDisplay) {
                        // Input matching a fixed tag by value or by display text selects that
                        // fixed tag instead of creating a custom one. For example, typing gym adds
                        // the Gym value to the occasion tags and skips the custom branch.
                        if (inputString.equalsIgnoreCase("" + tagDisplayModel.getValue())
                                || inputString.equalsIgnoreCase(tagDisplayModel.getText())) {
                            if (!occasionTagsSet.contains("" + tagDisplayModel.getValue())) {
                                // Appends to the list the outfit returns rather than replacing it.
                                // The contains check on the earlier copy keeps the value from
                                // being added twice.
                                mOutfit.getOccasionTags().add("" + tagDisplayModel.getValue());
                            }
                            newTagInOccasionTags = true;
                            populateTagViews();
                            break;
                        }
                    }
                    // No fixed tag matched, so the text becomes a custom tag. It is added to the
                    // shared set so it gets its own view, and to the outfit so that view starts
                    // checked.
                    if (!newTagInOccasionTags) {
                        mAllUserCustomTags.add(inputString);
                        mOutfit.getCustomTags().add(inputString);
                        populateTagViews();
                    }
                }
            }
        }

        @Override
        public void onDialogTextCancel(String tag) {
        }
    };

    public TagOccasionItem(int viewType, OutfitModel model, CaseInsensitiveHashSet allUserCustomTags, FragmentActivity activity) {
        mViewType = viewType;
        // A null model is replaced by an empty OutfitModel, so the handlers have an outfit to read
        // and write.
        mOutfit = model == null? new OutfitModel() : model;
        mAllUserCustomTags = allUserCustomTags;
        mCtx = activity;
        mActivity = activity;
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
    public View getView(int position, View convertView, LayoutInflater inflater, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_tag_occasion, parent, false);

        }

        // Looked up on every call, whether the view is new or recycled, and kept so a later dialog
        // result can rebuild this grid.
        mTagsContainer = (MyGridLayout) convertView.findViewById(R.id.container);
        populateTagViews();

        return convertView;
    }

    private void populateTagViews() {
        if (mTagsContainer != null) {
            ArrayList<TagDisplayModel> tagsDisplay = getOccasionDisplayTags(mCtx);
            ArrayList<TagDisplayModel> tagsCustomDisplay = getCustomDisplayTags(mCtx);
            // Only custom tags are sorted, by display text; the fixed tags keep their declared
            // order.
            Collections.sort(tagsCustomDisplay, new TagDisplayModelComparator());

            // Cleared first because the grid is rebuilt from scratch on each call, including on
            // recycled views.
            mTagsContainer.removeAllViews();

            // One cell size of 60 by 65 dp, converted to pixels and shared by every tag view and
            // the New button.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) Utils.convertDpToPixel(60, mCtx), (int) Utils.convertDpToPixel(65, mCtx));

            Set<String> outfitTagsSet = new CaseInsensitiveHashSet(mOutfit.getOccasionTags());
            for (TagDisplayModel tagDisplayModel : tagsDisplay) {
                TagViewCheckbox tmpTagView = new TagViewCheckbox(mCtx, tagDisplayModel);
                tmpTagView.setLayoutParams(layoutParams);
                // A view starts checked when the outfit's tags contain its value; otherwise it
                // keeps the view's default state.
                if (outfitTagsSet.contains(tagDisplayModel.getValue())) {
                    tmpTagView.setChecked(true);
                }
                tmpTagView.setOnClickListener(onTagViewClick);
                mTagsContainer.addView(tmpTagView);
            }

            Set<String> outfitTagsSet1 = new CaseInsensitiveHashSet(mOutfit.getCustomTags());
            for (TagDisplayModel tagDisplayModel : tagsCustomDisplay) {
                TagViewCheckbox tmpTagView = new TagViewCheckbox(mCtx, tagDisplayModel);
                tmpTagView.setLayoutParams(layoutParams);
                if (outfitTagsSet1.contains(tagDisplayModel.getValue())) {
                    tmpTagView.setChecked(true);
                }
                tmpTagView.setOnClickListener(onCustomTagViewClick);
                mTagsContainer.addView(tmpTagView);
            }

            // The New button always goes last in the grid, after all fixed and custom tags.
            View addBtn = createAddBtn(mCtx);
            addBtn.setLayoutParams(layoutParams);
            addBtn.setOnClickListener(onAddTagClick);
            mTagsContainer.addView(addBtn);
        }
    }

    @Override
    public void setChecked(boolean b) {

    }

    @Override
    public boolean getChecked() {
        return false;
    }

    /**
     * Static, so other code can list the fixed occasion tags without an item instance. It builds a
     * new list and new drawables on every call.
     */
    public static ArrayList<TagDisplayModel> getOccasionDisplayTags(Context ctx) {
        ArrayList<TagDisplayModel> tags = new ArrayList<TagDisplayModel>();
        Resources res = ctx.getResources();
        tags.add(new TagDisplayModel("School", "School", res.getDrawable(R.drawable.icn_school_purple), res.getDrawable(R.drawable.icn_school_pink)));
        tags.add(new TagDisplayModel("Work", "Work", res.getDrawable(R.drawable.icn_work_purple), res.getDrawable(R.drawable.icn_work_pink)));
        tags.add(new TagDisplayModel("Dinner", "Dinner", res.getDrawable(R.drawable.icn_dinner_purple), res.getDrawable(R.drawable.icn_dinner_pink)));
        tags.add(new TagDisplayModel("Night Out", "Night", res.getDrawable(R.drawable.icn_night_purple), res.getDrawable(R.drawable.icn_night_pink)));
        tags.add(new TagDisplayModel("Gym", "Gym", res.getDrawable(R.drawable.icn_gym_purple), res.getDrawable(R.drawable.icn_gym_pink)));
        tags.add(new TagDisplayModel("Formal", "Formal", res.getDrawable(R.drawable.icn_formal_purple), res.getDrawable(R.drawable.icn_formal_pink)));
        tags.add(new TagDisplayModel("Travel", "Travel", res.getDrawable(R.drawable.icn_travel_purple), res.getDrawable(R.drawable.icn_travel_pink)));

        return tags;
    }

    public ArrayList<TagDisplayModel> getCustomDisplayTags(Context ctx) {
        ArrayList<TagDisplayModel> tags = new ArrayList<TagDisplayModel>();
        Resources res = ctx.getResources();
        // Each custom tag uses the same string as value and display text, plus the same two
        // generic custom icons.
        for (Object customTag : mAllUserCustomTags) {
            String tag = (String) customTag;
            tags.add(new TagDisplayModel(tag, tag, res.getDrawable(R.drawable.icn_custom_purple), res.getDrawable(R.drawable.icn_custom_pink)));
        }

        return tags;
    }

    /**
     * The New button is a plain TextView and carries no tag data; its only listener opens the
     * dialog. Its icon sits above the text, and both are centered horizontally at the bottom.
     */
    private static View createAddBtn(Context ctx) {
        TextView btn = new TextView(ctx);
        btn.setText(ctx.getString(R.string.new_));
        btn.setCompoundDrawablesWithIntrinsicBounds(null, ctx.getResources().getDrawable(R.drawable.icn_new_tag), null, null);
        btn.setCompoundDrawablePadding((int) Utils.convertDpToPixel(10, ctx));
        btn.setTextColor(ctx.getResources().getColor(R.color.text_blue));
        btn.setTypeface(Typefaces.get(ctx, "FTN45.otf"), Typeface.NORMAL);
        btn.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        return btn;
    }

    /**
     * Orders by display text with String.compareTo, which is case-sensitive, so for example Zoo
     * sorts before apple.
     */
    public static class TagDisplayModelComparator implements Comparator<TagDisplayModel> {

        @Override
        public int compare(TagDisplayModel lhs, TagDisplayModel rhs) {
            return lhs.getText().compareTo(rhs.getText());
        }

    }
}

/*
 * A list row with four temperature tags laid out side by side, whose checked states mirror the
 * temperature tags of an OutfitModel. Each getView call rebuilds the row's tag views from a
 * freshly built tag list and checks those the outfit already holds. One shared click listener
 * writes each toggle back into the outfit.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Set;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.TagViewCheckbox;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.data.model.TagDisplayModel;
import net.valvarex.android.stylitics.util.CaseInsensitiveHashSet;

public class TagTemperatureItem implements IComplexListItem {

    private int mViewType;
    private OutfitModel mOutfit;
    protected Context mCtx;

    /**
     * Adds or removes the clicked view's tag value based on its current checked state. It works on
     * a CaseInsensitiveHashSet copy of the outfit's temperature tags and then replaces the
     * outfit's list with the result. Because the copy is a Set, checking a tag again does not
     * store its value twice.
     */
    private View.OnClickListener onTagViewClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v instanceof TagViewCheckbox) {
                Set<String> outfitTagsSet = new CaseInsensitiveHashSet(mOutfit.getTemperatureTags());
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
                mOutfit.setTemperatureTags(new ArrayList<String>(outfitTagsSet));
            }
        }

    };

    public TagTemperatureItem(int viewType, OutfitModel model, Context ctx) {
        mViewType = viewType;
        // A null model becomes an empty OutfitModel, so toggles still have somewhere to go but are
        // never seen by the caller.
        mOutfit = model == null ? new OutfitModel() : model;
        mCtx = ctx;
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
            convertView = inflater.inflate(R.layout.list_item_tag_temperature_cb, parent, false);
        }

        LinearLayout tagsContainer = (LinearLayout) convertView.findViewById(R.id.container);
        ArrayList<TagDisplayModel> tagsDisplay = getTemperatureDisplayTags(mCtx);

        // Old children are removed first because a recycled view would otherwise show two sets of
        // tags.
        tagsContainer.removeAllViews();

        // Zero width with weight 1 makes the four tags share the row width equally. The same
        // params object is used for all of them.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

        Set<String> outfitTagsSet = new CaseInsensitiveHashSet(mOutfit.getTemperatureTags());
        for (TagDisplayModel tagDisplayModel : tagsDisplay) {
            TagViewCheckbox tmpTagView = new TagViewCheckbox(mCtx, tagDisplayModel);
            tmpTagView.setLayoutParams(layoutParams);
            // Only views whose value is in the outfit's tags are set checked; the rest keep the
            // view's default state.
            if (outfitTagsSet.contains(tagDisplayModel.getValue())) {
                tmpTagView.setChecked(true);
            }
            tmpTagView.setOnClickListener(onTagViewClick);
            tagsContainer.addView(tmpTagView);
        }

        return convertView;
    }

    @Override
    public void setChecked(boolean b) {

    }

    @Override
    public boolean getChecked() {
        return false;
    }

    /**
     * Builds new drawables on every call. Every tag uses the same pair of dot icons, so only the
     * text tells them apart.
     */
    public ArrayList<TagDisplayModel> getTemperatureDisplayTags(Context ctx) {
        ArrayList<TagDisplayModel> tags = new ArrayList<TagDisplayModel>();
        Resources res = ctx.getResources();
        tags.add(new TagDisplayModel("Hot", "Hot", res.getDrawable(R.drawable.icn_tempdot), res.getDrawable(R.drawable.icn_tempdot_on)));
        tags.add(new TagDisplayModel("Warm", "Warm", res.getDrawable(R.drawable.icn_tempdot), res.getDrawable(R.drawable.icn_tempdot_on)));
        tags.add(new TagDisplayModel("Mild", "Mild", res.getDrawable(R.drawable.icn_tempdot), res.getDrawable(R.drawable.icn_tempdot_on)));
        tags.add(new TagDisplayModel("Cold", "Cold", res.getDrawable(R.drawable.icn_tempdot), res.getDrawable(R.drawable.icn_tempdot_on)));

        return tags;
    }

}

/*
 * A list row with four weather tags placed in a horizontal row, kept in step with the weather tags
 * of an OutfitModel. Each getView call clears the row's container and creates fresh tag views,
 * marking those whose values the outfit already holds. A single click listener turns each toggle
 * into a new weather tag list on the outfit.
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

public class TagWeatherItem implements IComplexListItem {

    private Context mCtx;
    private int mViewType;
    private OutfitModel mOutfit;

    /**
     * Uses the clicked view's current checked state to add or remove its tag value in a
     * CaseInsensitiveHashSet copy of the outfit's weather tags. It then writes the copy back as a
     * new list. Clicks on views of any other type are ignored.
     */
    private View.OnClickListener onTagViewClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v instanceof TagViewCheckbox) {
                Set<String> outfitTagsSet = new CaseInsensitiveHashSet(mOutfit.getWeatherTags());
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
                mOutfit.setWeatherTags(new ArrayList<String>(outfitTagsSet));
            }
        }

    };

    public TagWeatherItem(int viewType, OutfitModel model, Context ctx) {
        mViewType = viewType;
        // A null model is swapped for an empty OutfitModel, so clicks update an outfit that the
        // caller never sees.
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
            convertView = inflater.inflate(R.layout.list_item_tag_weather_cb, parent, false);
        }

        LinearLayout tagsContainer = (LinearLayout) convertView.findViewById(R.id.container);
        ArrayList<TagDisplayModel> tagsDisplay = getWeatherDisplayTags(mCtx);

        // Cleared on every call; without this, a recycled view would collect a second row of tags
        // each time it is bound.
        tagsContainer.removeAllViews();

        // Zero width with weight 1 splits the row width evenly among the four tags; one params
        // object serves all of them.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

        Set<String> outfitTagsSet = new CaseInsensitiveHashSet(mOutfit.getWeatherTags());
        for (TagDisplayModel tagDisplayModel : tagsDisplay) {
            TagViewCheckbox tmpTagView = new TagViewCheckbox(mCtx, tagDisplayModel);
            tmpTagView.setLayoutParams(layoutParams);
            // A tag starts checked only when the outfit's weather tags contain its value.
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
     * Returns a new list with new drawables on each call, in the fixed order sunny, cloudy, rain,
     * snow, which is also their on-screen order.
     */
    public ArrayList<TagDisplayModel> getWeatherDisplayTags(Context ctx) {
        ArrayList<TagDisplayModel> tags = new ArrayList<TagDisplayModel>();
        Resources res = ctx.getResources();
        tags.add(new TagDisplayModel("Sunny", "Sunny", res.getDrawable(R.drawable.icn_sun_purple), res.getDrawable(R.drawable.icn_sun_pink)));
        tags.add(new TagDisplayModel("Cloudy", "Cloudy", res.getDrawable(R.drawable.icn_cloudy_purple), res.getDrawable(R.drawable.icn_cloudy_pink)));
        tags.add(new TagDisplayModel("Rain", "Rain", res.getDrawable(R.drawable.icn_rain_purple), res.getDrawable(R.drawable.icn_rain_pink)));
        tags.add(new TagDisplayModel("Snow", "Snow", res.getDrawable(R.drawable.icn_snow_purple), res.getDrawable(R.drawable.icn_snow_pink)));

        return tags;
    }
}

/*
 * Builds a statistics row showing a category name, a comma-joined list of its color names and a
 * ColorBarView drawn from the same ColorBarData list. fromJson creates one item per JSON entry
 * that has a non-empty colors array. For each color it converts the hex string and percent value
 * into a color int and a scaled percentage. getView only binds the stored values into a reused or
 * newly inflated row.
 */
package net.valvarex.android.stylitics.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.ColorBarView;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.ColorBarData;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatColorsItem implements IComplexListItem {

	private int mViewType;
	private String mText1;
	private java.util.ArrayList<ColorBarData> mColors = new ArrayList<ColorBarData>();
	
	public StatColorsItem(int viewType, String text1, java.util.ArrayList<ColorBarData> colors) {
		this.mViewType = viewType;
		this.mText1 = text1;
		this.mColors = colors;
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
	public View getView(int position, View convertView,
			LayoutInflater inflater, ViewGroup parent) {

		ViewHolder viewHolder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_stat_colors, parent, false);

			viewHolder = new ViewHolder(
					(PlusTextView) convertView.findViewById(R.id.text1),
					(PlusTextView) convertView.findViewById(R.id.text2),
					(ColorBarView) convertView.findViewById(R.id.color_bar));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tv1.setText(mText1);
		viewHolder.tv2.setText(getColorsText());
		viewHolder.colorBar.setColors(mColors);
		
		return convertView;
	}

	
	/**
	 * boundIndex stays one past the number of names written so far, so a comma follows every name
	 * except the last. For Red, Blue, Green the checks are 3>=2, 3>=3 and 3>=4, giving "Red, Blue,
	 * Green"; an empty list gives an empty string.
	 */
	private String getColorsText() {
		int boundIndex = 1;
		StringBuilder sb = new StringBuilder();
		for (ColorBarData colorData : mColors) {
			boundIndex++;
			sb.append(colorData.getName());
			if (mColors.size() >= boundIndex)
				sb.append(", ");
		}
		 		
		return sb.toString();
	}

	
	@Override
	public void setChecked(boolean isChecked) {
	}

	@Override
	public boolean getChecked() {
		return false;
	}

	
	public static ArrayList<StatColorsItem> fromJson(int viewType, JSONArray jsonArray) {
		ArrayList<StatColorsItem> arrColorsItem = new ArrayList<StatColorsItem>();
		ArrayList<ColorBarData> arrColors = new ArrayList<ColorBarData>();
		JSONObject jsonObjBar, jsonObjColor;
		JSONArray jsonArrayColors;		
		String categoryName;
		float popularity;
		int color;
		String name;
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObjBar = jsonArray.getJSONObject(i);
				// A missing or non-array colors value throws JSONException, which ends parsing and
				// returns the bars built before it.
				jsonArrayColors = jsonObjBar.getJSONArray("colors");
				// Entries with no colors are skipped, so the result can be shorter than the input
				// array.
				if ( jsonArrayColors != null && jsonArrayColors.length() > 0 ) {
					categoryName = !jsonObjBar.isNull("category") ? jsonObjBar.getString("category") : "";
					arrColors = new ArrayList<ColorBarData>();
					for (int j = 0; j < jsonArrayColors.length(); j++) {
						jsonObjColor = jsonArrayColors.getJSONObject(j);
						// The hex arrives without a leading #, which is added here before parsing;
						// a null hex falls back to white.
						color = !jsonObjColor.isNull("hex") ? Color.parseColor("#" + jsonObjColor.getString("hex")) : Color.WHITE;
						// percent is multiplied by 100, so 0.35 becomes 35.0; a null value gives
						// 0.
						popularity = !jsonObjColor.isNull("percent") ? (float) (100.0F * jsonObjColor.getDouble("percent")) : 0.0F;
						name = !jsonObjColor.isNull("name") ? jsonObjColor.getString("name") : "";
						arrColors.add(new ColorBarData(name, color, popularity));
					}
					arrColorsItem.add(new StatColorsItem(viewType, Utils.ucFirst(categoryName), arrColors));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return arrColorsItem;
	}

	
	private static class ViewHolder {

		final PlusTextView tv1;
		final PlusTextView tv2;
		final ColorBarView colorBar;

		public ViewHolder(PlusTextView tv1, PlusTextView tv2, ColorBarView colorBar) {
			this.tv1 = tv1;
			this.tv2 = tv2;
			this.colorBar = colorBar;
		}
		
	}

}

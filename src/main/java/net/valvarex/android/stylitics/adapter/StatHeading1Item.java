/*
 * Shows one heading text in a row inflated from list_item_stat_heading1, keeping its text view in
 * a ViewHolder stored as the row's tag so later binds only set the text.
 */
package net.valvarex.android.stylitics.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.PlusTextView;

public class StatHeading1Item implements IComplexListItem {

	private int mViewType;
	private String mText1;

	public StatHeading1Item(int viewType, String text1) {
		this.mViewType = viewType;
		this.mText1 = text1;
	}

	@Override
	public long getId() {
		// Always 0; the row carries no id of its own.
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
			convertView = inflater.inflate(R.layout.list_item_stat_heading1,
					parent, false);

			viewHolder = new ViewHolder(
					(PlusTextView) convertView.findViewById(R.id.text1));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tv1.setText(mText1);

		return convertView;
	}
		
	/**
	 * Empty, so checking this row has no effect and getChecked stays false.
	 */
	@Override
	public void setChecked(boolean isChecked) {
	}

	@Override
	public boolean getChecked() {
		return false;
	}
	
	
	/**
	 * Kept in the view tag so a reused row skips findViewById.
	 */
	private static class ViewHolder {

		final PlusTextView tv1;

		public ViewHolder(PlusTextView tv1) {
			this.tv1 = tv1;
		}
	}

}

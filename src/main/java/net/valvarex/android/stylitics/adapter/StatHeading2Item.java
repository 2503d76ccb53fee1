/*
 * Shows one second-level heading in a row inflated from list_item_stat_heading2, setting the text
 * straight on the root view without a ViewHolder.
 */
package net.valvarex.android.stylitics.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.valvarex.android.stylitics.R;

public class StatHeading2Item implements IComplexListItem {

	private int mViewType;
	private String mText1;

	public StatHeading2Item(int viewType, String text1) {
		this.mViewType = viewType;
		this.mText1 = text1;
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
		// A fresh row is inflated only when no view is offered for reuse. In both cases the root
		// must be a TextView, because it is cast to one to set the text.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_stat_heading2,
					parent, false);
		}
		((TextView)convertView).setText(mText1);
		return convertView;
	}
	
	@Override
	public void setChecked(boolean isChecked) {
	}

	@Override
	public boolean getChecked() {
		return false;
	}

}

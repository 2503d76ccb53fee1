/*
 * A filter-bar tab built from the filter_bar_tab layout, showing a title plus either an arrow or a
 * count of selected filters. The layout is inflated into the tab itself. The child views are
 * looked up once in init and reused by setTitle and setSelectionCount.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import net.valvarex.android.stylitics.R;

public class FilterBarTab extends CheckableLinearLayout {

	private CheckableLinearLayout mContainer;
	private PlushCheckedTextView mTvText;
	private ImageView mIvArrow;
	private PlusTextView mTvFiltersCounter;

	public FilterBarTab(Context context) {
		super(context);

		init();
	}

	public FilterBarTab(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	private void init() {
		// With attachToRoot true, inflate returns the root, so mContainer is this tab itself.
		mContainer = (CheckableLinearLayout) ((LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.filter_bar_tab, this, true);

		mTvText = (PlushCheckedTextView) mContainer
				.findViewById(R.id.text1);
		mIvArrow = (ImageView) mContainer.findViewById(R.id.filter_arrow);
		mTvFiltersCounter = (PlusTextView) mContainer
				.findViewById(R.id.filter_counter);
	}

	public void setTitle(String title) {
		mTvText.setText(title);
	}

	/**
	 * A count of 3 hides the arrow and shows "3". Zero or a negative count brings the arrow back
	 * and hides the counter without clearing its text.
	 */
	public void setSelectionCount(int count) {
		if (count > 0) {
			mIvArrow.setVisibility(View.GONE);
			mTvFiltersCounter.setVisibility(View.VISIBLE);

			mTvFiltersCounter.setText("" + count);
		} else {
			mIvArrow.setVisibility(View.VISIBLE);
			mTvFiltersCounter.setVisibility(View.GONE);
		}
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
	}
}

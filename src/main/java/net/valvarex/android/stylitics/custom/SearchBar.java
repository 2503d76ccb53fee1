package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import net.valvarex.android.stylitics.R;

/**
 * Search field with a clear button inside a container, and a sort arrow toggle beside it (hidden
 * until a screen shows it). The clear button shows only while the field has text, unless it is
 * set always visible. By default it empties the field; screens may set their own click listener.
 */
public class SearchBar extends LinearLayout {

	private View mContainer;
	private EditText mSearchField;
	private ImageButton mSearchClear;
	private CheckableImageButton mArrowToggle;
	private boolean mSearchClearAlwaysVisible = false;

	public SearchBar(Context context) {
		super(context);

		init();
	}

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		LayoutInflater.from(getContext()).inflate(R.layout.search_bar, this, true);

		mContainer = findViewById(R.id.searchbar_container);
		mSearchField = (EditText) findViewById(R.id.search_field);
		mSearchClear = (ImageButton) findViewById(R.id.search_clear);
		mArrowToggle = (CheckableImageButton) findViewById(R.id.search_arrow);

		// The arrow points up while the sort bar is open. The screen sets the checked state itself
		// when it opens or closes the bar, so a click must not toggle it as well.
		Resources res = getResources();
		StateListDrawable arrow = new StateListDrawable();
		arrow.addState(new int[] { android.R.attr.state_checked }, res.getDrawable(R.drawable.icn_arrow_up_dark));
		arrow.addState(new int[0], res.getDrawable(R.drawable.icn_arrow_down_dark));
		mArrowToggle.setImageDrawable(arrow);
		mArrowToggle.setCheckOnClick(false);

		mSearchClear.setImageResource(R.drawable.icn_close);

		mSearchClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchField.setText("");
			}
		});
		mSearchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSearchClear();
			}
		});
	}

	private void updateSearchClear() {
		boolean visible = mSearchClearAlwaysVisible || mSearchField.length() > 0;
		mSearchClear.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setSearchClearAlwaysVisible(boolean alwaysVisible) {
		mSearchClearAlwaysVisible = alwaysVisible;
		updateSearchClear();
	}

	/**
	 * The icon, if any, stays at the start of the field.
	 */
	public void setSearchHint(String hint, Drawable icon) {
		mSearchField.setHint(hint);
		mSearchField.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}

	public EditText getSearchField() {
		return mSearchField;
	}

	public ImageButton getSearchClear() {
		return mSearchClear;
	}

	public CheckableImageButton getArrowToggle() {
		return mArrowToggle;
	}

	public View getSearchbarContainer() {
		return mContainer;
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}
}

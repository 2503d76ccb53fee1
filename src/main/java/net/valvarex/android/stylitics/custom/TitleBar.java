/*
 * Inflates the title_bar layout into this LinearLayout and exposes its title, back button, image
 * button, action text and containers, all shown on demand. initSearchBarView adds a hidden search
 * bar, which must happen before showSearchBar or hideSearchBar is called. Showing the search bar
 * saves the visibility of the three containers and hides them, and hiding slides it out and
 * restores those saved values when the animation ends. forceCenter pads the center container so
 * the title stays centered between uneven side widgets.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.util.Typefaces;
import net.valvarex.android.stylitics.util.Utils;

public class TitleBar extends LinearLayout {
	private TextView mTitle;
	private ImageButton mBackView;
	private LinearLayout mVgCenter, mVgButtons, mVgAcitons;
	private ImageButton mBtn1;
	private TextView mAction1;
	private SearchBar mSearchBar;
	private LinearLayout mMainContainer;
	
	/**
	 * These hold the container visibilities saved by showSearchBar and put back by hideSearchBar.
	 * Each is 0, which equals VISIBLE, until the first save.
	 */
	int mSbCenterVisible = 0;
	int mSbButtonVisible = 0;
	int mSbActionVisible = 0;

	public TitleBar(final Context context) {
		super(context);
		init();
	}

	public TitleBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
		// attachToRoot is true, so the layout's views become children of this bar and the
		// findViewById lookups below can reach them.
		li.inflate(R.layout.title_bar, this, true);
		mTitle = (TextView) findViewById(android.R.id.title);
		mVgCenter = (LinearLayout) findViewById(R.id.titlebar_center_container);
		mVgButtons = (LinearLayout) findViewById(R.id.titlebar_button_container);
		mVgAcitons = (LinearLayout) findViewById(R.id.titlebar_action_container);
		mBackView = (ImageButton) findViewById(R.id.titlebar_back);
		mAction1 = (TextView) findViewById(R.id.titlebar_action1);
		mMainContainer = (LinearLayout) findViewById(R.id.titlebar_container);
		
	}

	public void initSearchBarView() {
		mSearchBar = new SearchBar(getContext());
		mSearchBar.setVisibility(View.GONE);
		mSearchBar.setSearchHint("Search by brand, style, color, or name", getResources().getDrawable(R.drawable.icn_search));
		mSearchBar.getSearchbarContainer().setBackgroundColor(Color.TRANSPARENT);
		mSearchBar.setSearchClearAlwaysVisible(true);
		mSearchBar.getSearchClear().setVisibility(View.VISIBLE);
		mSearchBar.getSearchClear().setImageResource(R.drawable.icn_close);
		mSearchBar.getSearchField().setTextColor(Color.BLACK);
		mSearchBar.getSearchField().setHintTextColor(Color.BLACK);
		// The clear button empties the query and then slides the bar away.
		mSearchBar.getSearchClear().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				mSearchBar.getSearchField().setText("");
				hideSearchBar();
			}
		});
		// LayoutParams here resolves to LinearLayout.LayoutParams, which supports the gravity set
		// next.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(
				R.dimen.search_container_height));
		lp.gravity = Gravity.CENTER_VERTICAL;
		mMainContainer.addView(mSearchBar, lp);
	}

	public void setTitle(final CharSequence title) {
		if (mTitle != null) {
			mTitle.setText(title);

		}
	}

	public String getTitle() {
		return mTitle.getText().toString();
	}

	public TextView getTitleTextView() {
		return mTitle;
	}

	public ImageButton getBackView() {
		return mBackView;
	}

	public void showAction(final OnClickListener onclick, final String text) {
		if (mVgAcitons != null) {
			mVgAcitons.setVisibility(View.VISIBLE);
		}
		if (mAction1 != null) {
			mAction1.setText(text);
			mAction1.setOnClickListener(onclick);
		}
	}
	
	

	public void showBack(final OnClickListener onclick) {
		if (mBackView != null) {
			mBackView.setVisibility(View.VISIBLE);
			mBackView.setOnClickListener(onclick);
		}
	}

	public void showButton(final OnClickListener onclick, final Drawable drawable) {
		if (mVgButtons != null) {
			mVgButtons.setVisibility(View.VISIBLE);
		}
		// mBtn1 is looked up only here, so hideButton, invisibleButton and showButton do nothing
		// until this method has run once.
		mBtn1 = (ImageButton) findViewById(R.id.titlebar_btn1);
		if (mBtn1 != null) {
			mBtn1.setImageDrawable(drawable);
			mBtn1.setOnClickListener(onclick);
		}
	}

	public LinearLayout getCenterContainer() {
		return mVgCenter;
	}

	public LinearLayout getButtonContainer() {
		return mVgButtons;
	}

	public LinearLayout getActionContainer() {
		return mVgAcitons;
	}

	public SearchBar getSearchBar() {
		return mSearchBar;
	}

	public void showSearchBar() {
		// The guard keeps a second call from saving the already-GONE states and then restoring
		// them later.
		if (!mSearchBar.isVisible()) {
			mSbCenterVisible = getCenterContainer().getVisibility();
			mSbButtonVisible = getButtonContainer().getVisibility();
			mSbActionVisible = getActionContainer().getVisibility();
			mSearchBar.show();
			// The bar slides in from 80% of its own width to the right, over 300 ms.
			TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.8f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			ta.setDuration(300);
			mSearchBar.startAnimation(ta);
			getCenterContainer().setVisibility(View.GONE);
			getButtonContainer().setVisibility(View.GONE);
			getActionContainer().setVisibility(View.GONE);
		}
	}

	public void hideSearchBar() {
		// The containers and the bar only change when the animation ends, so during the 300 ms the
		// bar stays visible while it slides out.
		if (mSearchBar.isVisible()) {
			TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.8f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			ta.setDuration(300);
			mSearchBar.startAnimation(ta);
			ta.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					getCenterContainer().setVisibility(mSbCenterVisible);
					getButtonContainer().setVisibility(mSbButtonVisible);
					getActionContainer().setVisibility(mSbActionVisible);
					mSearchBar.hide();
				}
			});
		}
	}
	
	public void showAction2(final OnClickListener onclick, final String text) {
		if (mVgAcitons != null) {
			mVgAcitons.setVisibility(View.VISIBLE);
		}
		if (mAction1 != null) {
			mAction1.setBackgroundResource(R.drawable.circle_selected_filters);
			mAction1.setTextColor(getResources().getColor(android.R.color.white));
			// Without a unit argument, setTextSize reads the value as scaled pixels.
			mAction1.setTextSize(16);
			mAction1.setTypeface(Typefaces.get(mAction1.getContext(), "FTN75.otf"));
			mAction1.setGravity(Gravity.CENTER);
			// The cast expects mAction1's parent in the layout to be a LinearLayout. The fields
			// are changed in place and apply on the next layout pass.
			LayoutParams lp = (LayoutParams) mAction1.getLayoutParams();
			lp.height = LayoutParams.WRAP_CONTENT;
			lp.width = LayoutParams.WRAP_CONTENT;
			lp.rightMargin = (int) Utils.convertDpToPixel(9, getContext());
			lp.gravity = Gravity.CENTER;
			mAction1.setText(text);
			mAction1.setOnClickListener(onclick);
			mAction1.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideAction() {
		if (mAction1 != null) {
			mAction1.setVisibility(View.GONE);
		}
	}
	
	public void invisibleAction() {
		if (mAction1 != null) {
			mAction1.setVisibility(View.INVISIBLE);
		}
	}
	
	public void showAction() {
		if (mAction1 != null) {
			mAction1.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideButton() {
		if (mBtn1 != null) {
			mBtn1.setVisibility(View.GONE);
		}
	}
	
	public void invisibleButton() {
		if (mBtn1 != null) {
			mBtn1.setVisibility(View.INVISIBLE);
		}
	}
	
	public void showButton() {
		if (mBtn1 != null) {
			mBtn1.setVisibility(View.VISIBLE);
		}
	}
	
	public void setActionText(final String text) {
		if (mAction1 != null) {
			mAction1.setText(text);
		}
	}
	
	/**
	 * Widths are 0 before layout, which is why this runs when the window gains focus. Example:
	 * back button 48, buttons 40, actions 60 gives right 100 and left 48, so the center gets 52
	 * pixels of left padding.
	 */
	public void forceCenter() {
		int leftSpace = 0;
		int rightSpace = 0;
		if (getCenterContainer().getVisibility() == View.VISIBLE) {
			if (mBackView != null && mBackView.getVisibility() != View.GONE) {
				leftSpace += mBackView.getWidth();
			}
			if (mVgButtons != null && mVgButtons.getVisibility() != View.GONE) {
				rightSpace += mVgButtons.getWidth();
			}
			if (mVgAcitons != null && mVgAcitons.getVisibility() != View.GONE) {
				rightSpace += mVgAcitons.getWidth();
			}
			if (rightSpace > leftSpace)
				mVgCenter.setPadding((rightSpace - leftSpace), 0, 0, 0);
			else
				mVgCenter.setPadding(0, 0, (leftSpace-rightSpace), 0);
		}
	}
	
	@Override
	public void onWindowFocusChanged(final boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {
			forceCenter();
		}
	}
}

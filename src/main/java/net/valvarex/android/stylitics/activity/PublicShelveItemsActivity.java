/*
 * Shows the shelf items of another user, whose UserModel comes from the "user" extra, by reusing
 * the ShelveItemsActivity grid with the search bar and price sort hidden. Its observer update and
 * refreshData are empty, so the screen does not reload on data changes. Tapping a shelf reopens
 * this activity with that shelf's item ids, and tapping an item opens PublicItemActivity2 with the
 * current id list; both pass the owner along.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Observable;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.data.model.IShelveItem;
import net.valvarex.android.stylitics.data.model.ShelveModel;
import net.valvarex.android.stylitics.data.model.UserModel;

public class PublicShelveItemsActivity extends ShelveItemsActivity {

	// /////////////////////
	// DATA
	private UserModel mUser; // owner of the content
	
	// /////////////////////
	// LIFECYCLE
	@Override
	protected void preInit() {
		mUser = getIntent().getExtras().getParcelable("user");
		// Without an owner the screen closes at once, and mUserId is set only when an owner is
		// present.
		if (mUser == null) {
			finish();
		} else {
			// hide price button for shelve items activity
			findViewById(R.id.sort_price).setVisibility(View.GONE);
			mUserId = mUser.getId();
		}
	}
	
	@Override
	protected void postInit() {
		mSearchBar.setVisibility(View.GONE);
		int titlebarHeight = getResources().getDimensionPixelSize(R.dimen.titlebar_height);
		int searchHeight = getResources().getDimensionPixelSize(R.dimen.search_container_height);
		// The search bar is hidden, so its height is taken off the top padding: a top padding of
		// 120px and a search height of 48px give 72px.
		mGridView.setPadding(mGridView.getPaddingLeft(), mGridView.getPaddingTop() - searchHeight, mGridView.getPaddingRight(), mGridView.getPaddingBottom());
		// Lets rows scroll into the padding area instead of being cut off at its edge.
		mGridView.setClipToPadding(false);
	}

	/**
	 * Left empty, so changes in observed data do not update this screen.
	 */
	@Override
	public void update(final Observable observable, final Object data) {}
	
	@Override
	public void refreshData() {}
	
	@Override
	protected void processShelveClick(ShelveModel shelveModel) {
		// Collects the ids of the tapped shelf into an ArrayList so they can travel as a single
		// intent extra.
		ArrayList<Long> itemIds = new ArrayList<Long>();
		for (IShelveItem closetItem :shelveModel.getItems()) {
			itemIds.add(closetItem.getId());
		}
		Intent intent = new Intent().setClass(this, PublicShelveItemsActivity.class);
		intent.putExtra("shelve_name", shelveModel.getName());
		intent.putExtra("item_ids", itemIds);
		intent.putExtra("user", mUser);
		startActivity(intent);
	};
	
	@Override
	protected void processItemClick(long id, IShelveItem clItem, ShelveModel clShelve) {
		Intent intent = new Intent().setClass(this, PublicItemActivity2.class);
		// CLEAR_TOP with SINGLE_TOP reuses an item screen already on the stack instead of stacking
		// another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("item_id", id);
		intent.putExtra("item_ids", mItemIds);
		intent.putExtra("user", mUser);
		startActivity(intent);
	};

}

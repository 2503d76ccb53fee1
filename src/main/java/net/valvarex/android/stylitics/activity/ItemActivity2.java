/*
 * Shows closet items in a swipeable ViewPager, one ItemFragment2 per item id, and forwards clicks,
 * back presses, activity results and refreshes to the fragment on screen. init builds a new pager
 * and adapter from the launch intent, both on creation and when a new intent with a positive item
 * id arrives. The page-change listener and the fragment callbacks keep mCurrentFragment and mItem
 * in step with the selected page, and updateTitle shows mItem in the title bar. A change to closet
 * items only flags a forced refresh; refreshData then asks the current fragment to reload.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Observable;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.adapter.ItemsPagerAdapter;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.fragment.ItemFragment2;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;

public class ItemActivity2 extends BaseItemActivity implements View.OnClickListener {
	
	private DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsDefault(R.drawable.empty_item_big);

	private ViewGroup mContainer;
	protected ViewPager mPager;
	protected ItemFragment2 mCurrentFragment;
	/**
	 * The ids the pager can swipe through, replaced on each init.
	 */
	protected ArrayList<Long> mItemIds = new ArrayList<Long>();
	protected ItemsPagerAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mContainer must be set before init, because initPager puts the pager into it.
		mContainer = (ViewGroup)findViewById(R.id.content);
		init(getIntent());	
	}
	
	
	protected void initPager() {		
		mPager = new ViewPager(this);
		mPager.setId(R.id.pager);
		// The container is emptied first so that a re-init from onNewIntent replaces the old pager
		// instead of stacking a second one.
		mContainer.removeAllViews();
		mContainer.addView(mPager);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// An intent without a positive item_id is otherwise ignored, but mForceViewPrivate is
		// still taken from it.
		long itemId = intent.getLongExtra("item_id", 0);
		mForceViewPrivate = intent.getBooleanExtra("force_view_private", false);
		if (itemId > 0) {
			// setIntent makes later getIntent calls see the new extras.
			setIntent(intent);
			mItemId = itemId;
			init(intent);
		}
	}
	
	protected void init(Intent intent) {
		initPager();	
		// The adapter receives a fresh list: the ids the caller passed to swipe through, if any.
		mItemIds = intent.hasExtra("item_ids") ? (ArrayList<Long>) intent.getSerializableExtra("item_ids") : new ArrayList<Long>();
		UserModel user = mApplication.getLoggedUser();
		mAdapter = new ItemsPagerAdapter(getSupportFragmentManager(), mItemIds, mItemId, mApplication.getLoginData().getUserId(), user, 
				false);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(mOnPageChanged);
		// The start position comes from the adapter, which was given mItemId. The current fragment
		// is fetched directly here rather than left to the page-change listener.
		final int index = mAdapter.getStartPosition(); 
		mPager.setCurrentItem(index);	
		mCurrentFragment = (ItemFragment2)mAdapter.instantiateItem(mPager, index);
		if (mCurrentFragment != null) mCurrentFragment.setDelegate(mItemFragmentCallbacks);

		
		// The back arrow is routed to the fragment's own back handling.
		mTitleBar.showBack(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentFragment != null) mCurrentFragment.processBackPress();
			}
		});
		mTitleBar.setTitle("");
		// The share button is created hidden; updateTitle shows it once an item is known.
		mTitleBar.showButton(this, getResources().getDrawable(R.drawable.icn_share));
		mTitleBar.invisibleButton();
		mTitleBar.getTitleTextView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mCurrentFragment != null) mCurrentFragment.titleClick();
			}
		});
	}
	

	/**
	 * Returns 0 when there is no current fragment or its item has not loaded yet.
	 */
	public long getCurrentFragmentItemId() {
		long itemId = 0;
		if (mCurrentFragment != null && mCurrentFragment.getClosetItem() != null) {
			itemId = mCurrentFragment.getClosetItem().getId(); 
		}
		
		return itemId;
	}
	
	/**
	 * The title and share button are visible only while mItem is set.
	 */
	public void updateTitle() {
		if (mItem != null) {
			mTitleBar.setTitle(mItem.getTitle());
			mTitleBar.showButton();
		} else {
			mTitleBar.setTitle("");
			mTitleBar.invisibleButton();
		}
	}
	
	
	public static void startItemActivity(Context ctx, Long id) {
		Intent intent = new Intent().setClass(ctx, ItemActivity2.class);
		// CLEAR_TOP with SINGLE_TOP hands the intent to an existing instance through onNewIntent,
		// which is why onNewIntent re-inits. No item_ids extra is sent, so the adapter gets an
		// empty id list.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("item_id", id);
		ctx.startActivity(intent);
	}
	
	protected ViewPager.SimpleOnPageChangeListener mOnPageChanged = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int pos) {
			// mItem can be null here if the fragment has not loaded yet; onClosetItemLoaded sets
			// it later and refreshes the title.
			mCurrentFragment = (ItemFragment2)mAdapter.instantiateItem(mPager, pos);
			if (mCurrentFragment != null) {
				mCurrentFragment.setDelegate(mItemFragmentCallbacks);
				mItem = mCurrentFragment.getClosetItem();
				mCurrentFragment.setAsCurrent();
			}
			updateTitle();
		}
	}; 
	
	protected ItemFragment2.ItemFragmentCallbacks mItemFragmentCallbacks = new ItemFragment2.ItemFragmentCallbacks() {
		@Override
		public void onClosetItemLoaded(ClosetItemModel item) {
			mItem = item;
			updateTitle();
		}
	};
	
	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof DbChangeMessage) {
			DbChangeMessage msg = (DbChangeMessage) data;
			// Only closet_item changes matter, and they just flag a refresh instead of reloading
			// at once.
			if(msg.getTableName().equals("closet_item")){
				setForceRefreshData(true);
			}
		}
	}
	
	
	@Override
	public void refreshData() {
		if (mCurrentFragment != null) mCurrentFragment.refreshSelf();
	}
	
	public boolean getForceViewPrivate() {
		return mForceViewPrivate;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
		// Every click this activity receives, including the title bar's share button, goes to the
		// current fragment.
		if (mCurrentFragment != null) {
			mCurrentFragment.onClick(v);
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are passed only to the current fragment.
		if (mCurrentFragment != null) mCurrentFragment.onActivityResult(requestCode, resultCode, data);  		
	}

	public void onOptionItemClick(View v) {
		if (mCurrentFragment != null) {
			mCurrentFragment.onOptionItemClick(v);
		}
	
	}
	@Override
	public void onBackPressed() {
		// If hideOptionsBase returns true, that call consumes the press; otherwise the fragment
		// handles back. With no current fragment the press does nothing, since super.onBackPressed
		// is not called here.
		if (mCurrentFragment != null && !super.hideOptionsBase()) {
			mCurrentFragment.processBackPress();
		}
	}
	
}

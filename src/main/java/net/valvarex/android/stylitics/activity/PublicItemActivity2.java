/*
 * Item pager for another user's items. onNewIntent accepts an intent only when it carries a
 * positive item_id; init then builds ItemsPagerAdapter from the id list, start item and user,
 * moves to the start page and attaches the fragment delegate. update and refreshData are empty, so
 * observer events and refresh requests change nothing here.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Observable;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.adapter.ItemsPagerAdapter;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.fragment.ItemFragment2;

public class PublicItemActivity2 extends ItemActivity2 {
    private UserModel mUser;
    private long mUserId;

    protected void onNewIntent(Intent intent) {
        long itemId = intent.getLongExtra("item_id", 0);
        mForceViewPrivate = intent.getBooleanExtra("force_view_private", false);

        // An intent without a positive item_id is ignored, and the current item stays shown.
        if (itemId > 0) {
            setIntent(intent);
            mItemId = itemId;
            init(intent);
        }
    }

    protected void init(Intent intent) {
        initPager();

        // Without item_ids the adapter gets an empty list; its start position then decides the
        // page.
        mItemIds = intent.hasExtra("item_ids") ? (ArrayList<Long>) intent.getSerializableExtra("item_ids") : new ArrayList<Long>();
        mUser = intent.getParcelableExtra("user");
        mUserId = intent.getLongExtra("user_id", 0);

        if (mItemId == 0) {
            Toast.makeText(this, getString(R.string.item_not_found), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mAdapter = new ItemsPagerAdapter(getSupportFragmentManager(), mItemIds, mItemId, mUserId, mUser, true);
            mPager.setAdapter(mAdapter);
            mPager.setOnPageChangeListener(mOnPageChanged);

            int position = mAdapter.getStartPosition();

            mPager.setCurrentItem(position);
            // The start page's fragment is fetched right away so its delegate is attached before
            // the user swipes.
            mCurrentFragment = (ItemFragment2)mAdapter.instantiateItem(mPager, position);
            if (mCurrentFragment != null) {
                mCurrentFragment.setDelegate(mItemFragmentCallbacks);
            }

            showBackButton();

            mTitleBar.setTitle("");
            // The share button is added but kept invisible.
            mTitleBar.showButton(this, getResources().getDrawable(R.drawable.icn_share));
            mTitleBar.invisibleButton();
        }
    }

    @Override
	public void update(Observable observable, Object data) {
	}

	@Override
	public void refreshData() {
	}
}

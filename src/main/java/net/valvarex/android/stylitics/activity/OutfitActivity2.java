/*
 * Shows one or more outfits in a ViewPager, one OutfitFragment2 per page, starting at the outfit
 * id held by the base class. The pager, adapter and current fragment are rebuilt in init, both in
 * onCreate and when a new intent carries a positive outfit id. The current fragment receives every
 * click, activity result and option click, and reports loaded outfits back through
 * mOutfitFragmentCallbacks, which sets mOutfit and the title. Database changes to the outfit table
 * set a force-refresh flag, and refreshData asks the current fragment to reload itself.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Observable;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.adapter.OutfitsPagerAdapter;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.fragment.OutfitFragment2;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;

public class OutfitActivity2 extends BaseOutfitActivity
                             implements View.OnClickListener {

    private ViewGroup mContainer;

    protected ViewPager mPager;
    protected OutfitsPagerAdapter mAdapter;

    protected ArrayList<Long> mOutfitIds = new ArrayList<>();

    private DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsRGB565(R.drawable.empty_item_big);

    protected OutfitFragment2 mCurrentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContainer = (ViewGroup) findViewById(R.id.content);

        init(getIntent());
    }

    /**
     * Builds a new pager each time and replaces whatever the container held; the id is set because
     * a fragment pager adapter uses the pager id to tag its fragments.
     */
    protected void initPager() {

        mPager = new ViewPager(this);
        mPager.setId(R.id.pager);

        mContainer.removeAllViews();
        mContainer.addView(mPager);
    }

    /**
     * Reached when the activity is already on top and is started again with SINGLE_TOP. The
     * private-view flag is taken from every intent, but the screen is rebuilt only when outfit_id
     * is above 0.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        long outfitId = intent.getLongExtra("outfit_id", 0);
        mForceViewPrivate = intent.getBooleanExtra("force_view_private", false);

        if (outfitId > 0) {
            // Stored so later getIntent calls see the new extras.
            setIntent(intent);
            mOutfitId = outfitId;
            init(intent);
        }
    }

    protected void init(Intent intent) {
        // init pager
        initPager();

        // Without outfit_ids the adapter gets an empty list together with the single mOutfitId.
        mOutfitIds = intent.hasExtra("outfit_ids") ? (ArrayList<Long>) intent.getSerializableExtra("outfit_ids") : new ArrayList<Long>();

        UserModel loggedUser = mApplication.getLoggedUser();

        mAdapter = new OutfitsPagerAdapter(getSupportFragmentManager(), mOutfitIds, mOutfitId, mApplication.getLoginData().getUserId(), loggedUser, false);
        mPager.setAdapter(mAdapter);

        mPager.setOnPageChangeListener(mOnPageChanged);

        // update current page
        int i = mAdapter.getStartPosition();
        mPager.setCurrentItem(i);

        // Takes the fragment for the start page straight from the adapter so its delegate is set
        // without waiting for a page change.
        mCurrentFragment = (OutfitFragment2) mAdapter.instantiateItem(mPager, i);
        if (mCurrentFragment != null) {
            mCurrentFragment.setDelegate(mOutfitFragmentCallbacks);
        }

        showBackButton();
        mTitleBar.setTitle("");
        mTitleBar.showButton(this, getResources().getDrawable(R.drawable.icn_share));

        // The share button stays hidden until updateTitle finds a loaded outfit.
        mTitleBar.invisibleButton();

        mTitleBar.getTitleTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentFragment != null) {
                    mCurrentFragment.titleClick();
                }
            }
        });
    }

    /**
     * Returns 0 when there is no current fragment or its outfit is not loaded yet.
     */
    public long getCurrentFragmentItemId() {
        if (mCurrentFragment != null && mCurrentFragment.getOutfit() != null) {
            return mCurrentFragment.getOutfit().getId();
        }
        return 0;
    }

    public void updateTitle() {
        if (mOutfit != null) {
            // An empty outfit title falls back to the generic outfit string.
            mTitleBar.setTitle(!"".equals(mOutfit.getTitle())?mOutfit.getTitle():getString(R.string.outfit));
            mTitleBar.showButton();
        } else {
            mTitleBar.setTitle("");
            mTitleBar.invisibleButton();
        }
    }

    protected ViewPager.SimpleOnPageChangeListener mOnPageChanged = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // instantiateItem returns the fragment the adapter holds for that position, so it can
            // become the current one and get the delegate.
            mCurrentFragment = ((OutfitFragment2) mAdapter.instantiateItem(mPager, position));
            if (mCurrentFragment != null) {
                mCurrentFragment.setDelegate(mOutfitFragmentCallbacks);
                mOutfit = mCurrentFragment.getOutfit();

                mCurrentFragment.setAsCurrent();
            }
            updateTitle();
        }
    };

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof DbChangeMessage) {
            // Only changes to the outfit table set the force-refresh flag.
            if (((DbChangeMessage) data).getTableName().equals("outfit")) {
                // refresh data - something has been changed
                setForceRefreshData(true);
            }
        }
    }

    @Override
    public void refreshData() {
        if (mCurrentFragment != null) {
            mCurrentFragment.refreshSelf();
        }
    }

    public boolean getForceViewPrivate() {
        return mForceViewPrivate;
    }

    @Override
    public void onClick(View v) {
        // The switch has no cases, so every click, including the share button registered in init,
        // goes to the current fragment.
        switch (v.getId()) {
        }
        if (mCurrentFragment != null) {
            mCurrentFragment.onClick(v);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the current page's fragment.
        if (mCurrentFragment != null) {
            mCurrentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onOptionItemClick(View v) {
        if (mCurrentFragment != null) {
            mCurrentFragment.onOptionItemClick(v);
        }
    }

    protected OutfitFragment2.OutfitFragmentCallbacks mOutfitFragmentCallbacks = new OutfitFragment2.OutfitFragmentCallbacks() {
        @Override
        public void onOutfitLoaded(OutfitModel outfit) {
            mOutfit = outfit;
            updateTitle();
        }
    };

}

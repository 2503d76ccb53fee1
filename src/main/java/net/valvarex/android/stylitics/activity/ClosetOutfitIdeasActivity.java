/*
 * My outfit ideas screen. It sets mOutfitMode to 2 before initCommon, titles the bar, takes the
 * logged-in user id, and starts LoadDataTask(false).
 */
package net.valvarex.android.stylitics.activity;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.custom.PlusTextView;

public class ClosetOutfitIdeasActivity extends ClosetOutfitsActivity2
{    

    
    @Override
    protected void init()
    {
    	mOutfitMode = 2;
    	
        mSecondarySort = R.id.sort_created;
        
        mTitleBar.setTitle("My Outfit Ideas");
        showBackButton();

        mUserId = mApplication.getLoginData().getUserId();
        
        initCommon();

        mTvEmpty = (PlusTextView)findViewById(android.R.id.empty);
        mTvEmpty.setText(getString(R.string.no_outfits));
        
        mPbLoading = (LoadingView)findViewById(R.id.progress_loading);
        new LoadDataTask(false).execute();

    }


	/**
	 * An empty override keeps the parent's bottom-button update from running.
	 */
	@Override
	protected void updateButtonBottom()
	{
		// Do nothing
	}
    

}

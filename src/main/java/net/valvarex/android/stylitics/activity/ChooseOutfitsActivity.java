/*
 * Outfit picker built on the closet outfits screen. init sets the title and back button, sorts by
 * creation, takes the logged-in user id, then starts LoadDataTask(true). A tapped outfit ends the
 * activity with RESULT_OK and its id under EXTRA_SELECTED_OUTFIT_ID. A single item id that comes
 * back from a child picker under REQUEST_SELECT_ITEM_ID is passed on the same way, so the caller
 * may receive either an outfit id or an item id.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.custom.PlusTextView;

public class ChooseOutfitsActivity extends ClosetOutfitsActivity2 implements View.OnClickListener
{
    /**
     * This is the key for the one id that processOutfitClick returns.
     */
    public static final String EXTRA_SELECTED_OUTFIT_ID = "selected_outfit_id";
    public static final String EXTRA_SELECTED_OUTFIT_IDS = "selected_outfit_ids";

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
    }
    
    
    @Override
    protected void init()
    {
        mTitleBar.setTitle("Choose Outfit");
        mTitleBar.showBack(this);
        
        mSecondarySort = R.id.sort_created;
        // The user id is set before initCommon runs.
        mUserId = mApplication.getLoginData().getUserId();
        
        initCommon();
        
        mTvEmpty = (PlusTextView)findViewById(android.R.id.empty);
        mTvEmpty.setText(getString(R.string.no_outfits));
        
        mPbLoading = (LoadingView)findViewById(R.id.progress_loading);
        new LoadDataTask(true).execute();
    }

	
	/**
	 * An empty override keeps the parent's bottom-button update from running in this picker.
	 */
	@Override
	protected void updateButtonBottom()
	{
		// Do nothing
	}
    
    
    @Override
    public void onClick(View v) 
    {
        switch (v.getId()) 
        {
            // Taps on the empty view are swallowed here, so they never reach super.onClick.
            case android.R.id.empty:
                break;
            case R.id.titlebar_back:
                finish();
                break;
            default:
                super.onClick(v);
                break;
        }
    }
    
    
    @Override
    public void processOutfitClick(long id)
    {
    	Intent intent = new Intent();
		intent.putExtra(EXTRA_SELECTED_OUTFIT_ID, id);
		
		setResult(RESULT_OK, intent);
		finish();
    }

    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Cancelled results and unknown request codes fall through with no action, and this picker
    	// stays open.
    	if (resultCode == RESULT_OK)
    	{
    		switch (requestCode)
    		{
	    		// REQUEST_SELECT_ITEM_ID carries a single item chosen in a child picker. The id is
	    		// forwarded unchanged so this picker closes with an item instead of an outfit.
	    		case ChooseClosetItemsActivity.REQUEST_SELECT_ITEM_ID:
	    			long selectedItemId = data.getLongExtra("selected_item_id", 0);
					// A missing extra reads as 0, and the > 0 test treats that as no pick, so the
					// picker is not closed.
					if (selectedItemId > 0)
					{
						Intent intent = new Intent();
						intent.putExtra("selected_item_id", selectedItemId);
						
						setResult(RESULT_OK, intent);
						finish();
					}

					break;

    		}
    	}
    }

}

/*
 * Archived-items variant of the closet item picker. It sets show mode 2, puts a count-decorated
 * title on the bar, and hands results back with setResult then finish. In single-choice mode a tap
 * returns that item's id at once under "selected_item_id". In any other mode taps go to the parent
 * handler, and the OK button returns the ids in mSetSelectedIds as "selected_item_ids".
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import net.valvarex.android.stylitics.data.model.IShelveItem;
import net.valvarex.android.stylitics.data.model.ShelveModel;
import net.valvarex.android.stylitics.util.Utils;

public class ChooseClosetItemsArchivedActivity extends ChooseClosetItemsActivity
{

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        mShowMode = 2;

        mTitleBar.setTitle("Archived Items");
        mTitleBar.hideButton();

        // In multi-selection use the OK button is how a result gets back, so it is shown and wired
        // to the listener field below.
        mBtnAction.setVisibility(View.VISIBLE);
        mBtnAction.setText("OK");
        mBtnAction.setOnClickListener(mOnActionButtonClick);
	}

    
    @Override
    protected void emptyCheck()
    {
    	// The parent check runs first, then its title is replaced with one carrying
    	// mClosetItems.size().
    	super.emptyCheck();
    	
    	// Setup title
    	mTitleBar.setTitle(
    			Utils.getSpannableCount(
    					"Archived Items", 
    					"", 
    					mClosetItems.size(), 
    					this));
    }
    
    
	/**
	 * An empty override keeps the inherited update from running, so the OK button set up in
	 * onCreate stays as it is.
	 */
	@Override
	protected void updateActionButton()
	{
		// Do nothing
	}
    
    
	@Override
	protected void processItemClick(long itemId, IShelveItem shelveItem, ShelveModel shelveModel)
	{
		// Single choice: return the clicked item right away
		if (mCurrentMode == MODE_SINGLE_CHOICE)
		{
			Intent intent = new Intent();
			intent.putExtra("selected_item_id", itemId);
			
			setResult(RESULT_OK, intent);
			finish();
		}
		else
		{
			super.processItemClick(itemId, shelveItem, shelveModel);
		}
	}
 
    
    private View.OnClickListener mOnActionButtonClick = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			// Return Intent
			Intent returnIntent = new Intent();
			// The ids are copied into a new ArrayList<Long>, a Serializable list the extra can
			// carry.
			returnIntent.putExtra("selected_item_ids", new ArrayList<Long>(mSetSelectedIds));
			
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	};

}

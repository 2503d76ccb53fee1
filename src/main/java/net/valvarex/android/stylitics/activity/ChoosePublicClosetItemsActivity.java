/*
 * Item picker over another user's public closet. A tapped item ends the activity with its id under
 * "selected_item_id". A tapped shelve opens ChooseShelveItemsActivity in single-choice mode with
 * that shelve's item ids. The tb_menu_text2 view opens ChoosePublicOutfitsActivity for the same
 * mUser. onActivityResult relays what either child returns: an outfit id goes back as
 * "selected_outfit_id", and an item id goes through processItemClick. Either way this activity
 * closes with exactly one id.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.data.model.IShelveItem;
import net.valvarex.android.stylitics.data.model.ShelveModel;

public class ChoosePublicClosetItemsActivity extends PublicClosetItemsActivity2
{
	
	
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        	case R.id.tb_menu_text2:
                Intent intent = new Intent(this, ChoosePublicOutfitsActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an instance of the target already on the task
                // stack and drops the activities above it, instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("user", mUser);
            	
                startActivityForResult(intent, ChooseClosetItemsActivity.REQUEST_SELECT_OUTFIT_ID);
                break;

             default:
                super.onClick(v);
                break;
        }
    } // onClick()
	
	
	@Override
	protected void processShelveClick(ShelveModel shelveModel)
	{
		// The ids are gathered into an ArrayList<Long> so the list can travel as a Serializable
		// extra.
		ArrayList<Long> itemIds = new ArrayList<Long>();
		for (IShelveItem closetItem : shelveModel.getItems())
		{
			itemIds.add(closetItem.getId());
		}
		
        Intent intent = new Intent().setClass(this, ChooseShelveItemsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        intent.putExtra("shelve_name", shelveModel.getName());
        intent.putExtra("item_ids", itemIds);
        // MODE_SINGLE_CHOICE makes the shelve picker return the first tapped item at once; that
        // result comes back under REQUEST_SELECT_ITEM_ID.
        intent.putExtra("mode", ChooseClosetItemsActivity.MODE_SINGLE_CHOICE);
        
        startActivityForResult(intent, ChooseClosetItemsActivity.REQUEST_SELECT_ITEM_ID);
	}
	
	
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (resultCode == RESULT_OK)
    	{
    		switch (requestCode)
    		{
	    		case ChooseClosetItemsActivity.REQUEST_SELECT_OUTFIT_ID:
	    			long outfitId = data.getLongExtra("selected_outfit_id", 0);
					// A missing extra reads as 0, which is rejected, so a result without an outfit
					// id leaves this picker open.
					if (outfitId > 0)
					{
						Intent intent = new Intent();
						intent.putExtra("selected_outfit_id", outfitId);
						
						setResult(RESULT_OK, intent);
						finish();
					}

					break;

	    		case ChooseClosetItemsActivity.REQUEST_SELECT_ITEM_ID:
	    			long selectedItemId = data.getLongExtra("selected_item_id", 0);
					if (selectedItemId > 0)
					{
						// Passing null for the shelve arguments works because the override below
						// reads only itemId.
						processItemClick(selectedItemId, null, null);
					}

					break;

    		}
    	}
    }

    
	/**
	 * Every item click, direct or relayed from the shelve picker, ends the activity with one id,
	 * and no selection set is kept here.
	 */
	@Override
	protected void processItemClick(long itemId, IShelveItem shelveItem, ShelveModel shelveModel)
	{
		Intent intent = new Intent();
		intent.putExtra("selected_item_id", itemId);
		
		setResult(RESULT_OK, intent);
		finish();
	}
	
	
	

}

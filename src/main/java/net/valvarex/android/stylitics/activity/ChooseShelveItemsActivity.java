/*
 * Runs inside the shelve item screen. preInit reads the mode, the cap and the preselected ids from
 * the launching Intent, then adds the OK button and the bottom spacing; postInit marks the
 * preselected items as checked. mSetSelectedIds is the state shared by item taps, the OK listener
 * and nested pickers, which read it or replace it. Tapping a shelve opens another instance of this
 * class with the current selection. That instance's result either replaces the selection here or,
 * for a single item, is passed straight up to this activity's caller.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.IShelveItem;
import net.valvarex.android.stylitics.data.model.ShelveModel;

/**
 * Shelve item picker. MODE_SINGLE_CHOICE returns the first tapped item. Other modes toggle checks,
 * capped at mMaxSelectionCount, and return every checked id on OK as "selected_item_ids".
 */
public class ChooseShelveItemsActivity extends ShelveItemsActivity
{
	/**
	 * It is looked up and shown only outside single-choice mode, so in MODE_SINGLE_CHOICE it stays
	 * null.
	 */
	protected PlusTextView		mBtnAction;
	
	/**
	 * Holds the ids of checked items. It is replaced whole when the Intent or a nested picker
	 * supplies a list.
	 */
	private Set<Long> 	mSetSelectedIds 	= new HashSet<Long>();
	
	/**
	 * The largest size mSetSelectedIds may reach. It defaults to 16 and can be overridden through
	 * "max_selection_count".
	 */
	private int mMaxSelectionCount = 16;
	/**
	 * It is read from the "mode" extra in preInit and falls back to MODE_DEFAULT when the extra is
	 * absent.
	 */
	private int mCurrentMode = ChooseClosetItemsActivity.MODE_DEFAULT;

	
	// Common

    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
    }

	
	@Override
	protected void preInit()
	{
		// Process Intent	
		mCurrentMode = getIntent().getIntExtra("mode", ChooseClosetItemsActivity.MODE_DEFAULT);
		mMaxSelectionCount = getIntent().getIntExtra(
				"max_selection_count", 
				16);
		if (getIntent().hasExtra("selected_item_ids"))
		{
			// The extra must be an ArrayList<Long>, which is the form processShelveClick writes.
			// Copying it into the set drops duplicate ids.
			ArrayList<Long> tmpIds = (ArrayList<Long>) getIntent().getSerializableExtra("selected_item_ids");
			mSetSelectedIds = new HashSet<Long>(tmpIds);
		}
		// Single choice: no selection frame
		mPhotoForegroundDrawable = (mCurrentMode != ChooseClosetItemsActivity.MODE_SINGLE_CHOICE)
				? getResources().getDrawable(R.drawable.photo_frame_gray_selector) : null;

		// Prepare Action Button
		if (mCurrentMode != ChooseClosetItemsActivity.MODE_SINGLE_CHOICE)
		{
			mBtnAction = (PlusTextView)findViewById(R.id.button_block_add);
			mBtnAction.setVisibility(View.VISIBLE);
			mBtnAction.setText("OK");
			
			mBtnAction.setOnClickListener(mOnActionButtonClick);
			if (mCurrentMode == ChooseClosetItemsActivity.MODE_OUTFIT_EDIT)
			{
			}
		}

		// Prepare list/grid separator for float button
		ListView listView = (ListView)findViewById(android.R.id.list);
		
		// Create the Footer
		int blockButtonHeight = getResources().getDimensionPixelSize(R.dimen.button_block_height);
		// A blank footer as tall as the block button is added so the list has that much extra room
		// at its end. The grid gets the same room as bottom padding.
		View tmpView = new View(this);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, blockButtonHeight);
		tmpView.setLayoutParams(lp);
		// The false isSelectable argument makes the spacer footer unclickable.
		listView.addFooterView(tmpView, null, false);
		
		GridView gridView = (GridView)findViewById(R.id.gridview);
		gridView.setPadding(
				gridView.getPaddingLeft(),
				gridView.getPaddingTop(),
				gridView.getPaddingRight(),
				gridView.getPaddingBottom() + blockButtonHeight);
		// With clip-to-padding off, grid cells are still drawn while they scroll through the
		// padded strip instead of being cut off at its edge.
		gridView.setClipToPadding(false);
		
	}
	
	
	@Override
	protected void postInit()
	{
		setSelections();
	}
	
	
	/**
	 * Does nothing when no id is preselected or mClosetItems is still null. Ids that match no
	 * loaded item stay in the set but mark nothing.
	 */
	private void setSelections()
	{
		if (mSetSelectedIds.size() > 0 && mClosetItems != null)
		{
			for (ClosetItemModel closetItem : mClosetItems)
			{
				if (mSetSelectedIds.contains(closetItem.getId()))
				{
					closetItem.setChecked(true);
				}
			}
			
			if (mShelveMode)
			{
				// In shelve mode the shelve adapter also gets getData() added before the refresh.
				mShelveListAdapter.addAll(getData());
			}
			
			notifyAdapters();
		}

	}
	
	
	/**
	 * Clears the id set and the check flag of every loaded item, but refreshes no adapter.
	 * onActivityResult follows it with setSelections and notifyAdapters.
	 */
	private void clearSelections()
	{
		mSetSelectedIds.clear();
    	if (mClosetItems != null)
    	{
	    	for (ClosetItemModel model : mClosetItems)
	    	{
	    		model.setChecked(false);
	    	}
    	}
		
	}

	
	@Override
	protected void processItemClick(long itemId, IShelveItem shelveItem, ShelveModel shelveModel)
	{
		if (mCurrentMode == ChooseClosetItemsActivity.MODE_SINGLE_CHOICE)
		{
			Intent intent = new Intent();
			intent.putExtra("selected_item_id", itemId);
			
			setResult(RESULT_OK, intent);
			finish();
		}
		else
		{
			// In this branch shelveItem must be non-null; only single-choice mode tolerates null
			// arguments.
			shelveItem.setChecked(!shelveItem.isChecked());
			if (shelveItem.isChecked())
			{
				mSetSelectedIds.add(shelveItem.getId());
			}
			else
			{
				mSetSelectedIds.remove(shelveItem.getId());
			}

			// The item is toggled first and the cap tested after. With a cap of 16 and 16 items
			// checked, a 17th tap makes the size 17 > 16, so that item is unchecked and removed
			// again and a toast is shown. Unchecking never trips the cap.
			if (mSetSelectedIds.size() > mMaxSelectionCount)
			{
				shelveItem.setChecked(false);
				mSetSelectedIds.remove(shelveItem.getId());
				Toast.makeText(this, "Max " + mMaxSelectionCount + " items(s) allowed", Toast.LENGTH_SHORT).show();  
			}
        	
        	if (shelveModel != null)
        	{
        		// After each toggle the shelve's item list is re-sorted with
        		// ShelveItemCheckedComarator. This is skipped when the click came without a
        		// shelve.
        		Collections.sort(shelveModel.getItems(), new ShelveModel.ShelveItemCheckedComarator());
        	}
        	
    		notifyAdapters();
		}
	}	
	

    
    /**
     * Refreshes only the adapter for the active view, chosen by mShelveMode.
     */
    private void notifyAdapters()
    {
    	if (mShelveMode)
    	{
    		mShelveListAdapter.notifyDataSetChanged();
    	}
    	else
    	{
    		mAdapter.notifyDataSetChanged();
    	}

    }


    private View.OnClickListener mOnActionButtonClick = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			hideSoftKeyboard();
			
			// Return Intent
			Intent returnIntent = new Intent();
			// A HashSet gives no defined order, so the ids are returned in no particular order.
			returnIntent.putExtra("selected_item_ids", new ArrayList<Long>(mSetSelectedIds));
			
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	};
	
	
	// Shelve
	
	@Override
	protected void processShelveClick(ShelveModel shelveModel)
	{
		// Start sub-activity
		ArrayList<Long> itemIds = new ArrayList<Long>();
		for (IShelveItem closetItem : shelveModel.getItems())
		{
			itemIds.add(closetItem.getId());
		}
		
		// The nested picker gets this picker's cap, current selection and mode, so choices made
		// there carry back here through REQUEST_SELECT_ITEM_IDS.
		Intent intent = new Intent().setClass(this, ChooseShelveItemsActivity.class);
		
		intent.putExtra("shelve_name", shelveModel.getName());
		intent.putExtra("item_ids", itemIds);
		intent.putExtra("max_selection_count", mMaxSelectionCount);
		intent.putExtra("selected_item_ids", new ArrayList<Long>(mSetSelectedIds));
		intent.putExtra("mode", mCurrentMode);
		
		startActivityForResult(intent, ChooseClosetItemsActivity.REQUEST_SELECT_ITEM_IDS);
	}
	
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// resultCode is not read here. REQUEST_SELECT_ITEM_IDS relies on the null check of data,
    	// and REQUEST_SELECT_ITEM_ID relays data with RESULT_OK.
    	switch (requestCode)
    	{
	    	case ChooseClosetItemsActivity.REQUEST_SELECT_ITEM_IDS:
	    		if (data != null)
	    		{
	    			// Single choice: pass the picked item on to the caller
	    			if (data.hasExtra("selected_item_id"))
	    			{
	    				// The child's Intent goes back unchanged, so a single-choice pick made
	    				// several nested pickers deep reaches the first caller through each finish
	    				// in turn.
	    				setResult(RESULT_OK, data);
	    				finish();
	    				// This break leaves the switch, so the selection below is not rebuilt.
	    				break;
	    			}
	    			
	    			// Handle generic ChooseShelveItemsActivity results
	    	
		    		// Reset current selections
		    		clearSelections();
		    		
		    		// Apply new selections
		    		if (data.hasExtra("selected_item_ids"))
		    		{
		    			ArrayList<Long> tmpIds = (ArrayList<Long>) data.getSerializableExtra("selected_item_ids");
		    			mSetSelectedIds = new HashSet<Long>(tmpIds);
		    		}
					// setSelections refreshes only when the new set is non-empty. notifyAdapters
					// therefore also runs so that an empty returned list still clears the checks
					// on screen.
					setSelections();					
					notifyAdapters();
	    		}
				
	    		break;
	    		
	    	case ChooseClosetItemsActivity.REQUEST_SELECT_ITEM_ID:
	    		// Pass item select action to parent activity
	    		setResult(RESULT_OK, data);
	    		finish();
				break;
    	}

    }

    
}

/*
 * Closet items screen in archived mode. It sets mShowMode to 2, uses a left-arrow back icon and
 * hides the title bar button. After each empty check it shows an archive-specific empty message
 * and a count-decorated title.
 */
package net.valvarex.android.stylitics.activity;

import android.os.Bundle;
import android.view.View;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.util.Utils;

public class ClosetItemsArchivedActivity extends ClosetItemsActivity2
{

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // Set before super.onCreate, which starts loading the items of this mode.
        mShowMode = 2;
        super.onCreate(savedInstanceState);
        

        mTitleBar.setTitle("Archived Items");
        mTitleBar.getBackView().setImageDrawable(getResources().getDrawable(R.drawable.icn_arrow_left));
        mTitleBar.hideButton();
    }

    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.titlebar_back:
                finish();
                break;
            // Clicks on titlebar_btn1 are swallowed, so the parent handler never sees them.
            case R.id.titlebar_btn1:
                // Do nothing
            	break;
            default:
            	super.onClick(v);
                break;
        }
    } // onClick()
    
    
    @Override
    protected void emptyCheck()
    {
    	super.emptyCheck();
    	
    	// With no items the archive text is shown; any other count falls back to
    	// R.string.no_results.
    	String s = mClosetItems.size() == 0 ? "No archive items yet." : getString(R.string.no_results);
    	mTvEmpty.setText(s);
    	
    	// Setup title
    	mTitleBar.setTitle(
    			Utils.getSpannableCount(
    					"Archived Items", 
    					"", 
    					mClosetItems.size(), 
    					this));

    }


    
}

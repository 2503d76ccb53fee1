package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.view.View;

import net.valvarex.android.stylitics.R;

/**
 * Public outfits picker, opened from the items tab of ChoosePublicClosetItemsActivity. Tapping an
 * outfit returns its id as "selected_outfit_id"; the items tab goes back to the items picker.
 */
public class ChoosePublicOutfitsActivity extends PublicClosetOutfitsActivity2
{

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tb_menu_text1:
                finish();
                break;

            default:
                super.onClick(v);
                break;
        }
    } // onClick()


    @Override
    public void processOutfitClick(long id)
    {
        Intent intent = new Intent();
        intent.putExtra(ChooseOutfitsActivity.EXTRA_SELECTED_OUTFIT_ID, id);

        setResult(RESULT_OK, intent);
        finish();
    }

}

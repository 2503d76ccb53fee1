/*
 * Closet picker that lets the user check items across shelves, then acts on the checked ids
 * according to the mode read from the intent. The modes cover building or editing an outfit,
 * returning ids for a list, returning a single item, or returning ids in the default mode. The
 * checked ids live in mSetSelectedIds. populateData marks matching models as checked and rebuilds
 * the shelf rows. Item clicks, shelf screens and the archived screen all read or replace that set;
 * shelf and archived screens receive the current ids and mode, and send an updated set back
 * through onActivityResult. The action button's label and click both follow the mode and the
 * selection size.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.adapter.ShelveRowItem;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.IShelveItem;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.data.model.ShelveModel;
import net.valvarex.android.stylitics.util.Utils;

public class ChooseClosetItemsActivity extends ClosetItemsActivity2 {
  
  // constants for setting activity mode
 public static final int MODE_DEFAULT = 0;
 public static final int MODE_OUTFIT_CREATE = 1;
 public static final int MODE_OUTFIT_EDIT = 2;
 public static final int MODE_PICK_LIST_ITEMS = 4;
 public static final int MODE_SINGLE_CHOICE = 5;
 
 /**
  * Request code for single-choice picks from shelf and archived screens; their replies carry
  * EXTRA_SELECTED_ITEM_ID.
  */
 @Deprecated
 public static final int REQUEST_SELECT_ITEM_ID = 331;
 /**
  * Request code for multi-select screens, whose replies replace the whole selection.
  */
 public static final int REQUEST_SELECT_ITEM_IDS = 332;
 /**
  * Request code for the saved-outfits screen, opened from the action button in create mode when
  * nothing is selected.
  */
 public static final int REQUEST_SELECT_OUTFIT_ID = 333;
 
 /**
  * Read from EXTRA_MODE in initMode. Button labels, click handling, result handling and titles all
  * branch on it.
  */
 protected int mCurrentMode = MODE_DEFAULT;
 
 public static final String EXTRA_MODE = "mode";
 public static final String EXTRA_MAX_SELECTION_COUNT = "max_selection_count";
 
 @Deprecated
 public static final String EXTRA_SELECTED_ITEM_ID = "selected_item_id";
 
 // helper, max number of selectable items
 private int mMaxSelectionCount = 16;
 
 // selected items
 protected Set<Long> mSetSelectedIds = new HashSet<Long>();
 
 // action button
 protected PlusTextView mBtnAction;
 
 // empty list text
 private PlusTextView mTvEmpty;
 
 // helper, id of selected outfit
 private long mOutfitId = 0;
 
 // helper, date for create outfit activity
 private Date mDate;

/**
 * setIntent makes later getIntent calls see the new extras. When the new intent carries a
 * selection, the old selection is cleared from both the set and the item models first. Items no
 * longer selected thus lose their checkmark before initMode installs the new set and populateData
 * marks it again.
 */
@Override
protected void onNewIntent(Intent intent) {
 super.onNewIntent(intent);
 setIntent(intent);
 if (intent.hasExtra("selected_item_ids")) {
   uncheckAllItems();
 }
 initMode(intent);
 populateData();
}

 /**
  * Reads the mode, the selection limit (16 by default), the outfit id and the date. The selection
  * is replaced only when selected_item_ids is present; otherwise the current set is kept.
  */
 private void initMode(Intent intent) {
   mCurrentMode = intent.getIntExtra(EXTRA_MODE, MODE_DEFAULT);
   mMaxSelectionCount =  intent.getIntExtra(EXTRA_MAX_SELECTION_COUNT, 16);
   mOutfitId = intent.getLongExtra("outfit_id", 0);
   mDate = (Date) intent.getSerializableExtra("date");
   // restore previously selected item ids
   if(intent.hasExtra("selected_item_ids")){
     ArrayList<Long> tmpIds = (ArrayList<Long>) intent.getSerializableExtra("selected_item_ids");
     mSetSelectedIds = new HashSet<Long>(tmpIds);
   }
 }

 @Override
 protected void init() {
   if (mCurrentMode == MODE_PICK_LIST_ITEMS) {
     mTitleBar.setTitle("Create List");
   }
   mTitleBar.setTitle(getString(R.string.closet));
   // show back button
   this.showBackButton();
   
   // init action button
   mBtnAction = (PlusTextView) findViewById(R.id.button_block_add);
   mBtnAction.setVisibility(View.VISIBLE);
   mBtnAction.setOnClickListener(mOnActionButtonClick);

   // read mode and selected items from intent
   initMode(getIntent());
   // list view footer
   ListView listView = (ListView) findViewById(android.R.id.list);
   int blockButtonHeight = getResources().getDimensionPixelSize(R.dimen.button_block_height);
   View tmpView = new View(this);
   AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, blockButtonHeight);
   tmpView.setLayoutParams(lp);
   // A non-selectable empty footer as tall as the block button adds that much space after the last
   // row.
   listView.addFooterView(tmpView, null, false);

   // init photo foreground
   mPhotoForegroundDrawable = getResources().getDrawable(R.drawable.photo_frame_gray_selector);

   // init active user
   mUserId = mApplication.getLoginData().getUserId();

   // init common stuff
   initCommon();

   mTvEmpty = (PlusTextView) findViewById(android.R.id.empty);
   mTvEmpty.setText(getString(R.string.no_items));
   mPbLoading = (LoadingView) findViewById(R.id.progress_loading);
   
   
   new LoadDataTask(true).execute();
 }

 /**
  * Builds a per-mode label that includes the selected count. In create mode with nothing selected,
  * the button offers saved outfits instead of a preview. In pick-list mode it is INVISIBLE
  * (keeping its space) until at least one item is checked. In single choice it is removed, since a
  * tap on an item returns at once.
  */
 protected void updateActionButton() {
   if (mCurrentMode == MODE_OUTFIT_CREATE) {
     if (mSetSelectedIds.size() == 0) {
       // saved outfits action button
       mBtnAction.setText("Choose from saved outfits");
     } else {
       mBtnAction.setText(Utils.getSpannableCount("Preview outfit", "item", mSetSelectedIds.size(), mBtnAction.getContext()));
     }
   } else if(mCurrentMode == MODE_OUTFIT_EDIT) {
     mBtnAction.setText(Utils.getSpannableCount("View outfit", "item", mSetSelectedIds.size(), mBtnAction.getContext()));
   } else if(mCurrentMode == MODE_PICK_LIST_ITEMS) {
     if (mSetSelectedIds != null && mSetSelectedIds.size() != 0) {
       mBtnAction.setVisibility(View.VISIBLE);
       mBtnAction.setText(Utils.getSpannableCount("Save List", "item", mSetSelectedIds.size(), mBtnAction.getContext()));
     } else {
       mBtnAction.setVisibility(View.INVISIBLE);
     }
   } else if(mCurrentMode == MODE_SINGLE_CHOICE){
     mBtnAction.setVisibility(View.GONE);
   }else {
     // add button
     mBtnAction.setText(Utils.getSpannableCount("Choose", "item", mSetSelectedIds.size(), mBtnAction.getContext()));
   }
 }

 /**
  * Re-applies the selection to the loaded models: a model becomes checked when its id is in the
  * set, but none are unchecked here, which is why uncheckAllItems runs first when a selection is
  * replaced. The shelf rows are then rebuilt from the grouped data, using the photo frame overlay
  * except in single choice, and the button label is refreshed.
  */
 @Override
 protected void populateData() {
   // init set of checked items
   Set<Long> tmpSet = new HashSet<Long>();
   // mark selected items
   if (mClosetItems != null) {
     for (ClosetItemModel closetItem : mClosetItems) {
       if (mSetSelectedIds.contains(closetItem.getId())) {
         closetItem.setChecked(true);
         tmpSet.add(closetItem.getId());
       }
     }
   }

   mShelveItemsList.clear();
   // Grouping follows the current shelf type and search text.
   ArrayList<ShelveModel> shelveData = HelperItemAddEdit.groupData(mCurShelveType, mCurSearch, mClosetItems, this, false, null);
   ShelveRowItem shelveRowItem;
   for (ShelveModel shelveModel : shelveData) {
     shelveRowItem = new ShelveRowItem(VIEW_TYPE_SHELVE, shelveModel, mImageOptions, onShelveItemClick, mUserId, mApplication, (mCurrentMode != MODE_SINGLE_CHOICE) ? mPhotoForegroundDrawable
         : null);
     mShelveItemsList.add(shelveRowItem);
   }
   mAdapter.notifyDataSetChanged();
   
   updateActionButton();
 }

 /**
  * Clears both the set and every model's checked flag. populateData alone would leave checked any
  * model that dropped out of the set.
  */
 private void uncheckAllItems() {
   mSetSelectedIds.clear();
   if (mClosetItems != null) {
     for (ClosetItemModel model : mClosetItems) {
       model.setChecked(false);
     }
   }
 }

 /**
  * Opens the shelf screen with that shelf's item ids plus the whole current selection, the limit
  * and the mode. The request code depends on single choice, and it decides how onActivityResult
  * reads the reply.
  */
 @Override
 protected void processShelveClick(ShelveModel shelveModel) {
   // construct set of shelve's items ids
   ArrayList<Long> itemIds = new ArrayList<Long>();
   for (IShelveItem closetItem : shelveModel.getItems()) {
     itemIds.add(closetItem.getId());
   }
   
   // go to shelve
   Intent intent = new Intent().setClass(this, ChooseShelveItemsActivity.class);
   // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing instance of the target through
   // onNewIntent instead of stacking another instance.
   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
   intent.putExtra("shelve_name", shelveModel.getName());
   intent.putExtra("item_ids", itemIds);
   intent.putExtra("max_selection_count", mMaxSelectionCount);
   intent.putExtra("selected_item_ids", new ArrayList<Long>(mSetSelectedIds));
   intent.putExtra("mode", mCurrentMode);
   if(mCurrentMode == MODE_SINGLE_CHOICE){
     startActivityForResult(intent,REQUEST_SELECT_ITEM_ID);
   }else{
     startActivityForResult(intent,REQUEST_SELECT_ITEM_IDS);
   }
 }

 @Override
 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   
   // Cancelled results leave the selection as it was.
   if (resultCode == RESULT_OK) {
 
     long selectedId;
     Intent intent;
     OutfitModel outfit;
 
     switch (requestCode) {
       case REQUEST_SELECT_ITEM_ID:
         // single selected item
         selectedId = data.getLongExtra(EXTRA_SELECTED_ITEM_ID, 0);
         if (selectedId > 0) {
           // handle as item click
           processItemClick(selectedId, null, null);
         }
         break;
       case REQUEST_SELECT_ITEM_IDS:
         // The reply holds the full new selection, so old checkmarks are cleared first. If the
         // reply carries no ids, the selection ends up empty.
         uncheckAllItems();
         if(data.hasExtra("selected_item_ids")){
           ArrayList<Long> tmpIds = (ArrayList<Long>) data.getSerializableExtra("selected_item_ids");
           mSetSelectedIds = new HashSet<Long>(tmpIds);
         }
         populateData();
         break;
       case REQUEST_SELECT_OUTFIT_ID:
         selectedId = data.getLongExtra("selected_outfit_id", 0);
         if(selectedId > 0) {
           // In single choice the picked outfit id is passed straight back to this screen's own
           // caller.
           if (mCurrentMode == MODE_SINGLE_CHOICE) {
             intent = new Intent();
             intent.putExtra("selected_outfit_id", selectedId);
             setResult(RESULT_OK, intent);
             finish();
           } else {
             // Otherwise the outfit must exist locally before it is opened in the editor with the
             // stored date; when no row is found, nothing happens.
             outfit = mDbHelper.selectOutfit("_id= ?", new String[] { selectedId + "" });
             if (outfit != null) {
               // create and populate intent data
               intent = new Intent(this, OutfitCreate_EditActivity.class);
               intent.putExtra("date", mDate);
               intent.putExtra("outfit_id", outfit.getId());
               intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
               startActivity(intent);
             }
           }
         }
         break;
 
       default:
         break;
     }
   }
 }

 @Override
 protected void processItemClick(long itemId, IShelveItem viewItem, ShelveModel shelveModel) {
   // In single choice the tapped id is returned at once. In the other modes the tap toggles the
   // item's checkmark and adds or removes its id in the set.
   if (mCurrentMode == MODE_SINGLE_CHOICE) {
     Intent intent = new Intent();
     intent.putExtra(EXTRA_SELECTED_ITEM_ID, itemId);
     setResult(RESULT_OK, intent);
     finish();
   } else {
     viewItem.setChecked(!viewItem.isChecked());
     if (viewItem.isChecked()) {
       mSetSelectedIds.add(viewItem.getId());
     } else {
       mSetSelectedIds.remove(viewItem.getId());
     }
 
     // A check that pushes the count past the limit is undone. With a limit of 16 and 16 checked,
     // a 17th check makes the size 17 > 16, so that item is unchecked, removed and a toast names
     // the limit. An uncheck never trips this test, since it shrinks the set.
     if (mSetSelectedIds.size() > mMaxSelectionCount) {
       viewItem.setChecked(false);
       mSetSelectedIds.remove(viewItem.getId());
 
       String msg = "Max " + mMaxSelectionCount + " items(s) allowed";
       Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
     }
 
     // set action button
     updateActionButton();
 
     // sorting shelve items
     Collections.sort(shelveModel.getItems(), new ShelveModel.ShelveItemCheckedComarator());
     // refresh
     mAdapter.notifyDataSetChanged();
   }
 }
 
 /**
  * Sets a title per mode. The empty-list swap runs only in create and pick-list modes; default and
  * single-choice modes change nothing here.
  */
 @Override
 protected void emptyCheck(){
   if (mCurrentMode == MODE_OUTFIT_EDIT) {
     // display activity title
     mTitleBar.setTitle("Edit Outfit");
   } else if (mCurrentMode == MODE_OUTFIT_CREATE) {
     // display activity title
     mTitleBar.setTitle("Create Outfit");
     
     // custom empty TextView 
     toggleEmptyList();
 
   } else if (mCurrentMode == MODE_PICK_LIST_ITEMS){
     // display activity title
     mTitleBar.setTitle("Create List");
     
     // custom empty TextView 
     toggleEmptyList();
     
   }
 }
 
 /**
  * Shows the empty text in place of the list when no closet items are loaded, and the list
  * otherwise.
  */
 private void toggleEmptyList(){
   if (mClosetItems.size() == 0){
     mTvEmpty.setVisibility(View.VISIBLE);
     mListView.setVisibility(View.GONE);
   } else {
     mTvEmpty.setVisibility(View.GONE);
     mListView.setVisibility(View.VISIBLE);
   }
 }
 
 
 
 @Override
 public void onSortItemClick(View v){
   // Only the archived entry is handled here. It opens the archived picker with the same
   // selection, limit and mode, under the request code for the mode, so its reply is read like a
   // shelf's, then closes the sort bar. Other entries go to the base handler.
   switch(v.getId()){
   case R.id.sort_arhived:
     // archived items
     Intent intent = new Intent().setClass(this, ChooseClosetItemsArchivedActivity.class);
     intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
     intent.putExtra("max_selection_count", mMaxSelectionCount);
     intent.putExtra("selected_item_ids", new ArrayList<Long>(mSetSelectedIds));
     intent.putExtra("mode", mCurrentMode);
     if(mCurrentMode == MODE_SINGLE_CHOICE) {
       startActivityForResult(intent,REQUEST_SELECT_ITEM_ID);
     } else{
       startActivityForResult(intent,REQUEST_SELECT_ITEM_IDS);
     }
     // hide sortbar
     hideSort();
     break;
   default:
     super.onSortItemClick(v);
   }
 }
 
/**
 * Handle click on action button
 */
private View.OnClickListener mOnActionButtonClick = new View.OnClickListener() {
  @Override
  public void onClick(View v) {
    // Create mode: an empty selection opens saved outfits, and 2 up to the limit opens the outfit
    // editor with the ids and date. Exactly 1 item fails size > 1 and shows a toast, as does a
    // count above the limit. Edit mode uses the same range and also passes the outfit id.
    if (mCurrentMode == MODE_OUTFIT_CREATE) {
      // if user didn't select item(s) take to saved outfits
      if (mSetSelectedIds.size() == 0) {
        // saved outfits
        Intent intent = new Intent(ChooseClosetItemsActivity.this, ChooseOutfitsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent,REQUEST_SELECT_OUTFIT_ID);
      } else if (mSetSelectedIds.size() > 1 && mSetSelectedIds.size() <= mMaxSelectionCount) {
        Intent intent = new Intent(ChooseClosetItemsActivity.this, OutfitCreate_EditActivity.class);
        // pass date to outfit create activity 
        intent.putExtra("date", mDate);
        // selected item ids, possibly from multiple shelves
        intent.putExtra("outfit_items_ids", new ArrayList<Long>(mSetSelectedIds));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
      } else {
        // show short toast message
        Toast.makeText(ChooseClosetItemsActivity.this, getString(R.string.choose_closet_items), Toast.LENGTH_SHORT).show();
      }
    } else if (mCurrentMode == MODE_OUTFIT_EDIT) {
      if (mSetSelectedIds.size() > 1 && mSetSelectedIds.size() <= mMaxSelectionCount) {
        Intent intent = new Intent(ChooseClosetItemsActivity.this, OutfitCreate_EditActivity.class);
        // pass date to outfit create activity 
        intent.putExtra("date", mDate);
        // selected item ids, possibly from multiple shelves
        intent.putExtra("outfit_items_ids", new ArrayList<Long>(mSetSelectedIds));
        intent.putExtra("outfit_id", mOutfitId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
      } else {
        // show short toast message
        Toast.makeText(ChooseClosetItemsActivity.this, getString(R.string.choose_closet_items), Toast.LENGTH_SHORT).show();
      }
    } else if (mCurrentMode == MODE_PICK_LIST_ITEMS){
      // Pick-list mode returns the ids once at least one is checked.
      if (mSetSelectedIds.size() > 0) {
        Intent intent = new Intent();
        intent.putExtra("selected_item_ids", new ArrayList<Long>(mSetSelectedIds));
        setResult(RESULT_OK, intent);
        finish();
      }
    } else if (mSetSelectedIds.size() > 0 && mSetSelectedIds.size() <= mMaxSelectionCount) {
      Intent intent = new Intent();
      intent.putExtra("selected_item_ids", new ArrayList<Long>(mSetSelectedIds));
      setResult(RESULT_OK, intent);
      finish();
    }
  }
};
}

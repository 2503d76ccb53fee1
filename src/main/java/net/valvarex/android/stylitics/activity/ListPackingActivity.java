/*
 * Shows one packing list as an expandable list and keeps it in step with the list web service. The
 * groups are closet items and outfits, and each outfit's closet items are its children. Two shared
 * collections feed the adapter: mListItems holds the group rows and mChildsMap maps an outfit id
 * to its child rows. Edits change these collections in place and call refreshList to redraw. A
 * list id of 0 means a new list, whose additions stay local until backing out posts the whole
 * selection; a saved list is loaded with a GET, and each add, delete or rename is sent as its own
 * request.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.StyliticsCommon.ServiceData;
import net.valvarex.android.stylitics.StyliticsCommon.Services;
import net.valvarex.android.stylitics.adapter.ListExpandableListAdapter;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.DbChangeMessage.ACTION;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.ListModel;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.fragment.DialogConfirmFragment;
import net.valvarex.android.stylitics.fragment.DialogConfirmFragment.DialogConfirmCallbacks;
import net.valvarex.android.stylitics.fragment.DialogTextEntryFragment;
import net.valvarex.android.stylitics.fragment.DialogTextEntryFragment.DialogTextEntryCallbacks;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.HttpRequest.REQUEST_METHOD;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.network.NetworkHelper.NetworkHelperCallbacks;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListPackingActivity extends BaseActivity {

	/**
	 * Parameter names for the add request. positiveSelectedRequest sends outfit_id when the id is
	 * a key of mChildsMap and item_id otherwise.
	 */
	private static final String JSON_KEY_ITEM_ID = "item_id";
	private static final String JSON_KEY_OUTFIT_ID = "outfit_id";

	/**
	 * Has the same value, 1, that the Add Outfit header passes to startActivityForResult and that
	 * onActivityResult checks.
	 */
	private static final int REQUEST_CHOOSE_CLOSET = 1;
	/**
	 * Toggled by the title bar's edit button. Every branch of onOptionItemClick hides it before
	 * acting.
	 */
	protected View mOptionBar;
	/**
	 * Response keys: items holds closet item objects, both at the top level and inside each outfit
	 * object; outfits holds outfit objects.
	 */
	private static final String JSON_KEY_ITEMS = "items";
	private static final String JSON_KEY_OUTFITS = "outfits";
    private ListExpandableListAdapter mListExpandableListAdapter;
    private ExpandableListView mELVList;
    private View mPreHeaderView;
	/**
	 * Maps an outfit id to its closet item rows. Closet item groups have no key, so containsKey on
	 * a row's id is how the click handlers, the add request and the delete callback tell an outfit
	 * from a closet item.
	 */
	private HashMap<Long, List<ListModel>> mChildsMap = new HashMap<Long, List<ListModel>>();
	/**
	 * Group rows in display order, closet items first and then outfits. The list is passed to the
	 * adapter and is never reassigned, only cleared and refilled, so notifyDataSetChanged can
	 * redraw it.
	 */
	private List<ListModel> mListItems = new ArrayList<ListModel>();
	/**
	 * Read from the id extra. 0 means a new list that does not exist on the server yet; that
	 * changes the add, back and delete behaviour throughout.
	 */
	private long mListId;
	/**
	 * An empty string means the list has no name. It is sent as the name when a new list is posted
	 * and prefills the rename dialog.
	 */
	private String mListTitle = "";
	private DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsDefault(R.drawable.empty_item);
	/**
	 * Opens the option bar only when the list has at least one row, so an empty list offers no
	 * list actions; a second tap closes it.
	 */
	private OnClickListener mOnEditClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mOptionBar.getVisibility() == View.VISIBLE) {
				hideOptionBar();
			} else if (mListItems.size() > 0) {
				mOptionBar.setVisibility(View.VISIBLE);
			}
		}
	};


	/**
	 * Rebuilds both collections from the GET response. Both are cleared first, closet items from
	 * items are appended, then outfits, so closet items come before outfits in the group order.
	 */
	private NetworkHelperCallbacks mGetListNetworkHelperCallbacks = new NetworkHelperCallbacks() {
		@Override
		public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
			findViewById(R.id.progress_loading).setVisibility(View.GONE);
			mListItems.clear();
			mChildsMap.clear();
			if (object.has(JSON_KEY_ITEMS)) {
				try {
					if (mTitleBar != null) {
                        // The name is read only when the response has an items key. A missing name
                        // throws, and the catch then skips all closet items as well. The literal
                        // text null is stored as an empty title, and the title bar shows
                        // ListModel's fallback name for it.
                        mListTitle = object.getString("name");
                        if (TextUtils.isEmpty(mListTitle) || ("null").equalsIgnoreCase(mListTitle))
                            mListTitle = "";
						mTitleBar.setTitle(ListModel.getNotEmptyName(mListTitle));
					}

					JSONArray items = object.getJSONArray(JSON_KEY_ITEMS);
					for (int i=0; i<items.length(); ++i) {
						JSONObject itemObj = items.getJSONObject(i);
						ListModel list = new ListModel(itemObj);
						list.setType(ListModel.ListModelType.ClosetItem);
						mListItems.add(list);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (object.has(JSON_KEY_OUTFITS)) {
				try {
					JSONArray items = object.getJSONArray(JSON_KEY_OUTFITS);
					for (int i=0; i<items.length(); ++i) {
						JSONObject itemObj = items.getJSONObject(i);
						ListModel list = new ListModel(itemObj);
						list.setType(ListModel.ListModelType.Outfit);
						mListItems.add(list);

						//Read and create child list
						JSONArray childs = itemObj.getJSONArray(JSON_KEY_ITEMS);
						// Each outfit's own items array becomes its child rows. If the array is
						// missing, the exception ends the loop after the outfit row was added, and
						// later outfits are not read.
						List <ListModel> childlist = new ArrayList<ListModel>();
						for(int j = 0; j < childs.length(); j++)
						{
							JSONObject childObj = childs.getJSONObject(j);
							ListModel list2 = new ListModel(childObj);
							childlist.add(list2);
						}
						// Keying the children by the outfit's id is what marks this row as an
						// outfit for every containsKey check.
						mChildsMap.put(itemObj.getLong("id"), childlist);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			refreshList();
		}

		@Override
		public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
			// A retry dialog is offered only when the general handler did not deal with the error,
			// the activity is in the foreground, nothing is displayed yet and the device is
			// online. Retry simply calls getList again.
			if (!processGeneralNetworkError(resultObj, serviceId, tag)) {
				findViewById(R.id.progress_loading).setVisibility(View.GONE);
				if (!isOnBackground && mListItems.size() == 0 && NetworkHelper.isOnline(ListPackingActivity.this)) {
					DialogFragment confirmDialog = DialogConfirmFragment.newInstance(
							"retry_dialog", "Network Error", null, "Retry", "Cancel", 
							new DialogConfirmCallbacks() {
								@Override
								public void onPositiveClick(String tag, Object extraData) {
									getList(mListId);
								}
								@Override
								public void onNegativeClick(String tag, Object extraData) {	}
							});
					confirmDialog.show(getSupportFragmentManager(), null);
				}
			}
		}
	};
	private NetworkHelper mGetListNetworkHelper = new NetworkHelper(mGetListNetworkHelperCallbacks);

	private NetworkHelperCallbacks mRenameListNetworkCallbacks = new NetworkHelperCallbacks() {
		@Override
		public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
			// The title comes from the name the server returns, not from the text that was typed.
			// A response without a name is passed to onConnectionFailed with a null result.
			try {
				String listNewName = object.getString("name");
				
				if (mTitleBar != null) {
					mListTitle = listNewName;
					mTitleBar.setTitle(mListTitle);
				}
				listsUpdated();
			} catch (JSONException e) {
				e.printStackTrace();
				onConnectionFailed(null, serviceId, tag);
			}

		}

		@Override
		public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
			if (!processGeneralNetworkError(resultObj, serviceId, tag)) {
				
			}
		}
	};
	private NetworkHelper mRenameListNetworkHelper = new NetworkHelper(mRenameListNetworkCallbacks);

	/**
	 * The row was already inserted locally, so a success only notifies observers. An unhandled
	 * failure reloads the whole list from the server, which replaces the local insert.
	 */
	private NetworkHelperCallbacks mAddListNetworkHelperCallbacks = new NetworkHelperCallbacks() {
		@Override
		public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
			listsUpdated();
		}

		@Override
		public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
			if (!processGeneralNetworkError(resultObj, serviceId, tag)) {
				getList(mListId);
			}
		}
	};
	private NetworkHelper mAddListNetworkHelper = new NetworkHelper(mAddListNetworkHelperCallbacks);


	/**
	 * Handles the reply to deleteSelectedItemFromList's request, notifying observers on success.
	 */
	private NetworkHelperCallbacks mDeleteListItemNetworkHelperCallbacks = new NetworkHelperCallbacks() {
		@Override
		public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
			listsUpdated();
		}

		@Override
		public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
			if (!processGeneralNetworkError(resultObj, serviceId, tag)) {

			}
		}
	};
	private NetworkHelper mDeleteListItemNetworkHelper = new NetworkHelper(mDeleteListItemNetworkHelperCallbacks);

	/**
	 * Completes a save from processSave: RESULT_OK tells the caller a list was created, and then
	 * the screen closes. On an unhandled failure the screen stays open with its rows, and since
	 * mListId is still 0, pressing back again posts them again.
	 */
	private NetworkHelperCallbacks mCreateListNetworkHelperCallbacks = new NetworkHelperCallbacks() {
		@Override
		public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
			hideLoading();
            setResult(RESULT_OK, new Intent());
			goBack();
			Toast.makeText(ListPackingActivity.this, "List saved", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
			if (!processGeneralNetworkError(resultObj, serviceId, tag)) {
				hideLoading();
				Toast.makeText(getApplicationContext(), "Failed to create list", Toast.LENGTH_SHORT).show();
			}
		}
	};
	private NetworkHelper mCreateListNetworkHelper = new NetworkHelper(mCreateListNetworkHelperCallbacks);

	/**
	 * A rename is requested only for non-null, non-empty text. Cancel and the ready hook do
	 * nothing.
	 */
	private DialogTextEntryCallbacks mTextEntryCallbacks = new DialogTextEntryCallbacks() {
		@Override
		public void onDialogTextReady(String tag, DialogTextEntryFragment dialog) {
			//Do nothing
		}
		@Override
		public void onDialogTextOk(String tag, String text) {
			String listNewName = text;
			if (listNewName != null && !listNewName.isEmpty()) {
				requestRenameList(listNewName);
			}
		}
		@Override
		public void onDialogTextCancel(String tag) { }
	};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Builds the title bar, the list headers, the adapter and the click handling, then fetches
    	// the list when the intent carried a nonzero id.
    	super.onCreate(savedInstanceState);
    	
    	Intent intent = getIntent();
    	mListId = intent.getLongExtra("id", 0);

    	setContentView(R.layout.layout_main_overlap_content);
    	initContent(R.layout.activity_list);

		if (mTitleBar != null) {
			mTitleBar.showBack(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					processBackPress();
				}
			});
			// A name passed by the caller is shown at once, before the fetch replaces it. Without
			// one, the title is empty and the bar shows the generic details string.
			if (intent.hasExtra("name")) {
				mListTitle = intent.getStringExtra("name");
				mTitleBar.setTitle(mListTitle);
			}
			else {
				mListTitle = "";
				mTitleBar.setTitle(getString(R.string.list_details));
			}

			//Show 3-dots button only if real List ID available
			if (mListId > 0)
				mTitleBar.showButton(mOnEditClickListener, getResources().getDrawable(R.drawable.icn_edit));
		}

		mOptionBar = findViewById(R.id.optionbar);

        mELVList = (ExpandableListView) findViewById(android.R.id.list);

        // A blank pre-header as tall as the title bar comes first and is added as not selectable.
        // The Add Item and Add Outfit headers follow it in that order.
        View preHeaderView = createPreHeader(
                getResources().getDimensionPixelSize(R.dimen.titlebar_height));
        
        mELVList.addHeaderView(preHeaderView, null, false);
        mELVList.setGroupIndicator(null);

        Drawable divider = getResources().getDrawable(R.drawable.divider_list);
        mELVList.setDivider(divider);
        
        // For a new list, the picker (MODE_PICK_LIST_ITEMS) gets the closet item ids already
        // present and returns the whole selection under REQUEST_SELECT_ITEM_IDS. For an existing
        // list, MODE_SINGLE_CHOICE returns one item under REQUEST_SELECT_ITEM_ID, which falls into
        // the final branch of onActivityResult.
        OnClickListener onHeaderAddItem = new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(mListId == 0)
				{
					Intent intent = new Intent(getApplicationContext(), ChooseClosetItemsActivity.class);
					intent.putExtra("mode", ChooseClosetItemsActivity.MODE_PICK_LIST_ITEMS);
					ArrayList<Long> selectedIDs = new ArrayList<Long>();
					for (ListModel lm : mListItems)
					{
						if (lm.getType() == ListModel.ListModelType.ClosetItem)
							selectedIDs.add(lm.getId());
					}
					intent.putExtra("selected_item_ids", selectedIDs);
					startActivityForResult(intent, ChooseClosetItemsActivity.REQUEST_SELECT_ITEM_IDS);
				}
				else
				{
					Intent intent = new Intent(getApplicationContext(), ChooseClosetItemsActivity.class);
					intent.putExtra("mode", ChooseClosetItemsActivity.MODE_SINGLE_CHOICE);
					startActivityForResult(intent, ChooseClosetItemsActivity.REQUEST_SELECT_ITEM_ID);
				}
			}
		}; 
        
		OnClickListener onHeaderAddOutfit = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ChooseOutfitsActivity.class);
				startActivityForResult(intent, 1);
			}
		};
		
        // Both headers inflate the same layout and differ only in their label and click listener.
        ViewGroup viewAddOutfit = (ViewGroup) View.inflate(this, R.layout.header_item_lists, null);
        PlusTextView ptvOutfit = (PlusTextView) viewAddOutfit.findViewById(R.id.ptv_add_item_outfit_in_list);
        viewAddOutfit.setOnClickListener(onHeaderAddOutfit);
        ptvOutfit.setText("Add Outfit");
        
        ViewGroup viewAddItem = (ViewGroup) View.inflate(this, R.layout.header_item_lists, null);
        viewAddItem.setOnClickListener(onHeaderAddItem);
        ptvOutfit = (PlusTextView) viewAddItem.findViewById(R.id.ptv_add_item_outfit_in_list);
        ptvOutfit.setText("Add Item");

        mELVList.addHeaderView(viewAddItem);
        mELVList.addHeaderView(viewAddOutfit);
        
        // The adapter receives the two shared collections that every handler below edits.
        mListExpandableListAdapter = new ListExpandableListAdapter(getLayoutInflater(), mImageOptions, mListItems, mChildsMap);
        mELVList.setAdapter(mListExpandableListAdapter);
        // The id is decoded with ExpandableListView's packed-position helpers. Only group rows
        // open the delete confirmation, and returning true for them keeps the long press from
        // falling through.
        mELVList.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean consumed = false;
				
				if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					int groupPosition = ExpandableListView.getPackedPositionGroup(id);
					if(groupPosition >= 0) {
						String listGroupName = mListItems.get(groupPosition).getName();
						String confirmDialogText;
						// An empty name falls back to the this_outfit string in the prompt. The
						// callback keeps the position and the row so that a failed delete can put
						// the row back in the same place.
						if (!listGroupName.isEmpty())
							confirmDialogText = String.format(getString(R.string.confirm_delete_from_list), listGroupName);
						else
							confirmDialogText = String.format(getString(R.string.confirm_delete_from_list), getString(R.string.this_outfit));
						DialogFragment confirmDialog = DialogConfirmFragment.newInstance(null,
								null, confirmDialogText,
								new MyDeleteConfirmCallbacks(groupPosition, mListItems.get(groupPosition)));
						confirmDialog.show(getSupportFragmentManager(), null);
					}
					consumed = true;
				}

				return consumed;
			}
		});

        // Rows without a child list are closet items: they open the item screen and consume the
        // click. Outfits return false, so the list expands or collapses them.
        mELVList.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent,
					                    View v, int groupPosition,
					                    long id) {
				boolean consumed = false;
				final long itemId = mListItems.get(groupPosition).getId();
				if (!mChildsMap.containsKey(itemId)) { 
					startItemActivity(itemId);
					consumed = true;
				}				
				return consumed;
			}
		});

        // Only children of an outfit open the item screen, using the id the list passes for that
        // child row.
        mELVList.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				boolean consumed = false;
				final long itemId = mListItems.get(groupPosition).getId();
				if (mChildsMap.containsKey(itemId)) { 
					startItemActivity(id);
					consumed = true;
				}
				return consumed;
			}
		});

		// A new list starts empty, and nothing is fetched for it.
		if (mListId != 0)
			getList(mListId);
    }
    
	/**
	 * Shows the progress view, then sends a GET to the LISTS_LIST url with the list id formatted
	 * in and the user token attached. A malformed url goes to the same failure callback with a
	 * null result, so failure handling runs the same way.
	 */
	private void getList(long listId) {
		findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
		
		HttpRequest request = new HttpRequest(String.format(StyliticsCommon.Services.LISTS_LIST.url, listId));
		request.setMethod(REQUEST_METHOD.GET);
		request.setParameter("auth_token", mApplication.getUserToken());
		try {
			mGetListNetworkHelper.loadURLString(request, StyliticsCommon.Services.LISTS_LIST.id);
		} catch (MalformedURLException e) {
			mGetListNetworkHelperCallbacks.onConnectionFailed(null, StyliticsCommon.Services.LISTS_LIST.id, null);
		}
	}

	private void hideOptionBar() {
		mOptionBar.setVisibility(View.GONE);
	}

	/**
	 * Dispatches on the clicked view's id. Share passes mListId to the share screen. Rename opens
	 * a text dialog prefilled with the current title. Delete sends a list delete through
	 * MyDeleteListHelper, which shows a loading message while it runs.
	 */
	public void onOptionItemClick(View view) {
		int id = view.getId();
		if (id == R.id.dlg_close) {
			hideOptionBar();
		} else if (id == R.id.dlg_share) {
			hideOptionBar();
			Intent intent = new Intent(getApplicationContext(), ListShareActivity.class);
			intent.putExtra("id", mListId);
			startActivity(intent);
		} else if (id == R.id.dlg_rename_list) {
			hideOptionBar();
					DialogTextEntryFragment dlg = DialogTextEntryFragment.newInstance("rename", mListTitle, mTextEntryCallbacks);
					dlg.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					dlg.show(getSupportFragmentManager(), "rename");
					dlg.setTitle(getString(R.string.rename_list));		
		} else if (id == R.id.dlg_delete_list) {
			hideOptionBar();

			// Send delete list request
			MyDeleteListHelper mDeleteListHelper = new MyDeleteListHelper(mApplication.getUserToken()){
				@Override
				protected void onFail() {
					hideLoading();
				}

				@Override
				protected void onSuccess() {
					hideLoading();
					listsUpdated();
					finish();
				}

				@Override
				protected void onPreExecute() {
					showLoading("Deleting list...");
				}
			};
			mDeleteListHelper.startListDeleteRequest(mListId);

		}
	}


	/**
	 * Opens the item screen with the id under the item_id extra. It is used both for closet item
	 * groups and for outfit children.
	 */
	private void startItemActivity(long id) {
		Intent intent = new Intent(getApplicationContext(), ItemActivity2.class);
		intent.putExtra("item_id", id);
		startActivity(intent);
	}
    
	/**
	 * Renumbers generated outfit names, then tells the adapter that the shared collections
	 * changed. The local edits in this activity call it to redraw.
	 */
	private void refreshList() {
    	// Outfits without a real name get a generated numbered name
    	int unnamedOutfitsCount = 0;
    	for (ListModel listModel : mListItems) {
    		if (listModel.getType() == ListModel.ListModelType.Outfit) {
    			String name = listModel.getName();
    			// Once a name is generated, the flag keeps it generated, so numbering is redone on
    			// every refresh. For outfits named empty, Beach and null, the names become Outfit
    			// 01, Beach, Outfit 02; after the first is deleted, the last becomes Outfit 01.
    			// %02d pads to two digits, so the tenth is Outfit 10.
    			if (TextUtils.isEmpty(name) || "outfit".equalsIgnoreCase(name) || "null".equalsIgnoreCase(name) || listModel.isNameGenerated()) {
    				listModel.setNameGenerated(true);
    				unnamedOutfitsCount++;
	    			listModel.setName("Outfit " + String.format("%02d", unnamedOutfitsCount));
	    		}
    		}
    	}
        mListExpandableListAdapter.notifyDataSetChanged();
	}

	/**
	 * Sends a PUT with list[name] for the saved list. The title changes only when the response
	 * arrives.
	 */
	private void requestRenameList(String name) {
		HttpRequest request = new HttpRequest(String.format(StyliticsCommon.Services.LISTS_LIST.url, mListId));
		request.setMethod(REQUEST_METHOD.PUT);
		request.setParameter("auth_token", mApplication.getUserToken());
		request.setParameter("list[name]", name);
		try {
			mRenameListNetworkHelper.loadURLString(request, StyliticsCommon.Services.LISTS_LIST.id);
		} catch (MalformedURLException e) {
			mRenameListNetworkCallbacks.onConnectionFailed(null, StyliticsCommon.Services.LISTS_LIST.id, null);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only RESULT_OK is handled, so a cancelled picker changes nothing.
    	if (resultCode == RESULT_OK) {
    		// Request code 1 comes from the Add Outfit header.
    		if (requestCode == 1) {
    			if (data.hasExtra("selected_outfit_id")) {
        			// Add the selected outfit to the list
        			long outfitId = data.getExtras().getLong("selected_outfit_id");
        			// The outfit and its closet items are read from the local database, not from
        			// the server.
        			OutfitModel selectedOutfit = mDbHelper.selectOutfit("_id = ? ", new String[] {outfitId+""});
        			selectedOutfit = mDbHelper.selectOutfitNomenclatures(selectedOutfit);
        			if (selectedOutfit != null) {
        				ListModel listOutfit = new ListModel(selectedOutfit);
        				// An outfit counts as present when its id is already a key of mChildsMap.
        				// A new outfit is appended after all rows, and its children are stored
        				// only when the conversion returns a list. Only a saved list is told at
        				// once; a new list sends its outfits later from processSave.
        				if (!mChildsMap.containsKey(listOutfit.getId())) {
	        					mListItems.add(listOutfit);
	        					ArrayList<ListModel> convertClosetItemsCollection = ListModel.convertClosetItemsCollection(selectedOutfit.getClosetItems());
	        					if (convertClosetItemsCollection != null) {
	        						mChildsMap.put(listOutfit.getId(), convertClosetItemsCollection);
	        					}
		        				
		        				if (mListId > 0) {
		        					addSelectedOutfit(outfitId);
		        				}
        				} else {
        					alreadyInList();
        				}
        			}
        		}
        		refreshList();
    		} else if (requestCode == ChooseClosetItemsActivity.REQUEST_SELECT_ITEM_IDS) {
        		if (data.hasExtra("selected_item_ids")) {

        			// The picker returns the complete selection. The existing closet item rows are
        			// therefore dropped and replaced by the selected items read from the database,
        			// followed by the existing outfits unchanged. The only launch with this
        			// request code happens when mListId is 0, so nothing is sent here.
        			ArrayList<Long> itemsIds = (ArrayList<Long>) data.getExtras().getSerializable("selected_item_ids");
	    			// The ids are joined with commas into an SQL IN clause; for example, ids 4 and
	    			// 9 give _id IN (4,9).
	    			ArrayList <ClosetItemModel> lstItems = mDbHelper.selectClosetItems("_id IN (" + Utils.join(itemsIds, ",")+")", new String[0]);
	    			ArrayList<ListModel> currOutfits = new ArrayList<>();
				    ArrayList<ListModel> currItems = new ArrayList<>();

				    for(ListModel lm : mListItems) {
					    if (lm.getType() == ListModel.ListModelType.Outfit)
					    	currOutfits.add(lm);
				    }

	    			for (ClosetItemModel closetItem : lstItems) {
	    				ListModel listItem = new ListModel(closetItem);
	    				currItems.add(listItem);
	    			}
				    mListItems.clear();
				    mListItems.addAll(currItems);
				    mListItems.addAll(currOutfits);
	    		}
        		refreshList();

    		} else {
        		// This branch handles REQUEST_SELECT_ITEM_ID and any other request code. The new
        		// item goes to the top of the closet items, ahead of all outfits.
        		if (data.hasExtra("selected_item_id")) {
        			// Add the selected closet item to the list
        			long itemId = data.getExtras().getLong("selected_item_id");
	    			ListModel listItem = new ListModel(
	    					mDbHelper.selectClosetItem("_id = ? ", new String[] {itemId+""}));
	    			if (listItem != null) {
	    				// An item is a duplicate only if a closet item row has the same id; an
	    				// outfit with that id does not block it.
	    				boolean isInListAlready = false; 
	    				for (int i=0; i<mListItems.size(); ++i) {
	    					ListModel listModel = mListItems.get(i);
	    					if (listModel.getId() == listItem.getId() &&
	    							listModel.getType() == ListModel.ListModelType.ClosetItem) {
	    						isInListAlready = true;
	    						break;
	    					}
	    				}
						// The new row goes first, then the other closet items in their old order,
						// then all outfits, and the add is sent to the server.
						if (!isInListAlready) {
							ArrayList<ListModel> currOutfits = new ArrayList<>();
							ArrayList<ListModel> currItems = new ArrayList<>();
							currItems.add(listItem);

							for(ListModel lm : mListItems) {
								if (lm.getType() == ListModel.ListModelType.Outfit)
									currOutfits.add(lm);
								else
									currItems.add(lm);
							}
							mListItems.clear();
							mListItems.addAll(currItems);
							mListItems.addAll(currOutfits);

							addSelectedItem(itemId);
						}	else {
							alreadyInList();
						}
	    			}
	        		refreshList();
	    		}
    		}
    	}
    }

	/**
	 * Linear search for a closet item with the given id in lstItems.
	 */
	private boolean isInNewList(long id, ArrayList<ClosetItemModel> lstItems) {
		for (ClosetItemModel item : lstItems) {
			if (item.getId() == id)
			  return true;
		}
		return false;
	}

    private void alreadyInList() {
		Toast.makeText(getApplicationContext(), getString(R.string.already_in_list), Toast.LENGTH_SHORT).show();
	}


	/**
	 * Broadcasts a DbChangeMessage of Update for ListModel through the database helper's
	 * observable, after marking it changed.
	 */
	protected void listsUpdated() {
		mDbHelper.getObservable().setChanged();
		mDbHelper.getObservable().notifyObservers(
				new DbChangeMessage(ListModel.class.getSimpleName(), ACTION.Update, null));
	}



	/**
	 * Sends a POST to the service url with mListId formatted in. The id goes out as outfit_id when
	 * it is a key of mChildsMap and as item_id otherwise, so an outfit's children must be stored
	 * before this is called.
	 */
	protected void positiveSelectedRequest(long objectId, ServiceData service) {
		HttpRequest request = new HttpRequest(String.format(service.url, mListId));
		request.setMethod(REQUEST_METHOD.POST);
		request.setParameter("auth_token", mApplication.getUserToken());
		if (mChildsMap.containsKey(objectId))
		{
			request.setParameter(JSON_KEY_OUTFIT_ID, objectId);
		} else {
			request.setParameter(JSON_KEY_ITEM_ID, objectId);
		}
		try {
			mAddListNetworkHelper.loadURLString(request, service.id);
		} catch (MalformedURLException e) {
			mAddListNetworkHelperCallbacks.onConnectionFailed(null, service.id, null);
		}		
		
	}


    /**
     * Picks the outfit endpoint. The parameter name still depends on the id being in mChildsMap,
     * which onActivityResult fills first when the outfit's closet items convert to a non-null
     * list.
     */
    private void addSelectedOutfit(long outfitId) {
		positiveSelectedRequest(outfitId, Services.LISTS_LIST_OUTFIT);
	}


	protected void addSelectedItem(long itemId) {
		positiveSelectedRequest(itemId, Services.LISTS_LIST_ITEM);
	}

    /**
     * Redraws, then sends a DELETE to LISTS_LIST_ITEM_DELETE with the list id and the item id
     * formatted into the url. It does not change mListItems itself.
     */
    private void deleteSelectedItemFromList(long itemId) {
    	refreshList();
    	ServiceData service = Services.LISTS_LIST_ITEM_DELETE;
		HttpRequest request = new HttpRequest(String.format(service.url, mListId, itemId));
		request.setMethod(REQUEST_METHOD.DELETE);
		request.setParameter("auth_token", mApplication.getUserToken());
		try {
			mDeleteListItemNetworkHelper.loadURLString(request, service.id);
		} catch (MalformedURLException e) {
			mDeleteListItemNetworkHelperCallbacks.onConnectionFailed(null, service.id, null);
		}
	}

    /**
     * Posts a new list with its name to LISTS, or sends a PUT to the saved list's url, attaching
     * every row's id. The loading screen shown here is removed by the create callbacks.
     */
    private void processSave() {
    	// Show processing screen
    	showLoading(getString(R.string.processing));


    	// Send closet items ids + outfits ids
    	HttpRequest request;
    	if (mListId == 0) {
	    	request = new HttpRequest(StyliticsCommon.Services.LISTS.url);
	    	request.setMethod(REQUEST_METHOD.POST);
	    	request.setParameter("name", mListTitle);
    	} else {
	    	request = new HttpRequest(String.format(StyliticsCommon.Services.LISTS_LIST.url, mListId));
	    	request.setMethod(REQUEST_METHOD.PUT);
    	}
    	request.setParameter("auth_token", mApplication.getUserToken());
    	// Each closet item id goes under item_ids[] and each outfit id under outfit_ids[]. Rows of
    	// any other type are skipped.
    	for (ListModel lm : mListItems) {
    		if (lm.getType() == ListModel.ListModelType.ClosetItem) {
    			request.setParameter("item_ids[]", lm.getId());
    		} else if (lm.getType() == ListModel.ListModelType.Outfit) {
    			request.setParameter("outfit_ids[]", lm.getId());
    		}
    	}
		try {
			// Both the POST and the PUT are reported under the LISTS service id.
			mCreateListNetworkHelper.loadURLString(request, StyliticsCommon.Services.LISTS.id);
		} catch (MalformedURLException e) {
			mCreateListNetworkHelperCallbacks.onConnectionFailed(null, StyliticsCommon.Services.LISTS.id, null);
		}
    }

	/**
	 * A new list with rows is saved before closing. A saved list has already sent each edit, so it
	 * simply closes. An empty list shows a toast and closes without any request.
	 */
	private void processBackPress() {
		if (mListItems.size() > 0) {
			if (mListId == 0) {
				processSave();
			} else {
				goBack();
			}
		} else {
			Toast.makeText(this, "List not created", Toast.LENGTH_SHORT).show();
			goBack();
		}
	}
    
	@Override
	public void onBackPressed() {
		// The base class first gets the chance to hide its own options. Only when hideOptionsBase
		// returns false does the back press go on to save or close.
		if(!super.hideOptionsBase())
			processBackPress();
	}
	
	/**
	 * Hides the soft keyboard before finishing, so it does not stay open after the screen closes.
	 */
	private void goBack() {
		hideSoftKeyboard();
		finish();
	}

	/**
	 * Returns a blank view whose layout height is the given pixel count; onCreate passes
	 * titlebar_height. The zero height set first is always replaced.
	 */
	private View createPreHeader(int height) {
		View mPreHeaderView = new View(this);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 0);
		mPreHeaderView.setLayoutParams(params);

		AbsListView.LayoutParams currentParams = 
				(AbsListView.LayoutParams) mPreHeaderView.getLayoutParams();
		if (currentParams == null) {
			currentParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, 
					AbsListView.LayoutParams.WRAP_CONTENT);
		}
		currentParams.height = height;
		mPreHeaderView.setLayoutParams(currentParams);
		return mPreHeaderView;
	}


	/**
	 * Confirm callback for removing one group row. The row disappears locally at once and, for a
	 * saved list, a DELETE follows. If the server does not confirm the removal, returnList
	 * restores the row and its children.
	 */
	protected class MyDeleteConfirmCallbacks implements DialogConfirmCallbacks {

		private static final String JSON_KEY_IS_REMOVED = "removed";


		private NetworkHelperCallbacks mDeleteListNetworkHelperCallbacks = new NetworkHelperCallbacks() {
			@Override
			public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
				try {
					// The server reports success through a removed boolean. A false value, a
					// missing key or an unhandled network failure all restore the row.
					boolean isItemDestroyed = object.getBoolean(JSON_KEY_IS_REMOVED);
					if (!isItemDestroyed) {
						returnList();
					}
					else 
					{
						listsUpdated();
					}						
				} catch (JSONException e) {
					e.printStackTrace();
					returnList();
				}
			}

			@Override
			public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
				if (!processGeneralNetworkError(resultObj, serviceId, tag)) {
					returnList();
				}
			}
		};
		private NetworkHelper mDeleteListNetworkHelper = new NetworkHelper(mDeleteListNetworkHelperCallbacks);
		
		private int mPosition;
		private ListModel mListItem;
		private List<ListModel> mChildList;
		
		public MyDeleteConfirmCallbacks(int position, ListModel listModel) {
			mPosition = position;
			mListItem = listModel;
		}		
		
		@Override
		public void onPositiveClick(String tag, Object extraData) {
			// The row is removed first so the redraw is immediate. The service is chosen before
			// the child list is removed, because the outfit or item choice depends on the id still
			// being a key of mChildsMap. The removed children are kept in mChildList for a
			// possible restore, and a new list stops after the local removal.
			mListItems.remove(mListItem);
			refreshList();

			ServiceData service;
			
			if (mChildsMap.containsKey(mListItem.getId()))
			{
				service = Services.LISTS_LIST_OUTFIT_DELETE;
			} else {
				service = Services.LISTS_LIST_ITEM_DELETE;
			}
			mChildList = mChildsMap.remove(mListItem.getId());
			if (mListId == 0) {
				return;
			}

			HttpRequest request = new HttpRequest(String.format(service.url, mListId, mListItem.getId()));
			request.setMethod(REQUEST_METHOD.DELETE);
			request.setParameter("auth_token", mApplication.getUserToken());
			try {
				mDeleteListNetworkHelper.loadURLString(request, service.id);
			} catch (MalformedURLException e) {
				mDeleteListNetworkHelperCallbacks.onConnectionFailed(null, service.id, null);
			}		
		}

		@Override
		public void onNegativeClick(String tag, Object extraData) { }
		
		/**
		 * Puts the children back first, so the id counts as an outfit again, then reinserts the
		 * row at its recorded index and redraws.
		 */
		private void returnList() {
			if (mChildList != null) {
				mChildsMap.put(mListItem.getId(), mChildList);
			}
			mListItems.add(mPosition, mListItem);
			refreshList();
		}
	}
}

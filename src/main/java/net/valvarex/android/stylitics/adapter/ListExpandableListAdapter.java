/*
 * Shows lists as expandable groups whose children are looked up in a map keyed by the group's id,
 * and group rows and child rows share one layout. A group row shows its name, its image and an
 * arrow that reflects the expanded state. When a group has children, its image becomes clickable
 * and opens OutfitActivity2 for that group's id. Child rows hide the arrow and use an inverted
 * selector background, and getChildrenCount decides whether a group is shown as expandable.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.activity.OutfitActivity2;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.ListModel;

public class ListExpandableListAdapter extends BaseExpandableListAdapter {
	private LayoutInflater mInflater;
	private DisplayImageOptions mImageOptions;
	private List<ListModel> mListItems;
	private int mUnnamedOutfitsCount;
	/**
	 * Maps a group's id to its children; a group whose id has no key has zero children.
	 */
	private HashMap<Long, List<ListModel>> mChildsMap;

	public ListExpandableListAdapter(LayoutInflater inflater,
			DisplayImageOptions imageOptions, List<ListModel> listItems,
			HashMap<Long, List<ListModel>> childsMap) {
		mInflater = inflater;
		mImageOptions = imageOptions;
		mListItems = listItems;
		mChildsMap = childsMap;
	}
	
	public ListModel getChild(int groupPosition, int childPosition) {
		// Returns null when the group's id has no entry in the map.
		return mChildsMap.containsKey(mListItems.get(groupPosition).getId()) ? 
				mChildsMap.get(mListItems.get(groupPosition).getId()).get(childPosition) : null;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return mChildsMap.get(mListItems.get(groupPosition).getId()).get(childPosition).getId();
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		if(mChildsMap.containsKey(mListItems.get(groupPosition).getId())){
			if(convertView == null){				
				convertView = mInflater.inflate(R.layout.list_group_item_list, null);
			}
			((ImageView)convertView.findViewById(R.id.iv_expand_outfit_items)).setVisibility(View.GONE);
			convertView.setBackgroundResource(R.drawable.list_selector_list_inverted);
			ImageView ivListIcon = (ImageView)convertView.findViewById(R.id.item_image);
			ListModel child = mChildsMap.get(mListItems.get(groupPosition).getId()).get(childPosition);
			((PlusTextView)convertView.findViewById(R.id.item_title)).setText(child.getName());	
			ImageLoader.getInstance().displayImage(child.getImageURL(), ivListIcon, mImageOptions);			
		}else convertView = null;
		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		int childrenCount = 0;
		if(mChildsMap.containsKey(mListItems.get(groupPosition).getId())){
			List<ListModel> childrenList = mChildsMap.get(mListItems.get(groupPosition).getId());
			childrenCount = childrenList.size();
		}		
		return childrenCount;
	}

	public List<ListModel> getGroup(int groupPosition) {
		return mListItems;
	}

	public int getGroupCount() {
		return mListItems.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, 
			View convertView, ViewGroup parent) {		
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.list_group_item_list, null);
		}
		ListModel group = mListItems.get(groupPosition);
		((PlusTextView) convertView.findViewById(R.id.item_title)).setText(group.getName());			
		// The arrow points up while the group is expanded and down while it is collapsed.
		if(isExpanded)
			((ImageView)convertView.findViewById(R.id.iv_expand_outfit_items)).setImageResource(R.drawable.icn_arrow_up_dark);
		else
			((ImageView)convertView.findViewById(R.id.iv_expand_outfit_items)).setImageResource(R.drawable.icn_arrow_down_dark);
		
		ImageView ivListIcon = (ImageView)convertView.findViewById(R.id.item_image);
		ImageLoader.getInstance().displayImage(group.getImageURL(), ivListIcon, mImageOptions);
		// A group without children loses its arrow and its image click; the listener is cleared
		// because a recycled row may still carry one from a group that had children.
		if(getChildrenCount(groupPosition) == 0){
			((ImageView)convertView.findViewById(R.id.iv_expand_outfit_items)).setVisibility(View.GONE);	
			convertView.setBackgroundResource(R.drawable.list_selector);
			ivListIcon.setOnClickListener(null);
			ivListIcon.setClickable(false);
		}else {
			((ImageView)convertView.findViewById(R.id.iv_expand_outfit_items)).setVisibility(View.VISIBLE);
			convertView.setBackgroundResource(R.drawable.list_selector_pressed);			
			// The position is copied into a final local so the listener can use it; the id is read
			// from mListItems when the click happens, not when the row is bound.
			final int fGroupPosition = groupPosition;
			ivListIcon.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					Intent intent = new Intent(mInflater.getContext(), OutfitActivity2.class);
					// The group's id is passed under the "outfit_id" extra.
					intent.putExtra("outfit_id", mListItems.get(fGroupPosition).getId());
					mInflater.getContext().startActivity(intent);
				}
			}); 
		}		
		return convertView;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}

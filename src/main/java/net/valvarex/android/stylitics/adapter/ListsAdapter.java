/*
 * Renders one row per ListModel entry, and the first entry is handled apart from the rest. Row 0
 * shows the user's avatar and its own name, and shows its count only when that count is not
 * negative. Every other row shows the list's image, its name passed through
 * ListModel.getNotEmptyName and its member count. Each row is inflated from the layout id given to
 * the constructor.
 */
package net.valvarex.android.stylitics.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.ListModel;

public class ListsAdapter extends ArrayAdapter<ListModel> {
	private Activity mActivity;
	private int mListLayoutId;
	private List<ListModel> mLists;
	private DisplayImageOptions mImageOptions;
	private String mUserAvatarUrl;
	
	public ListsAdapter(Activity activity, int resource, List<ListModel> lists, DisplayImageOptions imageOptions, String userAvatarUrl) {
		super(activity, resource, lists);
		mActivity = activity;
		mListLayoutId = resource;
		mLists = lists;
		mImageOptions = imageOptions;
		mUserAvatarUrl = userAvatarUrl;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View row = inflater.inflate(mListLayoutId, null);
		ImageView ivListIcon = (ImageView)row.findViewById(R.id.iv_list_icon);
		
		// Position 0 uses the avatar URL given to the constructor instead of the list's image.
		if(pos != 0){
			ImageLoader.getInstance().displayImage(mLists.get(pos).getImageURL(), ivListIcon, mImageOptions);
			((PlusTextView)row.findViewById(R.id.ptv_list_name)).setText(ListModel.getNotEmptyName(mLists.get(pos).getName()));
			((PlusTextView)row.findViewById(R.id.list_items_count)).setText(Integer.toString(mLists.get(pos).getMembersCount()));
		}else{			
			ImageLoader.getInstance().displayImage(mUserAvatarUrl, ivListIcon, mImageOptions);
			((PlusTextView)row.findViewById(R.id.ptv_list_name)).setText(mLists.get(pos).getName());
			// A negative count on the first entry hides the count view; zero or more shows it, so
			// 0 is displayed as "0".
			if(mLists.get(pos).getMembersCount() >= 0){
				((PlusTextView)row.findViewById(R.id.list_items_count)).setVisibility(View.VISIBLE);
				((PlusTextView)row.findViewById(R.id.list_items_count)).setText(Integer.toString(mLists.get(pos).getMembersCount()));
			}else
				((PlusTextView)row.findViewById(R.id.list_items_count)).setVisibility(View.GONE);						
		}
		return row;
	}
}

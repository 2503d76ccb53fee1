/*
 * Supplies item detail pages to a ViewPager, one fragment per item id, choosing the public or the
 * owner fragment type from the mode flag. When the id list is empty the pager still has one page,
 * built from the start id. getStartPosition gives the page to open first.
 */
package net.valvarex.android.stylitics.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.fragment.ItemFragment2;
import net.valvarex.android.stylitics.fragment.PublicItemFragment2;

public class ItemsPagerAdapter extends FragmentStatePagerAdapter {
	private ArrayList<Long> mItemIds = new ArrayList<Long>();
	private long mUserId;
	private UserModel mUser;
	private boolean mPublicMode = false;
	private long mStartFromId;

	private ItemsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public ItemsPagerAdapter(FragmentManager fm, ArrayList<Long> itemIds,
			long startFromId, long userId, UserModel user, boolean publicMode) {
		this(fm);
		mItemIds = itemIds;
		mUserId = userId;
		mUser = user;
		mPublicMode = publicMode;
		mStartFromId = startFromId;
	}

	public int getCount() {
		// An empty id list still yields one page, which shows the start item.
		return mItemIds.size() > 0 ? mItemIds.size() : 1;
	}

	public Fragment getItem(int position) {
		boolean inBounds = mItemIds.size() > position;
		return mPublicMode ? PublicItemFragment2.newInstance(
				inBounds ? mItemIds.get(position) : mStartFromId, mUserId, mUser) : ItemFragment2
				.newInstance(inBounds ? mItemIds.get(position) : mStartFromId, mUserId, mUser);
	}

	public int getStartPosition() {
		// The long is boxed, so the comparison uses Long.equals; for example ids [5, 8, 9] with
		// start id 8 give position 1, and an id not in the list falls back to 0.
		int currentPosition = mItemIds.indexOf(mStartFromId);
		if (currentPosition == -1) {
			currentPosition = 0;
		}
		return currentPosition;
	}
}

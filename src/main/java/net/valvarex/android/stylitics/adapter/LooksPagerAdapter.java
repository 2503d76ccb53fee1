/*
 * Pages through looks by position, building a StreetStyleFragment or a CommunityLookFragment
 * depending on whether the look type matches "Streetstyle" or "Outfit", ignoring case. The page
 * count comes from the constructor and can later be changed through setCount.
 */
package net.valvarex.android.stylitics.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import net.valvarex.android.stylitics.fragment.CommunityLookFragment;
import net.valvarex.android.stylitics.fragment.StreetStyleFragment;

public class LooksPagerAdapter extends FragmentStatePagerAdapter {
	private String mLookType = "";
	private int mSize = 0;

	public LooksPagerAdapter(FragmentManager fm, int size, String lookType) {
		super(fm);
		mSize = size;
		mLookType = lookType;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		if ("Streetstyle".equalsIgnoreCase(mLookType)) {
			fragment = StreetStyleFragment.newInstance(position);
		} else if ("Outfit".equalsIgnoreCase(mLookType)) {
			fragment = CommunityLookFragment.newInstance(position);
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return mSize;
	}

	public void setCount(int size) {
		// The pager sees the new size only after notifyDataSetChanged is called.
		mSize = size;
	}

	@Override
	public int getItemPosition(Object object) {
		// Every existing page is reported as gone on each data change, so the pager rebuilds all
		// pages with fresh fragments.
		return POSITION_NONE;
	}

}

/*
 * Supplies one CalendarFragment per month in a pager, building each page through
 * CalendarFragment.newInstance with that month and the shared delegate. It keeps a map from
 * position to the fragments it has created and drops entries in destroyItem. getFragment can
 * therefore reach pages the adapter has built and not yet destroyed.
 */
package net.valvarex.android.stylitics.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.valvarex.android.stylitics.fragment.CalendarFragment;

public class CalendarPagerAdapter extends FragmentStatePagerAdapter {

	private ArrayList<Calendar> mMonthsList = new ArrayList<Calendar>();
	/**
	 * Holds an entry only for positions whose fragment was created by getItem and not yet
	 * destroyed.
	 */
	private HashMap<Integer, CalendarFragment> mPageReferenceMap = new HashMap<Integer, CalendarFragment>();
	private CalendarFragment.CalendarFragmentCallbacks mDelegate;

	public CalendarPagerAdapter(FragmentManager fm, ArrayList<Calendar> monthsList, CalendarFragment.CalendarFragmentCallbacks delegate) {
		super(fm);
		mMonthsList = monthsList;
		mDelegate = delegate;
	}

	@Override
	public Fragment getItem(int position) {
		CalendarFragment fragment = CalendarFragment.newInstance(mMonthsList.get(position), mDelegate);
		// Overwrites any earlier entry for this position with the newly built fragment.
		mPageReferenceMap.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		// Runs after the superclass removes the page, so getFragment then returns null for this
		// position.
		mPageReferenceMap.remove(position);
	}

	@Override
	public int getCount() {
		return mMonthsList.size();
	}

	/**
	 * Returns null for positions that were never created or have been destroyed.
	 */
	public CalendarFragment getFragment(int key) {
		return mPageReferenceMap.get(key);
	}

}

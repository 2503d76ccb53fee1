/*
 * Supplies a ViewPager with one outfit fragment per id in a list, choosing the public or the
 * private fragment variant once at construction. The full constructor stores the ids, the starting
 * id and the user data that each fragment is built with. getStartPosition maps the starting id to
 * its page index so the caller can open the pager there. When the list is empty, one page is still
 * reported and built from the starting id.
 */
package net.valvarex.android.stylitics.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.fragment.OutfitFragment2;
import net.valvarex.android.stylitics.fragment.PublicOutfitFragment2;

public class OutfitsPagerAdapter extends FragmentStatePagerAdapter
{
	private long mUserId;
	private UserModel mUser;
	private long mStartFromId;
	private boolean mPublicMode = false;

	private ArrayList<Long> mIds = new ArrayList<Long>();

	/**
	 * Finds mStartFromId in mIds, or returns 0 when it is absent. For example, ids [7, 9, 12] with
	 * start 9 give 1, and start 5 gives 0. The long is boxed to Long, so the match is by value.
	 */
	public int getStartPosition()
	{
		int currentPosition = mIds.indexOf(mStartFromId);
		if (currentPosition == -1) currentPosition = 0;
		return currentPosition;
	}

	/**
	 * Private, so adapters are only created through the full constructor below.
	 */
	private OutfitsPagerAdapter(final FragmentManager fragmentManager)
	{
		super(fragmentManager);
	}

	public OutfitsPagerAdapter(final FragmentManager fragmentManager, final ArrayList<Long> ids, final long startFromId, final long userId, final UserModel user,
	                           final boolean publicMode)
	{
		this(fragmentManager);
		// The list is kept by reference, so later changes to it are seen by getCount and getItem.
		mIds = ids;
		mUserId = userId;
		mUser = user;
		mPublicMode = publicMode;
		mStartFromId = startFromId;
	}

	@Override
	public int getCount()
	{
		// Always show at least one page, falling back to the start id
		return mIds.size() > 0 ? mIds.size() : 1;
	}

	@Override
	public Fragment getItem(final int position)
	{
		// Create fragment object
		final boolean idAvailable = mIds.size() > position ? true : false;
		// Past the end of mIds, which happens only on the single fallback page of an empty list,
		// the start id is used instead.
		if (mPublicMode) return PublicOutfitFragment2.newInstance(idAvailable ? mIds.get(position) : mStartFromId, mUserId, mUser);
		else
			return OutfitFragment2.newInstance(idAvailable ? mIds.get(position) : mStartFromId, mUserId, mUser);
	}
}

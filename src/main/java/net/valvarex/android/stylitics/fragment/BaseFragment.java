/*
 * Gives subclass fragments, in onCreate, the application object taken from the host activity and
 * its database helper; the helper sits in a static field shared by every subclass instance.
 */
package net.valvarex.android.stylitics.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.data.DbDataHelper;

public class BaseFragment extends Fragment {

	protected StyliticsApplication mApplication;
	protected static DbDataHelper mDbHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApplication = (StyliticsApplication)getActivity().getApplication();
		mDbHelper = mApplication.getDbHelper();
	}
	
}

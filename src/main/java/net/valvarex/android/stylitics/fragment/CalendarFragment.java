/*
 * Builds a seven-column grid of 42 day cells for one month and lets a callback object fill in
 * event data and react to taps. newInstance stores the month and delegate. onCreateView generates
 * the day list, gives it to the adapter, then calls prepareCalendarData so the delegate can mark
 * days before the grid shows them. A tap is mapped back to the day at the tapped position.
 */
package net.valvarex.android.stylitics.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Calendar;

import net.valvarex.android.stylitics.adapter.CalendarAdapter2;
import net.valvarex.android.stylitics.data.model.CalendarDay2;

public class CalendarFragment extends Fragment {
	
	private Calendar mMonth = Calendar.getInstance();
	private CalendarAdapter2 mCalendarAdapter;
	private CalendarFragmentCallbacks mDelegate;
	/**
	 * Replaced by a fresh list on every onCreateView, so a reference obtained from getCalendarDays
	 * before the view is rebuilt goes stale.
	 */
	private ArrayList<CalendarDay2> mCalendarDays = new ArrayList<CalendarDay2>();
	
	public interface CalendarFragmentCallbacks {
		public void prepareCalendarData(CalendarFragment fragment);
		public void onCalendarDayClick(CalendarFragment fragment, CalendarDay2 calendarDay);
	}
	
	public static CalendarFragment newInstance(Calendar month, CalendarFragmentCallbacks delegate) {
		CalendarFragment calendarFragment = new CalendarFragment();
		calendarFragment.setMonth(month);
		calendarFragment.setDelegate(delegate);
		return calendarFragment;
	}

	public void setMonth(Calendar month) {
		this.mMonth = month;
	}

	public Calendar getMonth() {
		return mMonth;
	}
	
	public void setDelegate(CalendarFragmentCallbacks delegate) {
		this.mDelegate = delegate;
	}
	
	public CalendarAdapter2 getAdapter() {
		return mCalendarAdapter;
	}
	
	public ArrayList<CalendarDay2> getCalendarDays() {
		return mCalendarDays;
	}
	
	/**
	 * Returns true as soon as one day has an event; an empty list gives false.
	 */
	public boolean hasEvents() {
		if(mCalendarDays != null) {
			for(CalendarDay2 calendarDay : mCalendarDays) {
				if(calendarDay.hasEvent()) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		GridView gridView = new GridView(getActivity());
		gridView.setNumColumns(7);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setHorizontalSpacing(0);
		gridView.setVerticalSpacing(0);
		gridView.setPadding(0, 0, 0, 0);
		gridView.setSelector(android.R.color.transparent);
		gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// populateData fills this list in place after the adapter has been given it, and the click
		// handler indexes this same list by grid position.
		mCalendarDays = new ArrayList<CalendarDay2>();
		mCalendarAdapter = new CalendarAdapter2(getActivity(), mCalendarDays, mMonth);
		populateData(mMonth, mCalendarDays);
		if(mDelegate != null) {
			// Called only after all 42 days exist, so the delegate can find and flag days through
			// getCalendarDays and getAdapter.
			mDelegate.prepareCalendarData(this);
		}
		
		gridView.setAdapter(mCalendarAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
    	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if(mDelegate != null) {
					// Grid position equals list index because the list holds exactly one entry per
					// cell, in display order.
					mDelegate.onCalendarDayClick(CalendarFragment.this, mCalendarDays.get(position));
				}
    	    }
		});
		return gridView;
	}
	
	private void populateData(Calendar month, ArrayList<CalendarDay2> calendarDays) {
		int firstDayOfWeek = Calendar.SUNDAY;
		
		// Works on a clone so the fragment's month, which is also passed to the adapter, is not
		// moved.
		Calendar cal = (Calendar)month.clone();
		
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		
        // figure out how many days need to get before month start
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.setFirstDayOfWeek(firstDayOfWeek);
        // With Sunday first, pre is 1 minus the weekday of the 1st: a month starting on Wednesday
        // (4) gives -3, which steps back to the preceding Sunday.
        int pre = cal.getFirstDayOfWeek() - cal.get(Calendar.DAY_OF_WEEK);

        // A month starting on Sunday would give 0; forcing -7 puts a full week of the previous
        // month in the first row.
        if (pre == 0) {
            pre = -7;
        }

        cal.add(Calendar.DAY_OF_WEEK, pre);
            
        // Six rows of seven cells hold any month even with the most leading days: 7 + 31 = 38,
        // which is no more than 42.
        for (int i = 0; i < 42; i++) {
        	Calendar tmpCalendar = (Calendar) cal.clone();
    		tmpCalendar.add(Calendar.DAY_OF_MONTH, i);
    		
    		CalendarDay2 calendarDay = new CalendarDay2(tmpCalendar, false, false);
    		calendarDays.add(calendarDay);
        }
	}
}

/*
 * Supplies seven short weekday labels for a calendar header row, starting with Sunday. The labels
 * are built once in the constructor from the weekday names of the current week in the default app
 * locale. getView binds each label to a 28dp-high cell.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.util.Utils;

public class CalendarDaysAdapter extends BaseAdapter {

	private ArrayList<String> weekDays = new ArrayList<String>();
	private Context mContext;

	public CalendarDaysAdapter(Context c) {
		mContext = c;
		weekDays = getWeekDays();
	}

	@Override
	public int getCount() {
		return weekDays.size();
	}

	/**
	 * Moves the current date back to that week's Sunday, then steps forward one day at a time to
	 * collect seven short names.
	 */
	private ArrayList<String> getWeekDays() {
		ArrayList<String> weekDays = new ArrayList<String>();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		cal.setFirstDayOfWeek(Calendar.SUNDAY);

		// Sunday first
		int startOffset = cal.getFirstDayOfWeek() - cal.get(Calendar.DAY_OF_WEEK);
		// The offset is negative or zero. For example, a Wednesday has DAY_OF_WEEK 4, so the
		// offset is 1 − 4 = −3, which lands on Sunday.
		cal.add(Calendar.DAY_OF_WEEK, startOffset);

		for (int i = 0; i < 7; ++i) {
			// Each day works on a clone, so the base calendar stays on Sunday and every step is
			// measured from it.
			Calendar tmpCalendar = (Calendar) cal.clone();
			tmpCalendar.add(Calendar.DAY_OF_MONTH, i);
			String name = tmpCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, StyliticsCommon.DEFAULT_LOCALE);
			// Thursday and Saturday keep two letters so they are not confused with Tuesday and
			// Sunday. With English names the row reads S M T W TH F SA. The match works only for
			// names equal to "thu" or "sat", ignoring case.
			if (name.equalsIgnoreCase("thu")) {
				weekDays.add(name.substring(0, 2).toUpperCase());
			} else if (name.equalsIgnoreCase("sat")) {
				weekDays.add(name.substring(0, 2).toUpperCase());
			} else {
				weekDays.add(name.substring(0, 1));
			}
		}

		return weekDays;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null root drops the layout's own params, so they are set explicitly
			// on the next line. The layout's root must be a TextView for the cast below.
			convertView = inflater.inflate(R.layout.calendar_item_day, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) Utils.convertDpToPixel(28, mContext)));
		}
		((TextView) convertView).setText(getItem(position));

		return convertView;
	}

	@Override
	public String getItem(int position) {
		return weekDays.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

}

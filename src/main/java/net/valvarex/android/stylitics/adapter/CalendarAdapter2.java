/*
 * Fills a seven-column month grid from a prepared list of days, some of which may belong to
 * neighbouring months or hold a null date. Each cell is a square sized from the parent width. It
 * shows the day number, or the month name on the 1st of another month, in a lighter colour and
 * font when the day falls outside mCurrentMonth. The day matching mSelectedDay gets a black circle
 * with white text, and days with events get a small coloured dot. setSelectedDay only stores the
 * value, so the caller must refresh the grid afterwards.
 */
package net.valvarex.android.stylitics.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Calendar;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.custom.CoolCircleDrawable;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.CalendarDay2;
import net.valvarex.android.stylitics.util.Typefaces;
import net.valvarex.android.stylitics.util.Utils;

public class CalendarAdapter2 extends BaseAdapter {

	private Context mCtx;
	private ArrayList<CalendarDay2> mCalendarDays = new ArrayList<CalendarDay2>();
	private Calendar mCurrentMonth;
	/**
	 * Null means no day is selected. Matching is done by calendar day through Utils.isSameDay, not
	 * by object identity.
	 */
	private Calendar mSelectedDay;
	private int colorCurrentMonthDays;
	private int colorOtherMonthDays;
	private Typeface fontCurrentMonthDays;
	private Typeface fontOtherMonthDays;
	private CoolCircleDrawable mCircleDrawableSelected;
	/**
	 * Reassigned on each getView call that draws an event dot, so it holds only the most recently
	 * created dot drawable.
	 */
	private CoolCircleDrawable mCircleDrawableEvent;

	public CalendarAdapter2(Context ctx, ArrayList<CalendarDay2> calendarDays, Calendar currentMonth) {
		mCalendarDays = calendarDays;
		mCurrentMonth = currentMonth;

		colorCurrentMonthDays = 0xFF000000;
		// Days outside the displayed month use a lighter colour and a different font file than
		// days inside it.
		colorOtherMonthDays = ctx.getResources().getColor(R.color.text_gray_light);

		fontCurrentMonthDays = Typefaces.get(ctx, "FTN45.otf");
		fontOtherMonthDays = Typefaces.get(ctx, "FTN46.otf");

		// A single shared drawable serves as the selection circle behind the selected day's text.
		mCircleDrawableSelected = new CoolCircleDrawable(0xFF000000);
		mCtx = ctx;
	}

	public Calendar getSelectedDay() {
		return mSelectedDay;
	}

	public void setSelectedDay(Calendar selectedDay) {
		mSelectedDay = selectedDay;
	}

	@Override
	public int getCount() {
		return mCalendarDays.size();
	}

	@Override
	public CalendarDay2 getItem(int position) {
		return mCalendarDays.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public CalendarDay2 getSelectedCalendarDay() {
		// Linear scan that returns the first day matching the selection. It returns null when
		// there is no selection or no day matches.
		if (mCalendarDays != null && mSelectedDay != null) {
			for (CalendarDay2 day : mCalendarDays) {
				if (Utils.isSameDay(mSelectedDay, day.getDay())) {
					return day;
				}
			}
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_day2, parent, false);
			viewHolder = new ViewHolder((PlusTextView) convertView.findViewById(R.id.text1), convertView.findViewById(R.id.event_indicator));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Layout
		int cellSize = (int) (Math.ceil(parent.getWidth() / 7.0));
		// Each cell is a square one seventh of the grid width, rounded up. For example, a width of
		// 1000 gives ceil(142.86) = 143 pixels. An unmeasured parent of width 0 gives 0-sized
		// cells.
		convertView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));

		// Values
		CalendarDay2 calendarDay = getItem(position);
		boolean forCurrentMonth = Utils.isSameMonth(calendarDay.getDay(), mCurrentMonth);
		boolean isSelected;
		// A null mSelectedDay is checked first, so isSameDay never receives a null selection.
		if (mSelectedDay != null && Utils.isSameDay(mSelectedDay, calendarDay.getDay())) {
			isSelected = true;
		} else {
			isSelected = false;
		}

		// A null date marks a filler cell, which shows empty text but still passes through the
		// colour logic below.
		if (calendarDay.getDay() != null) {
			int dayOfMonth = calendarDay.getDay().get(Calendar.DAY_OF_MONTH);
			// The month label appears only on the 1st of an adjacent month. It is the short month
			// name in upper case, then a line break, then 1.
			if (dayOfMonth == 1 && !forCurrentMonth) {
				// show the month name on the 1st day of another month
				String month = calendarDay.getDay().getDisplayName(Calendar.MONTH, Calendar.SHORT, StyliticsCommon.DEFAULT_LOCALE);
				month = month.toUpperCase(StyliticsCommon.DEFAULT_LOCALE);
				viewHolder.tv.setText(month + "\n" + dayOfMonth);
			} else {
				viewHolder.tv.setText("" + dayOfMonth);
			}
		} else {
			viewHolder.tv.setText("");
		}

		// Reset drawables for the days
		viewHolder.eventIndicator.setBackgroundDrawable(null);
		// The event dot is cleared first, so recycled cells do not keep a dot from another day.
		if (isSelected) {
			viewHolder.tv.setBackgroundDrawable(mCircleDrawableSelected);

			// Draw an event indicator for the selected day
			if (calendarDay.hasEvent()) {
				// The dot is white here so that it stays visible on the black selection circle.
				mCircleDrawableEvent = new CoolCircleDrawable(0xffffffff);
				viewHolder.eventIndicator.setBackgroundDrawable(mCircleDrawableEvent);
			}
		} else {
			viewHolder.tv.setBackgroundDrawable(null);

			// Draw an event indicator for not-selected days
			if (calendarDay.hasEvent()) {
				// Unselected days use a light pink dot instead.
				mCircleDrawableEvent = new CoolCircleDrawable(mCtx.getResources().getColor(R.color.text_pink_light));
				viewHolder.eventIndicator.setBackgroundDrawable(mCircleDrawableEvent);
			}
		}

		// Days from the current month
		if (forCurrentMonth) {
			// A selected day always has white text to contrast with the black circle, in whichever
			// month's font applies.
			viewHolder.tv.setTextColor(isSelected ? 0xffffffff : colorCurrentMonthDays);
			viewHolder.tv.setTypeface(fontCurrentMonthDays);
		} else {
			viewHolder.tv.setTextColor(isSelected ? 0xffffffff : colorOtherMonthDays);
			viewHolder.tv.setTypeface(fontOtherMonthDays);
		}
		return convertView;
	}

	/**
	 * Caches the two child views on the cell's tag so a recycled cell skips findViewById.
	 */
	private static class ViewHolder {
		public final PlusTextView tv;
		public final View eventIndicator;

		public ViewHolder(PlusTextView tv, View eventIndicator) {
			this.tv = tv;
			this.eventIndicator = eventIndicator;
		}
	}

}

package net.valvarex.android.stylitics.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The rule reminders rest on: a time already past today moves to the same time tomorrow. */
public class ReminderModelTest {

	@Test
	public void aTimePastTodayMovesToTomorrowAtTheSameHourAndMinute() {
		// only the hour and minute of the reminder count, whatever day it was set on
		GregorianCalendar reminder = new GregorianCalendar(2020, Calendar.MARCH, 3, 9, 30);
		assertTrue(ReminderModel.isReminderTimePast(reminder.getTime(), new GregorianCalendar(2024, Calendar.MAY, 8, 10, 0).getTime()));
		assertFalse(ReminderModel.isReminderTimePast(reminder.getTime(), new GregorianCalendar(2024, Calendar.MAY, 8, 9, 0).getTime()));

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		Calendar moved = Calendar.getInstance();
		moved.setTime(ReminderModel.getReminderTimeForTomorrow(reminder.getTime()));
		assertEquals(tomorrow.get(Calendar.YEAR), moved.get(Calendar.YEAR));
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), moved.get(Calendar.DAY_OF_YEAR));
		assertEquals(9, moved.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, moved.get(Calendar.MINUTE));
	}
}

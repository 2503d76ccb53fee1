/*
 * Holds one calendar day's display state: the date, plus whether it is selected and whether it has
 * an event.
 */
package net.valvarex.android.stylitics.data.model;

import java.util.Calendar;

public class CalendarDay2 {

    private Calendar day;

    private boolean isSelected;
    private boolean hasEvent;

    public CalendarDay2(Calendar day, boolean isSelected, boolean hasEvent) {
	this.day = day;
	this.isSelected = isSelected;
	this.hasEvent = hasEvent;
    }

    /**
     * Every accessor locks this instance, but getDay returns the stored Calendar itself, so
     * changes made through that reference are not covered by the lock.
     */
    public synchronized Calendar getDay() {
	return day;
    }

    public synchronized void setDay(Calendar day) {
	this.day = day;
    }

    public synchronized boolean isSelected() {
	return isSelected;
    }

    public synchronized void setSelected(boolean isSelected) {
	this.isSelected = isSelected;
    }

    public synchronized boolean hasEvent() {
	return hasEvent;
    }

    public synchronized void setHasEvent(boolean hasEvent) {
	this.hasEvent = hasEvent;
    }
}

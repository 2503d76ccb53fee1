/*
 * Holds one reminder's settings (a time of day, an on/off flag, a key and the set of weekdays it
 * fires on) and supplies static helpers around them. Weekday sets are written out as
 * comma-separated constant names by enumSetToString and read back by enumSetFromString. The two
 * key constants choose the defaults in getDefaultTime and getDefaultWeekday. The date helpers
 * compare or rebuild a reminder's hour and minute against the current date, using the default
 * Calendar.
 */
package net.valvarex.android.stylitics.data.model;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;

public class ReminderModel {
    public static final String KEY_REMINDER_ITEM = "reminder_item";
    public static final String KEY_REMINDER_OUTFIT = "reminder_outfit";

    /**
     * Constants are declared Sunday first to match Calendar's day numbering; WORKDAYS is built
     * with range, so reordering them would change which days count as workdays.
     */
    public enum Weekday {
        SUNDAY,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY;

        public static final EnumSet<Weekday> WORKDAYS = EnumSet.range(MONDAY, FRIDAY);
        public static final EnumSet<Weekday> EVERYDAY = EnumSet.allOf(Weekday.class);
        /**
         * EnumSet iterates in declaration order, so this set yields SUNDAY before SATURDAY when
         * iterated or written out.
         */
        public static final EnumSet<Weekday> WEEKEND = EnumSet.of(SATURDAY, SUNDAY);

        public final boolean isWorkday() {
            return WORKDAYS.contains(this);
        }
    }

    private Date time;
    private boolean enabled = true;
    private String key = "";
    /**
     * A copy is taken so that changes to a new model's set do not alter the shared EVERYDAY
     * constant.
     */
    private EnumSet<Weekday> weekDays = EnumSet.copyOf(Weekday.EVERYDAY);

    public ReminderModel() {
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the live set, so adding or removing days through it changes this model directly.
     */
    public EnumSet<Weekday> getWeekDays() {
        return weekDays;
    }

    public void setWeekDays(EnumSet<Weekday> weekDays) {
        this.weekDays = weekDays;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isEnabledAndHasDays() {
        // An enabled reminder whose day set is empty counts as false here.
        return isEnabled() && !getWeekDays().isEmpty();
    }

    public static String enumSetToString(EnumSet<Weekday> weekdays) {
        // Iteration follows declaration order, not insertion order, so {MONDAY, SUNDAY} gives
        // "SUNDAY,MONDAY". The counter adds a comma after every element but the last, and an empty
        // set gives an empty string.
        StringBuilder strBuilder = new StringBuilder();
        int i = 0;
        for (Weekday weekday : weekdays) {
            i++;
            strBuilder.append(weekday.name());
            if (i < weekdays.size()) {
                strBuilder.append(",");
            }
        }

        return strBuilder.toString();
    }

    public static EnumSet<Weekday> enumSetFromString(String weekdayString) {
        EnumSet<Weekday> weekdays = EnumSet.noneOf(Weekday.class);
        if (weekdayString != null) {
            String[] strWeekdays = weekdayString.split(",");
            // Tokens are matched case-insensitively against constant names and are not trimmed, so
            // "monday" is read as MONDAY while " MONDAY" and unknown words are skipped; null input
            // returns an empty set.
            for (String strWeekday : strWeekdays) {
                for (Weekday wd : Weekday.values()) {
                    if (strWeekday.equalsIgnoreCase(wd.name())) {
                        weekdays.add(wd);
                    }
                }
            }
        }

        return weekdays;
    }

    public static Date getDefaultTime(String reminderKey) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Keeps today's date and the current seconds and milliseconds and replaces only the hour
        // and minute: 14:00 for the item key, 11:00 for any other key, including null.
        if (KEY_REMINDER_ITEM.equalsIgnoreCase(reminderKey)) {
            calendar.set(Calendar.HOUR_OF_DAY, 14);
            calendar.set(Calendar.MINUTE, 0);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 11);
            calendar.set(Calendar.MINUTE, 0);
        }
        return calendar.getTime();
    }

    public static EnumSet<Weekday> getDefaultWeekday(String reminderKey) {
        // The key match ignores case; any key other than the item key, including null, gets
        // Wednesday.
        if (KEY_REMINDER_ITEM.equalsIgnoreCase(reminderKey)) {
            return EnumSet.of(Weekday.SUNDAY);
        } else {
            return EnumSet.of(Weekday.WEDNESDAY);
        }
    }

    public static Weekday getWeekday(Date date) {
        Weekday weekday;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int dof = c.get(Calendar.DAY_OF_WEEK); // 1 = Sunday .. 7 = Saturday

        // The default branch falls back to SUNDAY for any value outside 1 to 7.
        switch (dof) {
            case (1):
                weekday = Weekday.SUNDAY;
                break;
            case (2):
                weekday = Weekday.MONDAY;
                break;
            case (3):
                weekday = Weekday.TUESDAY;
                break;
            case (4):
                weekday = Weekday.WEDNESDAY;
                break;
            case (5):
                weekday = Weekday.THURSDAY;
                break;
            case (6):
                weekday = Weekday.FRIDAY;
                break;
            case (7):
                weekday = Weekday.SATURDAY;
                break;
            default:
                weekday = Weekday.SUNDAY;
                break;
        }

        return weekday;
    }

    public static boolean isReminderTimePast(Date reminderDate, Date now) {
        Calendar cReminderOrig = Calendar.getInstance();
        cReminderOrig.setTime(reminderDate);
        Calendar cReminderNow = Calendar.getInstance();
        cReminderNow.setTime(now);
        // Puts the reminder's hour and minute on now's date while keeping now's seconds and
        // milliseconds. Example: a reminder at 14:00 with now at 15:30:20 gives 14:00:20, which is
        // earlier than now, so the result is true. With now at 14:00:20 the two times are equal,
        // so the result stays false until the next minute.
        cReminderNow.set(Calendar.HOUR_OF_DAY, cReminderOrig.get(Calendar.HOUR_OF_DAY));
        cReminderNow.set(Calendar.MINUTE, cReminderOrig.get(Calendar.MINUTE));

        return cReminderNow.getTimeInMillis() < now.getTime();
    }

    public static Date getReminderTimeForTomorrow(Date reminderDate) {
        Calendar cReminderOrig = Calendar.getInstance();
        cReminderOrig.setTime(reminderDate);
        Calendar cTomorrow = Calendar.getInstance();
        // Starts from the current clock rather than from reminderDate's date. Adding one to
        // DAY_OF_MONTH rolls over month and year ends, so 31 January becomes 1 February, and then
        // the reminder's hour and minute are applied.
        cTomorrow.setTime(new Date());
        cTomorrow.add(Calendar.DAY_OF_MONTH, 1);
        cTomorrow.set(Calendar.HOUR_OF_DAY, cReminderOrig.get(Calendar.HOUR_OF_DAY));
        cTomorrow.set(Calendar.MINUTE, cReminderOrig.get(Calendar.MINUTE));

        return cTomorrow.getTime();
    }
}

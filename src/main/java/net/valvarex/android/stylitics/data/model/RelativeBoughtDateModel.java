/*
 * Sorts a purchase date into a coarse age bucket and maps a bucket back to a date. fromDate counts
 * the whole days between two dates, toDate picks a representative date inside each bucket, and
 * toString maps a bucket to a localized label. Instances pair a bucket with a display name so it
 * can be listed as an INomenclature, with the enum ordinal serving as its id.
 */
package net.valvarex.android.stylitics.data.model;

import android.content.Context;

import java.util.Date;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.util.Utils;

public class RelativeBoughtDateModel implements INomenclature {
    private RelativeBoughtDate mRelativeDate;
    private String mName = "";

    public RelativeBoughtDateModel(RelativeBoughtDate relativeDate, String name) {
        mRelativeDate = relativeDate;
        mName = name;
    }

    @Override
    public int getId() {
        // The id is the enum position, from Today at 0 to Older at 5, so reordering the enum
        // values changes the ids.
        return mRelativeDate.ordinal();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getKeywords() {
        return "";
    }

    public enum RelativeBoughtDate {
        Today, Week, Month, Month3, Year, Older
    }

    public static String toString(RelativeBoughtDate relativeBoughtDate, Context ctx) {
        // Any value not matched before the last branch, null included, gets the dr_older label.
        return relativeBoughtDate == RelativeBoughtDate.Today ?
                ctx.getString(R.string.dr_today) :
                relativeBoughtDate == RelativeBoughtDate.Week ?
                        ctx.getString(R.string.dr_week) :
                        relativeBoughtDate == RelativeBoughtDate.Month ?
                                ctx.getString(R.string.dr_month) :
                                relativeBoughtDate == RelativeBoughtDate.Month3 ?
                                        ctx.getString(R.string.dr_month3) :
                                        relativeBoughtDate == RelativeBoughtDate.Year ?
                                                ctx.getString(R.string.dr_year)
                                                : ctx.getString(R.string.dr_older);
    }

    public static RelativeBoughtDate fromDate(Date boughtDate, Date currentDate) {
        // abs makes a future date count the same as a past one the same distance away. Integer
        // division drops partial days: 36 hours is 1 day and gives Week, while 23 hours is 0 days
        // and gives Today. Bounds are inclusive, so exactly 30 days is Month, 31 is Month3, and
        // anything over 360 is Older.
        long timeDiffMs = Math.abs(currentDate.getTime() - boughtDate.getTime());
        // 24 * 3600 * 1000 is 86,400,000, which fits in an int.
        int dayMs = 24 * 3600 * 1000;
        int timeDiffDays = (int) (timeDiffMs / dayMs);

        return timeDiffDays == 0 ? RelativeBoughtDate.Today :
                timeDiffDays <= 7 ? RelativeBoughtDate.Week :
                        timeDiffDays <= 30 ? RelativeBoughtDate.Month :
                                timeDiffDays <= 90 ? RelativeBoughtDate.Month3 :
                                        timeDiffDays <= 360 ? RelativeBoughtDate.Year : RelativeBoughtDate.Older;
    }

    public static Date toDate(RelativeBoughtDate relativeBoughtDate) {
        // Each offset falls inside the range fromDate assigns to that bucket (4 ≤ 7, 15 ≤ 30, 60 ≤
        // 90, 180 ≤ 360, 540 > 360), so a date produced here maps back to the same bucket. A null
        // argument falls through to the 540-day case.
        return relativeBoughtDate == RelativeBoughtDate.Today ? new Date() :
                relativeBoughtDate == RelativeBoughtDate.Week ? Utils.addDays(new Date(), -4) :
                        relativeBoughtDate == RelativeBoughtDate.Month ? Utils.addDays(new Date(), -15) :
                                relativeBoughtDate == RelativeBoughtDate.Month3 ? Utils.addDays(new Date(), -60) :
                                        relativeBoughtDate == RelativeBoughtDate.Year ? Utils.addDays(new Date(), -180) :
                                                Utils.addDays(new Date(), -540);
    }
}

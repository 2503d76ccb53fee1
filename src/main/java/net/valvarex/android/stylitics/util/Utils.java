package net.valvarex.android.stylitics.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Browser;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {

    /** Dates as SQLite keeps them: STRFTIME('%s', sync_date) reads this form. */
    public static final String SQL_DATE_FORMAT = "yyyy-MM-dd";
    public static final String SQL_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** The server's ISO-8601 timestamps (updated_at, created_at, the since parameter). */
    public static final String LONG_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;

    // DATES

    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    public static Date addHours(Date date, int hours) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.HOUR_OF_DAY, hours);
        return cal.getTime();
    }

    /**
     * Null, "" or text that is not in the pattern gives null, which callers read as "no date".
     * Text after the pattern is ignored, so a date-time parses as its date.
     */
    private static Date parse(String pattern, String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(String pattern, Date date) {
        return date == null ? null : new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static Date dateFromSqlDate(String text) {
        return parse(SQL_DATE_FORMAT, text);
    }

    public static Date dateFromSqlDateTime(String text) {
        return parse(SQL_DATE_TIME_FORMAT, text);
    }

    public static Date dateFromLongString(String text) {
        return parse(LONG_DATE_FORMAT, text);
    }

    public static String dateToSqlDate(Date date) {
        return format(SQL_DATE_FORMAT, date);
    }

    public static String dateToSqlDateTime(Date date) {
        return format(SQL_DATE_TIME_FORMAT, date);
    }

    public static String dateToLongString(Date date) {
        return format(LONG_DATE_FORMAT, date);
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        return isSameDay(toCalendar(date1), toCalendar(date2));
    }

    public static boolean isSameMonth(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
    }

    private static Calendar toCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    private static long startOfDay(Date date) {
        Calendar cal = toCalendar(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Calendar days from the date to today: "today", "yesterday", "3 days ago", "2 weeks ago",
     * "5 months ago", "1 year ago". A future date counts as today. With capitalize the first
     * letter is upper case.
     */
    public static String getRelativeTimeString(Date date, boolean capitalize) {
        long days = Math.round((startOfDay(new Date()) - startOfDay(date)) / (double) DAY_MILLIS);
        String result;
        if (days <= 0) {
            result = "today";
        } else if (days == 1) {
            result = "yesterday";
        } else if (days < 7) {
            result = days + " days ago";
        } else if (days < 30) {
            result = plural(days / 7, "week") + " ago";
        } else if (days < 365) {
            result = plural(days / 30, "month") + " ago";
        } else {
            result = plural(days / 365, "year") + " ago";
        }
        return capitalize ? ucFirst(result) : result;
    }

    private static String plural(long count, String noun) {
        return count + " " + noun + (count == 1 ? "" : "s");
    }

    /**
     * 1st, 2nd, 3rd, 4th ... 11th, 12th, 13th ... 21st.
     */
    public static String ordinal(int number) {
        return number + ordinalSufix(number);
    }

    public static String ordinalSufix(int number) {
        int lastTwo = number % 100;
        if (lastTwo >= 11 && lastTwo <= 13) {
            return "th";
        }
        switch (number % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    // STRINGS

    public static String join(Collection<?> values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(value);
        }
        return sb.toString();
    }

    public static String join(long[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    public static boolean containsIgnoreCase(Collection<String> values, String value) {
        for (String entry : values) {
            if (entry != null && entry.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    public static String ucFirst(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1);
    }

    public static boolean isEmail(String text) {
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * Text followed by its count in smaller 13 dp type: "Notifications (3)", or with a noun
     * "View outfit (2 items)" ("1 item" for one).
     */
    public static CharSequence getSpannableCount(String text, String noun, int count, Context ctx) {
        String countText = TextUtils.isEmpty(noun) ? "" + count : plural(count, noun);
        SpannableStringBuilder spBuilder = new SpannableStringBuilder(text + " ");
        int start = spBuilder.length();
        spBuilder.append("(" + countText + ")");
        spBuilder.setSpan(new AbsoluteSizeSpan((int) convertDpToPixel(13, ctx)), start, spBuilder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spBuilder;
    }

    // SCREEN

    public static float convertDpToPixel(float dp, Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    public static Point getScreenDimensions(Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * A background as large as the screen at most, in RGB 565 to halve its memory.
     */
    public static BitmapDrawable loadBitmapDrawableRGB565(Context ctx, int resId) {
        Point screen = getScreenDimensions(ctx);
        Bitmap bmp = BitmapUtils.decodeSampledBitmapFromResource(ctx.getResources(), resId, screen.x, screen.y,
                Bitmap.Config.RGB_565);
        return new BitmapDrawable(ctx.getResources(), bmp);
    }

    // INTENTS

    public static Intent getBrowserIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * The application id lets the browser reuse this app's window for every link it opens.
     */
    public static Intent getBrowserIntent(Context ctx, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, ctx.getPackageName());
        return intent;
    }

    /**
     * True when some activity handles the intent. Each handler is granted read and write access
     * to both content URIs, as a crop app reads the photo from one and writes the result to the
     * other.
     */
    public static boolean isIntentRegistered(Activity ctx, Intent intent, Uri uriIn, Uri uriOut) {
        List<ResolveInfo> handlers = ctx.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        for (ResolveInfo info : handlers) {
            String packageName = info.activityInfo.packageName;
            ctx.grantUriPermission(packageName, uriIn, flags);
            ctx.grantUriPermission(packageName, uriOut, flags);
        }
        return !handlers.isEmpty();
    }

    // FILES

    /**
     * The app's own pictures folder on external storage (exposed by the FileProvider), or its
     * internal files folder while external storage is not mounted.
     */
    public static File getPicturesDir(Activity ctx) {
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = ctx.getFilesDir();
        }
        dir.mkdirs();
        return dir;
    }

    /**
     * Copies the stream into the file and closes the stream. False when reading or writing fails.
     */
    public static boolean copy(InputStream in, File dst) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                in.close();
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {}
        }
    }

    /**
     * Scales the photo down to fit in width x height, keeping its aspect, and writes it as JPEG to
     * outPath (which may be inPath). A smaller photo is written at its own size. False when the
     * photo can't be read or written.
     */
    public static boolean resize(String inPath, String outPath, int width, int height) {
        Bitmap bmp = BitmapUtils.decodeSampledBitmapFromFile(inPath, width, height);
        if (bmp == null) {
            return false;
        }
        float scale = Math.min((float) width / bmp.getWidth(), (float) height / bmp.getHeight());
        if (scale < 1) {
            bmp = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale),
                    Math.round(bmp.getHeight() * scale), true);
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(outPath);
            return bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {}
        }
    }
}

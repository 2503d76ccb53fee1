/*
 * Tests the shared helpers under Robolectric: SQL and server date strings, joining, counted labels
 * with a styled count, cached asset typefaces, the case-insensitive tag set and the price input
 * filter. Each test builds its own inputs and shares no state with the others.
 */
package net.valvarex.android.stylitics.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

	@Test
	public void sqlDatesRoundTripAndEmptyMeansNoDate() {
		// Calendar months count from zero, and the date is in the default time zone, as the
		// expected strings are.
		Date date = new GregorianCalendar(2015, Calendar.MARCH, 2, 14, 5, 9).getTime();
		assertEquals("2015-03-02 14:05:09", Utils.dateToSqlDateTime(date));
		assertEquals(date, Utils.dateFromSqlDateTime(Utils.dateToSqlDateTime(date)));
		assertEquals("2015-03-02", Utils.dateToSqlDate(date));
		// A date-only string parses to midnight of that day.
		assertEquals(new GregorianCalendar(2015, Calendar.MARCH, 2).getTime(), Utils.dateFromSqlDate("2015-03-02"));
		// An empty or null string yields null rather than throwing.
		assertNull(Utils.dateFromSqlDateTime(""));
		assertNull(Utils.dateFromSqlDateTime(null));
		assertNull(Utils.dateFromSqlDate(""));
	}

	@Test
	public void serverDatesRoundTrip() {
		Date date = new GregorianCalendar(2015, Calendar.MARCH, 2, 14, 5, 9).getTime();
		assertEquals(date, Utils.dateFromLongString(Utils.dateToLongString(date)));
		// At 01:00 with an offset of +0100 it is 00:00 UTC, which is epoch 0.
		assertEquals(new Date(0), Utils.dateFromLongString("1970-01-01T01:00:00+0100"));
	}

	@Test
	public void sqliteReadsSqlDateTimes() {
		// Passing null gives an in-memory database.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		Date date = new Date(1425300309000L);
		// STRFTIME('%s') turns each string into Unix seconds, so the two hours added give 2 × 3600
		// = 7200. A format SQLite can't parse would give no such number.
		Cursor c = db.rawQuery("SELECT STRFTIME('%s', ?) - STRFTIME('%s', ?)", new String[] {
				Utils.dateToSqlDateTime(Utils.addHours(date, 2)), Utils.dateToSqlDateTime(date) });
		c.moveToFirst();
		assertEquals(7200, c.getLong(0));
		c.close();
		db.close();
	}

	@Test
	public void joinsCollectionsAndArrays() {
		assertEquals("1,2,3", Utils.join(Arrays.asList(1L, 2L, 3L), ","));
		assertEquals("Red, Blue", Utils.join(Arrays.asList("Red", "Blue"), ", "));
		// An empty collection gives an empty string.
		assertEquals("", Utils.join(Collections.emptyList(), ","));
		assertEquals("4,5", Utils.join(new long[] { 4, 5 }, ","));
	}

	@Test
	public void spannableCountStylesOnlyTheCount() {
		Context ctx = RuntimeEnvironment.getApplication();
		// With an empty unit, only the number goes in the parentheses.
		assertEquals("Notifications (3)", Utils.getSpannableCount("Notifications", "", 3, ctx).toString());
		// A count of 1 keeps the unit singular, and 2 adds "s".
		assertEquals("View outfit (1 item)", Utils.getSpannableCount("View outfit", "item", 1, ctx).toString());
		SpannableStringBuilder text = (SpannableStringBuilder) Utils.getSpannableCount("Save List", "item", 2, ctx);
		assertEquals("Save List (2 items)", text.toString());
		AbsoluteSizeSpan span = text.getSpans(0, text.length(), AbsoluteSizeSpan.class)[0];
		// The size span covers just "(2 items)" and leaves the label unstyled.
		assertEquals("(2 items)", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
	}

	@Test
	public void typefacesLoadTheAssetFonts() {
		Context ctx = RuntimeEnvironment.getApplication();
		for (String font : new String[] { "FTN45.otf", "FTN46.otf", "FTN75.otf", "CrimsonText-Roman.ttf" }) {
			assertNotNull(font, Typefaces.get(ctx, font));
		}
		// The same name gives the same instance, so the font is loaded once.
		assertSame(Typefaces.get(ctx, "FTN45.otf"), Typefaces.get(ctx, "FTN45.otf"));
	}

	@Test
	public void tagSetIgnoresCaseAndKeepsSpelling() {
		// "Rain" and "rain" count as one tag, so the size is 2.
		CaseInsensitiveHashSet tags = new CaseInsensitiveHashSet(Arrays.asList("Rain", "rain", "Sunny"));
		assertEquals(2, tags.size());
		assertTrue(tags.contains("RAIN"));
		// Equality ignores both case and order.
		assertEquals(tags, new CaseInsensitiveHashSet(Arrays.asList("sunny", "RAIN")));
		tags.remove("SUNNY");
		// The spelling that was added first, "Rain", is the one kept.
		assertEquals(Collections.singletonList("Rain"), Arrays.asList(tags.toArray()));
	}

	@Test
	public void priceFilterAllowsSixDigitsAndTwoDecimals() {
		// At most 6 digits before the point and 2 after it.
		InputFilterDecimalDigits filter = new InputFilterDecimalDigits(6, 2);
		SpannableStringBuilder price = new SpannableStringBuilder("123456.7");
		// Null means the typed "8" is accepted as is, making two decimals.
		assertNull(filter.filter("8", 0, 1, price, 8, 8));
		// An empty result drops the input: a third decimal is refused.
		assertEquals("", filter.filter("9", 0, 1, new SpannableStringBuilder("123456.78"), 9, 9).toString());
		// A seventh digit before the point is refused.
		assertEquals("", filter.filter("7", 0, 1, new SpannableStringBuilder("123456"), 6, 6).toString());
		// deleting the point would join 8 digits: the point stays
		assertEquals(".", filter.filter("", 0, 0, price, 6, 7).toString());
	}
}

/*
 * Checks how ForecastModel reads forecast replies, both from the test backend through TestApp.call
 * and from hand-built JSON. fromJson keys each day by dateToHashKeyString of its local date.
 * unitsFromJson reads the units and gives Imperial when the reply has no flags.
 */
package net.valvarex.android.stylitics.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.valvarex.android.stylitics.TestApp;
import net.valvarex.android.stylitics.util.UnitLocale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/** How ForecastModel reads the FORECAST reply (daily.data[] and flags.units). */
@RunWith(RobolectricTestRunner.class)
public class ForecastModelTest {

	@Test
	public void theBackendsForecastIsOneDayEachByLocalDateInItsUnits() throws Exception {
		// The New York reply holds eight days in Imperial units, while the Paris call below comes
		// back Metric.
		JSONObject newYork = TestApp.call("GET", "/forecast/40.7,-74.0", null);
		HashMap<String, ForecastModel> days = ForecastModel.fromJson(newYork);
		assertEquals(8, days.size());
		// The key for today is built with the same helper, so the lookup uses the local date just
		// as fromJson does.
		ForecastModel today = days.get(ForecastModel.dateToHashKeyString(new Date()));
		assertTrue(today.getTemperatureMax() > today.getTemperatureMin());
		assertTrue(today.getIconResourceId() != 0 && !today.getIcon().isEmpty());
		assertEquals(UnitLocale.Units.Imperial, ForecastModel.unitsFromJson(newYork));
		assertEquals(UnitLocale.Units.Metric, ForecastModel.unitsFromJson(TestApp.call("GET", "/forecast/48.85,2.35", null)));
	}

	@Test
	public void theLaterEntryOfADayWinsAndMissingPartsFallBack() throws Exception {
		Calendar morning = Calendar.getInstance();
		morning.set(Calendar.HOUR_OF_DAY, 9);
		// The time field holds seconds since the epoch, hence the division of the millisecond
		// value.
		long time = morning.getTimeInMillis() / 1000;
		// Two entries an hour apart on the same day. The later one has only the snow icon and no
		// temperatures.
		JSONObject json = new JSONObject("{\"daily\":{\"data\":[{\"time\":" + time + ",\"icon\":\"rain\",\"temperatureMin\":1,"
				+ "\"temperatureMax\":5},{\"time\":" + (time + 3600) + ",\"icon\":\"snow\"}]}}");
		HashMap<String, ForecastModel> days = ForecastModel.fromJson(json);
		// A single key remains because the later entry replaced the earlier one whole. So the text
		// reads Snow and the maximum is 0, not 5.
		assertEquals(1, days.size());
		ForecastModel day = days.get(ForecastModel.dateToHashKeyString(morning.getTime()));
		assertEquals("Snow", day.getText());
		assertEquals(0, day.getTemperatureMax(), 0);
		// This JSON has no flags object, so the units fall back to Imperial.
		assertEquals(UnitLocale.Units.Imperial, ForecastModel.unitsFromJson(json));
		assertTrue(ForecastModel.fromJson(new JSONObject("{}")).isEmpty());
		// Temperatures are rounded to whole degrees, so -0.4 shows as "0" without a minus sign,
		// and -1.6 shows as "-2".
		assertEquals("0", ForecastModel.getTemperatureStr(-0.4));
		assertEquals("-2", ForecastModel.getTemperatureStr(-1.6));
	}
}

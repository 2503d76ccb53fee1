package net.valvarex.android.stylitics.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.valvarex.android.stylitics.data.model.ForecastModel;
import net.valvarex.android.stylitics.data.model.StreetStyleModel;
import net.valvarex.android.stylitics.util.UnitLocale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lookbook's search and filter rules (J17). */
@RunWith(RobolectricTestRunner.class)
public class OutfitFilterBarTest {

	private static StreetStyleModel look(String tags) throws Exception {
		return StreetStyleModel.fromJson(new JSONObject("{\"id\":1,\"keywords\":\"Trench coat, ankle boots\",\"tags\":" + tags + "}"));
	}

	private static ForecastModel forecast(String icon, double min, double max) {
		ForecastModel forecast = new ForecastModel();
		forecast.setIcon(icon);
		forecast.setTemperatureMin(min);
		forecast.setTemperatureMax(max);
		return forecast;
	}

	@Test
	public void searchLooksInTheKeywordsIgnoringCase() {
		assertTrue(OutfitFilterBar.matchSearch("Trench coat, ankle boots", "TRENCH"));
		assertFalse(OutfitFilterBar.matchSearch("Trench coat, ankle boots", "sandals"));
		// no search, or a look without keywords, always matches
		assertTrue(OutfitFilterBar.matchSearch("Trench coat", null));
		assertTrue(OutfitFilterBar.matchSearch("", "sandals"));
	}

	@Test
	public void filterWantsOneTagOfEachChosenGroup() throws Exception {
		OutfitFilterBar bar = new OutfitFilterBar(RuntimeEnvironment.getApplication());
		StreetStyleModel winter = look("{\"weather_tags\":[\"cloudy\",\"snow\"],\"temperature_tags\":[\"cold\"]}");
		StreetStyleModel autumn = look("{\"weather_tags\":[\"rain\"],\"temperature_tags\":[\"mild\"]}");
		StreetStyleModel untagged = look("{}");
		// all weather, all temperatures, all events
		assertTrue(bar.hasDefaultSelection());
		assertTrue(OutfitFilterBar.matchOutfitFilter(bar, untagged));

		// a snowy day below 9 °C picks snow and cold (Fahrenheit is converted first)
		bar.setSelectionByForecast(forecast("chancesnow", 20, 30), UnitLocale.Units.Imperial);
		assertFalse(bar.hasDefaultSelection());
		assertEquals("snow", bar.getSelectedWeather().get(0).getValue());
		assertEquals("cold", bar.getSelectedTemp().get(0).getValue());
		assertTrue(OutfitFilterBar.matchOutfitFilter(bar, winter));
		assertFalse(OutfitFilterBar.matchOutfitFilter(bar, autumn));
		assertFalse(OutfitFilterBar.matchOutfitFilter(bar, untagged));
	}

	@Test
	public void forecastNamesTheTemperatureByItsMiddle() {
		assertEquals("hot", OutfitFilterBar.temperatureTagFromForecast(forecast("", 26, 30), UnitLocale.Units.Metric));
		assertEquals("warm", OutfitFilterBar.temperatureTagFromForecast(forecast("", 20, 22), UnitLocale.Units.Metric));
		assertEquals("mild", OutfitFilterBar.temperatureTagFromForecast(forecast("", 9, 9), UnitLocale.Units.Metric));
		assertEquals("cold", OutfitFilterBar.temperatureTagFromForecast(forecast("", 0, 17), UnitLocale.Units.Metric));
		assertEquals("cloudy", OutfitFilterBar.weatherTagFromForecast(forecast("partly-cloudy-day", 0, 0)));
		assertEquals("", OutfitFilterBar.weatherTagFromForecast(forecast("hail", 0, 0)));
	}
}

/*
 * Tests OutfitFilterBar's static matchers and the selection held by a bar instance. look() builds
 * street-style looks from JSON and outfit() builds outfits with at most one tag of each kind.
 * choose() drives the bar like a user: it opens a tab, taps rows of the list the bar fills into
 * entries, then closes the tab. matches() renders the matcher's verdict for several outfits as a
 * string such as "[false, true]". JUnit creates a new test instance per method, so each test gets
 * its own fresh context, bar and entries fields.
 */
package net.valvarex.android.stylitics.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ListView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.data.model.ForecastModel;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.data.model.StreetStyleModel;
import net.valvarex.android.stylitics.util.CaseInsensitiveHashSet;
import net.valvarex.android.stylitics.util.UnitLocale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The search and filter rules of the lookbook and the outfits. */
@RunWith(RobolectricTestRunner.class)
public class OutfitFilterBarTest {

	private static StreetStyleModel look(String tags) throws Exception {
		// The keywords are the same for every look. The caller passes the tags object as raw JSON
		// text.
		return StreetStyleModel.fromJson(new JSONObject("{\"id\":1,\"keywords\":\"Trench coat, ankle boots\",\"tags\":" + tags + "}"));
	}

	/**
	 * Only the icon and the two temperatures are set, which is all the tag mapping reads in these
	 * tests.
	 */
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
		// The forecast replaced the all-selected default with one weather tag and one temperature
		// tag.
		assertFalse(bar.hasDefaultSelection());
		assertEquals("snow", bar.getSelectedWeather().get(0).getValue());
		assertEquals("cold", bar.getSelectedTemp().get(0).getValue());
		// The winter look carries both snow and cold, the autumn look neither. The untagged look,
		// which matched under the default, now fails.
		assertTrue(OutfitFilterBar.matchOutfitFilter(bar, winter));
		assertFalse(OutfitFilterBar.matchOutfitFilter(bar, autumn));
		assertFalse(OutfitFilterBar.matchOutfitFilter(bar, untagged));
	}

	@Test
	public void forecastNamesTheTemperatureByItsMiddle() {
		// The middles here are 28, 21, 9 and 8.5 °C. So 9 °C itself already counts as mild, while
		// 8.5 °C is cold, even though that day reaches 17.
		assertEquals("hot", OutfitFilterBar.temperatureTagFromForecast(forecast("", 26, 30), UnitLocale.Units.Metric));
		assertEquals("warm", OutfitFilterBar.temperatureTagFromForecast(forecast("", 20, 22), UnitLocale.Units.Metric));
		assertEquals("mild", OutfitFilterBar.temperatureTagFromForecast(forecast("", 9, 9), UnitLocale.Units.Metric));
		assertEquals("cold", OutfitFilterBar.temperatureTagFromForecast(forecast("", 0, 17), UnitLocale.Units.Metric));
		// The icon name with a time-of-day suffix still maps to cloudy. An icon with no mapping
		// gives an empty tag rather than null.
		assertEquals("cloudy", OutfitFilterBar.weatherTagFromForecast(forecast("partly-cloudy-day", 0, 0)));
		assertEquals("", OutfitFilterBar.weatherTagFromForecast(forecast("hail", 0, 0)));
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final OutfitFilterBar bar = new OutfitFilterBar(context);
	private final ListView entries = new ListView(context);

	@Test
	public void anOutfitMatchesAnyChosenTagOfAKindAndEveryKindChosen() {
		// Gives the bar the list view it fills with a tab's entries, which choose() later taps
		// through entries' adapter.
		bar.setEventsEntriesContainer(entries, new FrameLayout(context), null);
		// The custom tags are appended to the occasion list in the third tab, after the eight
		// occasions.
		bar.setCustomTags(new CaseInsensitiveHashSet(List.of("Party")));
		OutfitModel sunnyWork = outfit("Sunny", "warm", "work", null);
		OutfitModel rainyParty = outfit("rain", "cold", null, "party");
		assertEquals("[true, true]", matches(sunnyWork, rainyParty)); // all of each kind

		choose(R.id.tab_1, 1, 3); // sunny or rain
		assertEquals("[true, true]", matches(sunnyWork, rainyParty));
		choose(R.id.tab_2, 4); // and cold
		// Only the rainy outfit is tagged cold.
		assertEquals("[false, true]", matches(sunnyWork, rainyParty));
		choose(R.id.tab_2, 0, 3); // back to all temperatures, then mild only
		// Neither outfit is tagged mild.
		assertEquals("[false, false]", matches(sunnyWork, rainyParty));
		choose(R.id.tab_2, 0);
		choose(R.id.tab_3, 8); // the custom tag, listed after the eight occasions
		// The rainy outfit's lower-case "party" matches the listed "Party". The temperature tab is
		// back to all, so the work outfit fails only on occasion.
		assertEquals("[false, true]", matches(sunnyWork, rainyParty));
		choose(R.id.tab_3, 2); // or work
		// Occasions and custom tags in the third tab act as one kind, so matching either one is
		// enough.
		assertEquals("[true, true]", matches(sunnyWork, rainyParty));
	}

	@Test
	public void aChosenCustomTagStaysChosenWhenTheClosetSetsTheTagsAgain() {
		bar.setEventsEntriesContainer(entries, new FrameLayout(context), null);
		bar.setCustomTags(new CaseInsensitiveHashSet(List.of("Party", "Picnic")));
		OutfitModel rainyParty = outfit("rain", "cold", null, "party");
		OutfitModel sunnyPicnic = outfit("Sunny", "warm", null, "Picnic");
		choose(R.id.tab_3, 9); // Picnic, after the eight occasions and Party
		assertEquals("[false, true]", matches(rainyParty, sunnyPicnic));
		// each reload of the closet sets the tags again; the party outfit is gone
		bar.setCustomTags(new CaseInsensitiveHashSet(List.of("Picnic")));
		// Picnic stays chosen after the reload, and the outfit tagged with the dropped Party tag
		// still fails.
		assertEquals("[false, true]", matches(rainyParty, sunnyPicnic));
		bar.setCustomTags(new CaseInsensitiveHashSet());
		// With no custom tags left to choose from, the bar is back to its default selection.
		assertTrue(bar.hasDefaultSelection());
	}

	/** Opens the tab, taps its entries at these positions and closes it. */
	private void choose(int tab, int... positions) {
		// The first click opens the tab so its entries fill the list, and the click after the taps
		// closes it again.
		bar.findViewById(tab).performClick();
		for (int position : positions) {
			// getView builds the row at that position, and clicking its text1 view toggles that
			// entry as a tap would.
			entries.getAdapter().getView(position, null, entries).findViewById(android.R.id.text1).performClick();
		}
		bar.findViewById(tab).performClick();
	}

	private String matches(OutfitModel... outfits) {
		List<Boolean> result = new ArrayList<>();
		for (OutfitModel outfit : outfits) {
			result.add(OutfitFilterBar.matchOutfitFilter(bar, outfit));
		}
		return result.toString();
	}

	private static OutfitModel outfit(String weather, String temperature, String occasion, String custom) {
		OutfitModel outfit = new OutfitModel();
		outfit.setWeatherTags(tags(weather));
		outfit.setTemperatureTags(tags(temperature));
		outfit.setOccasionTags(tags(occasion));
		outfit.setCustomTags(tags(custom));
		return outfit;
	}

	private static ArrayList<String> tags(String tag) {
		// null stands for an outfit with no tag of that kind, giving an empty but mutable list.
		return tag == null ? new ArrayList<>() : new ArrayList<>(List.of(tag));
	}
}

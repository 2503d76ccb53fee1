package net.valvarex.android.stylitics.custom;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ListView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.util.CaseInsensitiveHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OutfitFilterBarTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final OutfitFilterBar bar = new OutfitFilterBar(context);
	private final ListView entries = new ListView(context);

	@Test
	public void anOutfitMatchesAnyChosenTagOfAKindAndEveryKindChosen() {
		bar.setEventsEntriesContainer(entries, new FrameLayout(context), null);
		bar.setCustomTags(new CaseInsensitiveHashSet(List.of("Party")));
		OutfitModel sunnyWork = outfit("Sunny", "warm", "work", null);
		OutfitModel rainyParty = outfit("rain", "cold", null, "party");
		assertEquals("[true, true]", matches(sunnyWork, rainyParty)); // all of each kind

		choose(R.id.tab_1, 1, 3); // sunny or rain
		assertEquals("[true, true]", matches(sunnyWork, rainyParty));
		choose(R.id.tab_2, 4); // and cold
		assertEquals("[false, true]", matches(sunnyWork, rainyParty));
		choose(R.id.tab_2, 0, 3); // back to all temperatures, then mild only
		assertEquals("[false, false]", matches(sunnyWork, rainyParty));
		choose(R.id.tab_2, 0);
		choose(R.id.tab_3, 8); // the custom tag, listed after the eight occasions
		assertEquals("[false, true]", matches(sunnyWork, rainyParty));
		choose(R.id.tab_3, 2); // or work
		assertEquals("[true, true]", matches(sunnyWork, rainyParty));
	}

	/** Opens the tab, taps its entries at these positions and closes it. */
	private void choose(int tab, int... positions) {
		bar.findViewById(tab).performClick();
		for (int position : positions) {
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
		return tag == null ? new ArrayList<>() : new ArrayList<>(List.of(tag));
	}
}

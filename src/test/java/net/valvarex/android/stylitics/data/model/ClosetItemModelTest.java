/*
 * Checks a closet item's JSON in both directions. fromJson reads a server-shaped object, including
 * renamed keys such as name to title and most_worn_per_category to the most-worn position, and
 * falls back where keys are missing or null. toHttpRequest writes the model as item[...] form
 * parameters. These are gathered into a map by name, while the repeated tag parameters are also
 * collected in order.
 */
package net.valvarex.android.stylitics.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.valvarex.android.stylitics.network.HttpRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A closet item's JSON both ways: the server's object read into the model, the model written as the form. */
@RunWith(RobolectricTestRunner.class)
public class ClosetItemModelTest {

	@Test
	public void theServersKeysReadIntoTheModelWithTheirDefaults() throws Exception {
		// size is an explicit JSON null, while base_color_name and public are left out, so both
		// fallback paths are exercised.
		ClosetItemModel item = ClosetItemModel.fromJson(new JSONObject("{\"id\": 12, \"user_id\": 3, \"name\": \"Red tee\","
				+ " \"brand_name\": \"Kestrel\", \"item_style_name\": \"T-Shirt\", \"item_style_id\": 5, \"placement\": \"Tops\","
				+ " \"color_name\": \"Red\", \"price\": 19.99, \"favorite\": true, \"archived\": \"2024-05-01 10:00:00\","
				+ " \"bought_on\": \"2024-04-28\", \"most_worn_per_category\": 2, \"wearings_count\": 7,"
				+ " \"extra_wearings_count\": 3, \"keywords\": \"kestrel red t-shirt\", \"size\": null}"));
		assertEquals(12, item.getId());
		assertEquals(3, item.getUserId());
		assertEquals("Red tee", item.getTitle());
		assertEquals(5, item.getStyleId());
		assertEquals("T-Shirt", item.getStyleName());
		// base_color_name is missing, so color_name stands in for it
		assertEquals("Red", item.getBaseColorName());
		assertEquals(19.99, item.getPrice(), 0.001);
		assertTrue(item.isFavourite());
		assertEquals("2024-05-01 10:00:00", item.getArchivedDate());
		assertEquals("2024-04-28", item.getBoughtDate());
		assertEquals(2, item.getMostWornPos());
		assertEquals(3, item.getExtraWearingCount());
		// JSON null and missing keys give the defaults: no size, no price, not public
		assertEquals("", item.getSize());
		assertFalse(item.isPublic());
		// A missing price reads as null rather than 0.
		assertNull(ClosetItemModel.fromJson(new JSONObject("{\"id\": 1}")).getPrice());
	}

	@Test
	public void theModelWritesTheFormTheServerReads() {
		ClosetItemModel item = new ClosetItemModel();
		item.setTitle("Red tee");
		item.setBrandName("Kestrel");
		StyleModel style = new StyleModel();
		style.setName("T-Shirt");
		item.setStyle(style);
		// Colour ids 4, 9 and 11 map, in list order, to the color_id, color2_id and color3_id
		// slots below.
		item.setColors(new ArrayList<ColorModel>(Arrays.asList(color(4), color(9), color(11))));
		FabricModel cotton = new FabricModel();
		cotton.setId(7);
		item.setFabrics(new ArrayList<FabricModel>(Arrays.asList(cotton)));
		// Split on commas with the blank entry dropped and the spaces trimmed, this gives only
		// summer and work.
		item.setTags("summer, ,work");
		item.setPrice(19.99);
		// An empty archived date is sent as an empty value, not left out.
		item.setArchivedDate("");

		Map<String, String> form = new LinkedHashMap<String, String>();
		StringBuilder tags = new StringBuilder();
		// Only the request's parameters are read here.
		for (HttpRequest.NameValue p : ClosetItemModel.toHttpRequest(item, new HttpRequest("http://h/x")).getParameters()) {
			// item[tag_list][] repeats once per tag, and the map keeps only the last value, so
			// tags are gathered separately.
			if (p.name.equals("item[tag_list][]")) {
				tags.append(p.value).append(';');
			}
			form.put(p.name, p.value);
		}
		assertEquals("Red tee", form.get("item[name]"));
		assertEquals("Kestrel", form.get("item[brand_name]"));
		assertEquals("T-Shirt", form.get("item[item_style]"));
		// the first colour has no number, the others count from 2
		assertEquals("4", form.get("item[color_id]"));
		assertEquals("9", form.get("item[color2_id]"));
		assertEquals("11", form.get("item[color3_id]"));
		// two fabric and two pattern slots always, empty ones as ""
		assertEquals("7", form.get("item[fabric_id]"));
		assertEquals("", form.get("item[fabric2_id]"));
		assertEquals("", form.get("item[pattern_id]"));
		assertEquals("summer;work;", tags.toString());
		assertEquals("19.99", form.get("item[price]"));
		assertEquals("", form.get("item[archived]"));
	}

	/**
	 * Overrides getId to return the given id, which is all the form reads from a colour.
	 */
	private static ColorModel color(final int id) {
		return new ColorModel() {
			@Override
			public int getId() {
				return id;
			}
		};
	}
}

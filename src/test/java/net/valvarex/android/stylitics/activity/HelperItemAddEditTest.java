/*
 * Checks HelperItemAddEdit's static rules without any screen. groupData turns closet items into
 * named shelves for a ShelveType, an optional search text, a flag and a list of extra shelf names,
 * and hasRequiredData decides whether an item may be saved. Items are built in memory, and each
 * shelf is reduced to a "name count" string so a whole ordering is compared in one assertion.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.ColorModel;
import net.valvarex.android.stylitics.data.model.IShelveItem;
import net.valvarex.android.stylitics.data.model.ShelveModel;
import net.valvarex.android.stylitics.data.model.ShelveModel.ShelveType;
import net.valvarex.android.stylitics.data.model.StyleModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The closet's rules: its search, its shelves and their order, and what an item needs to be saved. */
@RunWith(RobolectricTestRunner.class)
public class HelperItemAddEditTest {

	/**
	 * The Robolectric application is the Context handed to groupData.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Sets only the fields grouping reads: the id, the placement that picks the style shelf, the
	 * price, the wear count and the search keywords.
	 */
	private static ClosetItemModel item(long id, String placement, Double price, int worn, String keywords) {
		ClosetItemModel item = new ClosetItemModel();
		item.setId(id);
		item.setPlacement(placement);
		item.setPrice(price);
		item.setWearingCount(worn);
		item.setKeywords(keywords);
		return item;
	}

	/**
	 * The size counts every entry, a plus sign included, so Bottoms with two items and its plus
	 * sign gives "Bottoms 3".
	 */
	private static List<String> shelves(List<ShelveModel> list) {
		List<String> names = new ArrayList<String>();
		for (ShelveModel shelve : list) {
			names.add(shelve.getName() + " " + shelve.getItems().size());
		}
		return names;
	}

	@Test
	public void searchMatchesKeywordsAndStyleShelvesGoByCountWithUncategorizedLast() {
		ArrayList<ClosetItemModel> items = new ArrayList<ClosetItemModel>(Arrays.asList(
				item(1, "Tops", null, 0, "Kestrel red t-shirt"), item(2, "Bottoms", null, 0, "bluecove blue jeans"),
				item(3, "Bottoms", null, 0, "wren beige skirt"), item(4, "null", null, 0, null)));

		// With the flag true each style shelf gets a plus sign, giving Bottoms 2+1=3 and Tops
		// 1+1=2. Shoes comes only from the extra names and holds just its plus sign. The item
		// whose placement is the text "null" lands in Uncategorized, which stays last though its 2
		// beats Shoes' 1.
		List<ShelveModel> all = HelperItemAddEdit.groupData(ShelveType.Style, null, items, ctx, true,
				new ArrayList<String>(Arrays.asList("Tops", "Shoes")));
		assertEquals(Arrays.asList("Bottoms 3", "Tops 2", "Shoes 1", "Uncategorized 2"), shelves(all));
		// the plus sign ends every style shelf and is no item to open
		assertEquals(IShelveItem.ShelveItemType.PlusSign, all.get(2).getItems().get(0).getShelveItemType());
		// newest first
		assertEquals(Arrays.asList(3L, 2L), ClosetItemsActivity2.getShelveModelNormalIds(all.get(0)));

		// any case, a part of a word; an item without keywords never matches
		assertEquals(Arrays.asList("Tops 1"), shelves(HelperItemAddEdit.groupData(ShelveType.Style, "RED T", items, ctx,
				false, new ArrayList<String>())));
		// "e" appears in all three keyword texts, and with the flag false the counts are items
		// only, two Bottoms and one Tops; the item with null keywords is skipped.
		assertEquals(Arrays.asList("Bottoms 2", "Tops 1"), shelves(HelperItemAddEdit.groupData(ShelveType.Style, "e", items,
				ctx, false, null)));
		// A search that matches nothing gives no shelves at all, not empty ones.
		assertTrue(HelperItemAddEdit.groupData(ShelveType.Brand, "zzz", items, ctx, false, null).isEmpty());
	}

	@Test
	public void priceShelvesKeepTheirRangeOrderAndWornShelvesTheirBands() {
		ArrayList<ClosetItemModel> items = new ArrayList<ClosetItemModel>(Arrays.asList(
				item(1, "Tops", 400.0, 0, ""), item(2, "Tops", 19.99, 5, ""), item(3, "Tops", 20.0, 9, ""),
				item(4, "Tops", null, 10, ""), item(5, "Tops", 0.0, 50, "")));
		// 19.99 is under $20 while 20.0 opens $20 - $50, so each band's lower bound is inclusive.
		// Both the null price and 0.0 go to Uncategorized, and no plus signs appear even with the
		// flag true.
		assertEquals(Arrays.asList("Under $20 1", "$20 - $50 1", "Above $400 1", "Uncategorized 2"),
				shelves(HelperItemAddEdit.groupData(ShelveType.Price, null, items, ctx, true, null)));
		// Wear bands include both ends, so 5 and 9 share one shelf, 50 reaches "50+", and the
		// count of 0 goes to Never Worn, placed last.
		assertEquals(Arrays.asList("5 - 9 times 2", "10 - 24 times 1", "50+ times 1", "Never Worn 1"),
				shelves(HelperItemAddEdit.groupData(ShelveType.MostWorn, null, items, ctx, false, null)));
	}

	@Test
	public void anItemIsSavedOnlyWithStyleBrandColourRetailerAndDate() {
		ClosetItemModel item = new ClosetItemModel();
		StyleModel style = new StyleModel();
		style.setName("Jeans");
		item.setStyle(style);
		item.setBrandName("Bluecove");
		item.setRetailerName("Blue Meadow");
		item.setBoughtDate("2020-01-01");
		// Style, brand, retailer and date are set but the colour list is not, so saving is
		// refused; one colour is enough, and an empty date string refuses again.
		assertFalse(HelperItemAddEdit.hasRequiredData(item));
		item.setColors(new ArrayList<ColorModel>(Arrays.asList(new ColorModel())));
		assertTrue(HelperItemAddEdit.hasRequiredData(item));
		item.setBoughtDate("");
		assertFalse(HelperItemAddEdit.hasRequiredData(item));
	}
}

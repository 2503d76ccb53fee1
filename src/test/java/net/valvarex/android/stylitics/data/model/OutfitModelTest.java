/*
 * With one item id and the public flag set, setClosetItemsForCollage builds a closet item for the
 * id. Its image URL is the LOGIN service URL with "/login" removed, followed by /items/5/image and
 * the auth token.
 */
package net.valvarex.android.stylitics.data.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import net.valvarex.android.stylitics.StyliticsCommon;

import org.junit.Test;

public class OutfitModelTest {

	@Test
	public void publicCollageImagesComeFromTheConfiguredServer() {
		OutfitModel outfit = new OutfitModel();
		outfit.setItemIds(new ArrayList<Long>(Arrays.asList(5L)));
		OutfitModel.setClosetItemsForCollage(outfit, true, "tok");
		String base = StyliticsCommon.Services.LOGIN.url.replace("/login", "");
		assertEquals(base + "/items/5/image?auth_token=tok", outfit.getClosetItems().get(0).getImageUrl());
	}
}

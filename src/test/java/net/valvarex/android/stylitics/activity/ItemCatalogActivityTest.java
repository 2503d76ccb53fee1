/*
 * Follows the catalog path of adding an item. ItemAddActivity starts ItemCatalogActivity for a
 * result and names the file the photo must go to. Searches run against the backend filtered by the
 * signed-in user's gender, and choosing a product writes its image to that file and hands its
 * brand back to the add screen.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The catalog for adding an item: a search by words and the user's gender, and the chosen product's photo and brand on the new item. */
@RunWith(RobolectricTestRunner.class)
public class ItemCatalogActivityTest {

	/**
	 * Submits the words with the keyboard's Done action, then waits until the loading indicator is
	 * no longer visible.
	 */
	private static void search(ItemCatalogActivity catalog, String words) {
		EditText field = catalog.findViewById(R.id.search_field);
		field.setText(words);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		TestApp.waitFor(() -> catalog.findViewById(R.id.progress_loading).getVisibility() != View.VISIBLE);
	}

	@Test
	public void aWomansSearchFindsHerProductsAndTheChosenOneBecomesTheItemsPhotoAndBrand() throws Exception {
		TestApp.signIn("Ann", "female");
		ItemAddActivity add = Robolectric.buildActivity(ItemAddActivity.class).setup().get();
		add.findViewById(R.id.dlg_search_catalog).performClick();
		IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
		// The add screen names the photo file in its request; the catalog writes there, and the
		// test checks the file's length afterwards.
		File photo = (File) asked.intent.getSerializableExtra("save_photo_to_file");

		ItemCatalogActivity catalog = Robolectric.buildActivity(ItemCatalogActivity.class, asked.intent).setup().get();
		GridView grid = catalog.findViewById(R.id.gridview);
		// a man's suit is not in her catalog
		search(catalog, "wool suit");
		assertEquals(0, grid.getAdapter().getCount());
		search(catalog, "pleated skirt");
		assertEquals(1, grid.getAdapter().getCount());

		// The only result opens a viewer for a result, titled with the product name; accepting it
		// ends the catalog.
		grid.performItemClick(null, 0, 0);
		IntentForResult viewer = shadowOf(catalog).getNextStartedActivityForResult();
		assertEquals("Pleated Midi Skirt", viewer.intent.getStringExtra("title"));
		shadowOf(catalog).receiveResult(viewer.intent, Activity.RESULT_OK, null);
		TestApp.waitFor(catalog::isFinishing);
		// A non-empty file shows the product image was saved before the catalog finished.
		assertTrue(photo.length() > 0);

		// The catalog's result is fed back to the add screen, which fills its brand field from it.
		shadowOf(add).receiveResult(asked.intent, shadowOf(catalog).getResultCode(), shadowOf(catalog).getResultIntent());
		assertEquals("Wren Studio", ((TextView) add.findViewById(R.id.brand)).getText().toString());
	}
}

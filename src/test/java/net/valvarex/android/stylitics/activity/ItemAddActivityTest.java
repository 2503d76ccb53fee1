/*
 * Drives ItemAddActivity as a user would. The camera is faked by writing a test image to the file
 * the capture intent names. Each detail field is filled by opening its ChooseNomenclatureActivity,
 * tapping a row and feeding the chooser's result back. Saving is tried twice, refused for the
 * missing colour, then accepted, after which the item is read back from the backend. A second test
 * switches between two new items to check that a cleared price is not restored.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Adapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.TestApp;
import net.valvarex.android.stylitics.data.model.INomenclature;
import net.valvarex.android.stylitics.data.model.UserModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Adding an item: its photo from the camera, its details from the synced lists, then saving. */
@RunWith(RobolectricTestRunner.class)
public class ItemAddActivityTest {

	/**
	 * Finds the row whose name matches exactly, or gives -1 while the list has not loaded it yet.
	 */
	private static int row(ListView list, String name) {
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (name.equals(((INomenclature) adapter.getItem(i)).getName())) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the field, picks the row in the chooser it opens and hands the choice back. */
	static void choose(Activity activity, View field, String name) {
		// The tap starts the chooser for a result, and the shadow records the request so the
		// chooser can be built from the same intent.
		field.performClick();
		IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		ChooseNomenclatureActivity chooser = Robolectric.buildActivity(ChooseNomenclatureActivity.class, asked.intent).setup().get();
		ListView list = chooser.findViewById(android.R.id.list);
		// The chooser's list fills in the background, so the test waits until the row is present.
		TestApp.waitFor(() -> row(list, name) >= 0);
		list.performItemClick(null, row(list, name), list.getAdapter().getItemId(row(list, name)));
		// The chooser's result code and data go back to the add screen as onActivityResult would
		// deliver them.
		shadowOf(activity).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}


	@Test
	public void anItemWithACameraPhotoIsUploadedAndPostedOnceItHasItsColour() throws Exception {
		UserModel user = TestApp.signIn("Ann", "female");
		ItemAddActivity activity = Robolectric.buildActivity(ItemAddActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.container_options).getVisibility());

		// the camera writes its photo where the app asked: the first item's file
		activity.findViewById(R.id.dlg_take_photo).performClick();
		IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Index 0 is the first item being added; this is the same file the capture intent's
		// EXTRA_OUTPUT points at.
		File photo = HelperChoosePhoto.getPhotoFile(activity, 0, HelperChoosePhoto.PHOTO_NAME_ITEM);
		assertEquals(HelperChoosePhoto.uriFromFile(photo), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The image is copied there before the result arrives, as a camera would write it, so the
		// result needs no data.
		Files.copy(Paths.get("src/test/resources/start/shirt.png"), photo.toPath());
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

		choose(activity, activity.findViewById(R.id.item_type), "T-Shirt");
		choose(activity, activity.findViewById(R.id.brand), "Kestrel");
		choose(activity, activity.findViewById(R.id.retailer), "Urban Loom");
		// The purchase date is picked by the text of the string resource, so the test follows
		// whatever that string holds.
		choose(activity, activity.findViewById(R.id.date_bought), activity.getString(R.string.dr_week));

		// no colour yet: the app says so and sends nothing
		shadowOf(activity).clearNextStartedActivities();
		activity.findViewById(R.id.button_block_add).performClick();
		assertEquals(activity.getString(R.string.choose_style_brand_color), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).peekNextStartedActivity());

		choose(activity, activity.findViewById(R.id.colors), "Red");
		activity.findViewById(R.id.button_block_add).performClick();
		// The upload and post run in the background, so the test waits until the screen starts
		// another activity.
		TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(ClosetItemsActivity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1 item added. Add 9 more to unlock your Style Stats page.", ShadowToast.getTextOfLatestToast());

		String token = ((StyliticsApplication) RuntimeEnvironment.getApplication()).getUserToken();
		// The new user has only this item, so it is first in the backend's list; a non-empty
		// image_url shows the photo was uploaded.
		JSONObject item = TestApp.call("GET", "/users/" + user.getId() + "/items?auth_token=" + token, null)
				.getJSONArray("items").getJSONObject(0);
		assertEquals("Kestrel", item.getString("brand_name"));
		assertEquals("T-Shirt", item.getString("item_style_name"));
		assertEquals("Urban Loom", item.getString("retailer_name"));
		assertEquals("Red", item.getString("base_color_name"));
		assertFalse(item.getString("image_url").isEmpty());
	}

	@Test
	public void aClearedPriceStaysClearedWhenSwitchingItems() throws Exception {
		TestApp.signIn("Bea", "female");
		ItemAddActivity activity = Robolectric.buildActivity(ItemAddActivity.class).setup().get();
		activity.findViewById(R.id.dlg_add_later).performClick();
		// One price field serves every item; container_items holds one child per item, and tapping
		// a child shows that item's values.
		EditText price = activity.findViewById(R.id.price);
		ViewGroup items = activity.findViewById(R.id.container_items);
		price.setText("20");
		// a second item: the first keeps its price
		activity.findViewById(R.id.new_item).performClick();
		activity.findViewById(R.id.dlg_add_later).performClick();
		// Switching back shows the first item's stored price, so the field is not blank.
		items.getChildAt(0).performClick();
		assertFalse(price.getText().toString().isEmpty());

		// the user clears the first item's price, looks at the second and comes back
		price.setText("");
		items.getChildAt(1).performClick();
		items.getChildAt(0).performClick();
		// Coming back from the second item must not bring the old "20" back.
		assertEquals("", price.getText().toString());
	}
}

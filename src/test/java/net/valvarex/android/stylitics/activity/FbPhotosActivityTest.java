package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.TestApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * An item's Facebook photo: the app logs in to Facebook for the photos and pages through them. Facebook
 * can't be reached here, so its answers are handed to the app as the SDK would hand them.
 */
@RunWith(RobolectricTestRunner.class)
public class FbPhotosActivityTest {

	private final Executor sdkExecutor = FacebookSdk.getExecutor();
	private final List<Runnable> sent = new ArrayList<Runnable>();

	@After
	public void restoreTheSdk() {
		FacebookSdk.setExecutor(sdkExecutor);
	}

	/** The Graph request the app sent last (the SDK's task, held back from the network). */
	private GraphRequest lastRequest() throws Exception {
		Runnable future = sent.get(sent.size() - 1);
		Field task = future.getClass().getDeclaredField("this$0");
		task.setAccessible(true);
		Field requests = GraphRequestAsyncTask.class.getDeclaredField("requests");
		requests.setAccessible(true);
		return ((GraphRequestBatch) requests.get(task.get(future))).get(0);
	}

	/** Facebook's answer to the request: photos with their picture URLs, and the next page's URL if any. */
	private static void answer(GraphRequest request, String next, String... ids) throws Exception {
		JSONObject page = new JSONObject();
		for (String id : ids) {
			String url = System.getProperty("stylitics.api.url") + "/catalog/" + id + "/image";
			page.append("data", new JSONObject().put("id", id).put("source", url).put("picture", url));
		}
		if (next != null) {
			page.put("paging", new JSONObject().put("next", next));
		}
		Constructor<GraphResponse> response = GraphResponse.class.getDeclaredConstructor(GraphRequest.class,
				HttpURLConnection.class, String.class, JSONObject.class);
		response.setAccessible(true);
		request.getCallback().onCompleted(response.newInstance(request, null, page.toString(), page));
	}

	private static GridView grid(View view) {
		GridView found = view instanceof GridView ? (GridView) view : null;
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found = grid(((ViewGroup) view).getChildAt(i));
		}
		return found;
	}

	@Test
	public void theAppLogsInForThePhotosPagesThroughThemAndSavesTheChosenOne() throws Exception {
		AccessToken.setCurrentAccessToken(null);
		FacebookSdk.setExecutor(sent::add);
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fb.jpg");
		FbPhotosActivity activity = Robolectric.buildActivity(FbPhotosActivity.class, new Intent(
				RuntimeEnvironment.getApplication(), FbPhotosActivity.class).putExtra("save_photo_to_file", photo)).setup().get();
		GridView grid = grid(activity.getWindow().getDecorView());

		// no token yet: Facebook's login screen is asked for the photos permission, and says yes
		IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
		AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-1",
				Arrays.asList("user_photos"), null, AccessTokenSource.WEB_VIEW, null, null);
		Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult",
				Class.forName("com.facebook.login.LoginClient$Request"), AccessToken.class);
		tokenResult.setAccessible(true);
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra(
				"com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, login.intent.getParcelableExtra("request"), token)));

		// the uploaded photos, first page
		GraphRequest first = lastRequest();
		assertEquals("me/photos", first.getGraphPath());
		assertEquals("uploaded", first.getParameters().getString("type"));
		assertEquals("100", first.getParameters().getString("limit"));
		answer(first, "https://graph.facebook.com/v2.5/me/photos?type=uploaded&limit=100&after=P2&fields=source", "1", "2");
		assertEquals(2, grid.getAdapter().getCount());

		// the next page: its URL's parameters, added to the grid
		activity.loadPhotos();
		GraphRequest second = lastRequest();
		assertEquals("P2", second.getParameters().getString("after"));
		answer(second, null, "3");
		assertEquals(3, grid.getAdapter().getCount());

		// the tagged photos start over
		activity.findViewById(R.id.tb_menu_text2).performClick();
		GraphRequest tagged = lastRequest();
		assertFalse(tagged.getParameters().containsKey("type"));
		answer(tagged, null, "5");
		assertEquals(1, grid.getAdapter().getCount());

		// the chosen photo, saved in the viewer, is downloaded to the item's file
		grid.performItemClick(null, 0, 0);
		IntentForResult viewer = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ViewImageActivity.class.getName(), viewer.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(viewer.intent, Activity.RESULT_OK, new Intent());
		TestApp.waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(photo.length() > 0);
	}
}

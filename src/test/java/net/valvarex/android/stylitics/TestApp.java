package net.valvarex.android.stylitics;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import net.valvarex.android.stylitics.data.LoginStorageManager;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.network.MyLoginManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the app's tests share: waiting for the app's background requests to the backend
 * replacement (BackendRunListener starts it), and a user signed in as the app leaves one.
 */
public final class TestApp {

	private static int sUsers;

	private TestApp() {
	}

	/** Runs the main looper, giving background requests real time, until done holds (10 s at most). */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("the app did not get there in 10 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Signs up a new user with the backend and stores the login where the app keeps it after
	 * signing in (login storage, the application's login data and cached user).
	 */
	public static UserModel signIn(String firstName, String gender) throws Exception {
		// FileProvider keeps the folders of the first app that asked it for a photo's Uri, while
		// each test has its own app folders: it forgets them
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		String email = firstName.toLowerCase() + "." + (++sUsers) + "." + System.nanoTime() + "@example.org";
		JSONObject login = call("POST", "/signup", "user[first_name]=" + firstName + "&user[last_name]=Tester"
				+ "&user[email]=" + URLEncoder.encode(email, "UTF-8") + "&user[password]=secret12"
				+ "&user[password_confirmation]=secret12&user[birthday]=03-15-1990&user[country]=US"
				+ "&user[zip_code]=10001&user[gender]=" + gender);
		String token = login.getString("token");
		UserModel user = UserModel.fromJson(call("GET", "/me?auth_token=" + token, null));
		StyliticsApplication app = (StyliticsApplication) RuntimeEnvironment.getApplication();
		new LoginStorageManager(app).setUser(token, user.getId(), gender);
		app.setLoginData(new MyLoginManager.LoginData(token, user.getId(), gender));
		app.setLoggedUser(user);
		return user;
	}

	/** A request to the backend replacement, as another device would make it; answers its JSON. */
	public static JSONObject call(String method, String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("stylitics.api.url") + path)
				.openConnection();
		c.setRequestMethod(method);
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		String text = body.toString("UTF-8").trim();
		return text.startsWith("[") ? new JSONObject().put("data", new org.json.JSONArray(text)) : new JSONObject(text);
	}
}

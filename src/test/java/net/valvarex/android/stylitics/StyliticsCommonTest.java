/*
 * Checks the service table in StyliticsCommon. The base URL comes from the system property
 * stylitics.api.url, or from a localhost default when the property is unset. Each Services entry
 * must have its own id between 1 and 99 and exactly as many %s placeholders as its callers pass to
 * String.format. urlWithBase loads a second copy of the classes so their URLs are built again
 * under a chosen property value, then restores the property.
 */
package net.valvarex.android.stylitics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.valvarex.android.stylitics.StyliticsCommon.ServiceData;
import net.valvarex.android.stylitics.StyliticsCommon.Services;

import org.junit.Test;

public class StyliticsCommonTest {

	private static final String PROPERTY = "stylitics.api.url";

	/** The services whose callers pass one String.format argument, and those that pass two. */
	private static final List<String> ONE_ARGUMENT = Arrays.asList("USER_ITEMS", "USER_OUTFITS", "USER_FOLLOWING",
			"USER_FOLLOWERS", "USER_FB_FRIENDS", "USER_AVATAR", "CS_PROFILE", "STYLE_STATS", "NOTIFICATION_SETTIGNS",
			"LISTS_LIST", "LISTS_LIST_ITEM", "LISTS_LIST_OUTFIT", "LISTS_LIST_SHARE", "ITEM_HISTORY", "ITEM_LIKERS",
			"OUTFIT_HISTORY", "OUTFIT_LIKERS", "OUTFIT_ITEMS", "OUTFIT_COVER_PHOTO", "LIKE_STREETSTYLE", "FORECAST");
	/**
	 * A service named in neither list must have no %s at all.
	 */
	private static final List<String> TWO_ARGUMENTS = Arrays.asList("VOTES", "LISTS_LIST_ITEM_DELETE",
			"LISTS_LIST_OUTFIT_DELETE");

	/**
	 * Loads StyliticsCommon afresh with the property set to base (null: unset) and returns the
	 * service's url.
	 */
	private static String urlWithBase(String base, String service) throws Exception {
		// The old value is kept so the finally block can put it back; null means the property was
		// unset, so it is cleared rather than set.
		String old = System.getProperty(PROPERTY);
		if (base == null) System.clearProperty(PROPERTY); else System.setProperty(PROPERTY, base);
		try {
			// With a null parent and only the location of StyliticsCommon's classes, this loader
			// defines a fresh Services whose statics have not run yet, so the copy already
			// initialized in this JVM does not decide the result.
			URLClassLoader loader = new URLClassLoader(
					new URL[] { StyliticsCommon.class.getProtectionDomain().getCodeSource().getLocation() }, null);
			// Passing true runs the static initializers now, under the property just set. The
			// field is read by reflection because this Services is a different class from the
			// imported one, so a cast would fail.
			Object data = Class.forName(Services.class.getName(), true, loader).getField(service).get(null);
			// The ServiceData also belongs to the other loader, so url is read by reflection too.
			return (String) data.getClass().getField("url").get(data);
		} finally {
			if (old == null) System.clearProperty(PROPERTY); else System.setProperty(PROPERTY, old);
		}
	}

	@Test
	public void baseUrlIsTheSettingWithALocalDefault() throws Exception {
		assertEquals("http://localhost:8080/api/v1/login", urlWithBase(null, "LOGIN"));
		// The setting is used as given, with the service path appended and the %s left
		// unformatted.
		assertEquals("http://backend.test:9000/api/v1/users/%s/items", urlWithBase("http://backend.test:9000/api/v1", "USER_ITEMS"));
	}

	@Test
	public void everyServiceHasItsOwnIdAndTheArgumentsItsCallersPass() throws Exception {
		// Set.add returns false for an id already seen, which fails the assertion under that
		// field's name.
		Set<Integer> ids = new HashSet<Integer>();
		Field[] fields = Services.class.getFields();
		// The exact count makes any new or removed service fail here until this number and the
		// argument lists are updated.
		assertEquals(64, fields.length);
		for (Field field : fields) {
			ServiceData service = (ServiceData) field.get(null);
			// the local request codes compared in the same handlers start at 100
			assertTrue(field.getName(), service.id > 0 && service.id < 100 && ids.add(service.id));
			int arguments = TWO_ARGUMENTS.contains(field.getName()) ? 2 : ONE_ARGUMENT.contains(field.getName()) ? 1 : 0;
			// The limit -1 keeps trailing empty parts, so a trailing placeholder still counts:
			// "a/%s" splits into "a/" and "", which gives 1.
			assertEquals(field.getName(), arguments, service.url.split("%s", -1).length - 1);
		}

		// The base is taken from LOGIN, which ends in /login, so these checks hold whatever the
		// property is set to.
		String base = Services.LOGIN.url.replace("/login", "");
		assertEquals(base + "/users/7/items", String.format(Services.USER_ITEMS.url, 7L));
		assertEquals(base + "/lists/3/items/9", String.format(Services.LISTS_LIST_ITEM_DELETE.url, 3L, 9L));
		assertEquals(base + "/votes/4/options/2/voters", String.format(Services.VOTES.url, 4L, 2L));
		assertEquals(base + "/forecast/40.7,-74.0", String.format(Services.FORECAST.url, "40.7,-74.0"));
	}
}

/*
 * Holds the constants the app shares: a fixed locale, date patterns, and a table of backend
 * endpoints that each pair a numeric id with a URL built on one root. Every Services entry is
 * built once, when the class loads, from BASE_URL. Setting the system property after that point
 * does not move the endpoints. Callers send a service's id along with its request so the response
 * can be matched to it; BaseActivity.loadNotifications does this with NOTIFICATIONS. URLs that
 * contain %s placeholders have to go through String.format before they are requested.
 */
package net.valvarex.android.stylitics;

import java.util.Date;
import java.util.Locale;

/**
 * Values shared by the whole app: the locale used for number and date formatting, the date
 * patterns, and the backend services.
 */
public class StyliticsCommon {

	/**
	 * A fixed locale rather than the device default. Formatted numbers and dates therefore come
	 * out the same on every device; for example, the decimal separator is always a period.
	 */
	public static final Locale DEFAULT_LOCALE = Locale.US;

	/**
	 * sync_date of rows written while a full refresh is still paging. It lies in the past, so it is
	 * never the newest sync_date and never equals a real sync time.
	 */
	public static final Date SYNCING_DATE = new Date(0);

	/**
	 * Two-digit month, then two-digit day, then four-digit year, separated by slashes.
	 */
	public static final String DATE_FORMAT_SIMPLE = "MM/dd/yyyy";
	/**
	 * The same pattern as DATE_FORMAT_SIMPLE, but a separate constant, so changing one leaves the
	 * other unchanged.
	 */
	public static final String DATE_FORMAT_HISTORY = "MM/dd/yyyy";
	/**
	 * Birthday format sent to and read from the server, as the sign-up screen sends it.
	 */
	public static final String DATE_FORMAT_SIMPLE_DASH = "MM-dd-yyyy";

	/**
	 * Root of every service URL, without a trailing slash. The system property stylitics.api.url
	 * points the app at another server.
	 */
	private static final String BASE_URL = System.getProperty("stylitics.api.url", "http://localhost:8080/api/v1");

	/**
	 * One backend service: the id its responses are dispatched by, and its URL. A URL holding %s
	 * is a String.format pattern.
	 */
	public static class ServiceData {
		/**
		 * Responses are dispatched on this number, so no two entries may share it. In Services the
		 * ids are distinct and run without gaps.
		 */
		public final int id;
		/**
		 * The full URL, including BASE_URL. Each %s placeholder is filled in order by
		 * String.format. A URL with no placeholder is used as it stands.
		 */
		public final String url;

		/**
		 * Neither argument is checked. Nothing here stops a duplicate id or a URL whose
		 * placeholders do not match the arguments given later.
		 */
		public ServiceData(int id, String url) {
			this.id = id;
			this.url = url;
		}
	}

	/**
	 * Ids stay between 1 and 64, clear of the local request codes compared in the same handlers.
	 */
	public static final class Services {
		/**
		 * Ids rise by one in declaration order, starting at 1 here.
		 */
		public static final ServiceData LOGIN = new ServiceData(1, BASE_URL + "/login");
		public static final ServiceData REGISTER = new ServiceData(2, BASE_URL + "/signup");
		public static final ServiceData FORGOTTEN_PASSWORD = new ServiceData(3, BASE_URL + "/password_resets");
		public static final ServiceData USER_INFO = new ServiceData(4, BASE_URL + "/me");
		public static final ServiceData USERS = new ServiceData(5, BASE_URL + "/users");
		public static final ServiceData USER = new ServiceData(6, BASE_URL + "/user");
		/**
		 * Takes the user id. String.format(USER_AVATAR.url, 42) gives BASE_URL followed by
		 * /users/42/avatar. The other /users/%s entries below work the same way.
		 */
		public static final ServiceData USER_AVATAR = new ServiceData(7, BASE_URL + "/users/%s/avatar");
		public static final ServiceData USER_FOLLOWING = new ServiceData(8, BASE_URL + "/users/%s/following");
		public static final ServiceData USER_FOLLOWERS = new ServiceData(9, BASE_URL + "/users/%s/followers");
		public static final ServiceData USER_FB_FRIENDS = new ServiceData(10, BASE_URL + "/users/%s/fb_friends");
		public static final ServiceData NOTIFICATION_SETTIGNS = new ServiceData(11, BASE_URL + "/users/%s/notification_settings");
		public static final ServiceData CS_PROFILE = new ServiceData(12, BASE_URL + "/users/%s/profile");
		public static final ServiceData STYLE_STATS = new ServiceData(13, BASE_URL + "/users/%s/style_stats");
		public static final ServiceData USER_ITEMS = new ServiceData(14, BASE_URL + "/users/%s/items");
		public static final ServiceData USER_OUTFITS = new ServiceData(15, BASE_URL + "/users/%s/outfits");
		/**
		 * Not per user, unlike USER_ITEMS: this one has no placeholder and points at the plain
		 * /items collection. USER_OUTFIT below relates to USER_OUTFITS the same way.
		 */
		public static final ServiceData USER_ITEM = new ServiceData(16, BASE_URL + "/items");
		public static final ServiceData USER_OUTFIT = new ServiceData(17, BASE_URL + "/outfits");
		public static final ServiceData ITEM_IMAGES = new ServiceData(18, BASE_URL + "/item_images");
		public static final ServiceData ITEM_LIKE = new ServiceData(19, BASE_URL + "/item_likes");
		public static final ServiceData ITEM_LIKERS = new ServiceData(20, BASE_URL + "/items/%s/likers");
		public static final ServiceData ITEM_HISTORY = new ServiceData(21, BASE_URL + "/items/%s/history");
		/**
		 * No placeholder, so the request itself has to identify the user or item.
		 */
		public static final ServiceData ITEM_WISHLIST = new ServiceData(22, BASE_URL + "/wishlist");
		public static final ServiceData LIKED_ITEMS = new ServiceData(23, BASE_URL + "/liked_items");
		public static final ServiceData OUTFIT_LIKE = new ServiceData(24, BASE_URL + "/outfit_likes");
		public static final ServiceData OUTFIT_LIKERS = new ServiceData(25, BASE_URL + "/outfits/%s/likers");
		public static final ServiceData OUTFIT_HISTORY = new ServiceData(26, BASE_URL + "/outfits/%s/history");
		public static final ServiceData OUTFIT_ITEMS = new ServiceData(27, BASE_URL + "/outfits/%s/items");
		public static final ServiceData OUTFIT_COVER_PHOTO = new ServiceData(28, BASE_URL + "/outfits/%s/cover_photo");
		public static final ServiceData LIKED_OUTFITS = new ServiceData(29, BASE_URL + "/liked_outfits");
		public static final ServiceData STREETSTYLES = new ServiceData(30, BASE_URL + "/streetstyles");
		/**
		 * The streetstyle id goes before /like.
		 */
		public static final ServiceData LIKE_STREETSTYLE = new ServiceData(31, BASE_URL + "/streetstyles/%s/like");
		public static final ServiceData LIKED_STREETSTYLES = new ServiceData(32, BASE_URL + "/liked_streetstyles");
		public static final ServiceData COMMUNITY_OUTFITS = new ServiceData(33, BASE_URL + "/community_outfits");
		public static final ServiceData SAVED_LOOKS = new ServiceData(34, BASE_URL + "/saved_looks");
		public static final ServiceData STYLES = new ServiceData(35, BASE_URL + "/styles");
		public static final ServiceData COLORS = new ServiceData(36, BASE_URL + "/colors");
		public static final ServiceData BRANDS = new ServiceData(37, BASE_URL + "/brands");
		public static final ServiceData RETAILERS = new ServiceData(38, BASE_URL + "/retailers");
		public static final ServiceData FABRICS = new ServiceData(39, BASE_URL + "/fabrics");
		public static final ServiceData PATTERNS = new ServiceData(40, BASE_URL + "/patterns");
		public static final ServiceData PLACEMENTS = new ServiceData(41, BASE_URL + "/placements");
		public static final ServiceData USER_OUTINGS = new ServiceData(42, BASE_URL + "/outings");
		public static final ServiceData CHECKINS = new ServiceData(43, BASE_URL + "/checkins");
		public static final ServiceData CALENDAR_SYNC = new ServiceData(44, BASE_URL + "/calendar_sync");
		public static final ServiceData LISTS = new ServiceData(45, BASE_URL + "/lists");
		/**
		 * The single placeholder is the list id; the entries that follow build on the same
		 * /lists/%s prefix.
		 */
		public static final ServiceData LISTS_LIST = new ServiceData(46, BASE_URL + "/lists/%s");
		public static final ServiceData LISTS_LIST_ITEM = new ServiceData(47, BASE_URL + "/lists/%s/items");
		/**
		 * Two placeholders, filled by position: list id first, then item id. String.format(url, 7,
		 * 12) gives BASE_URL followed by /lists/7/items/12. Swapping the arguments would address a
		 * different list.
		 */
		public static final ServiceData LISTS_LIST_ITEM_DELETE = new ServiceData(48, BASE_URL + "/lists/%s/items/%s");
		public static final ServiceData LISTS_LIST_OUTFIT = new ServiceData(49, BASE_URL + "/lists/%s/outfits");
		/**
		 * Same order as LISTS_LIST_ITEM_DELETE: list id first, then outfit id.
		 */
		public static final ServiceData LISTS_LIST_OUTFIT_DELETE = new ServiceData(50, BASE_URL + "/lists/%s/outfits/%s");
		public static final ServiceData LISTS_LIST_SHARE = new ServiceData(51, BASE_URL + "/lists/%s/share");
		public static final ServiceData CLOSET_STATS = new ServiceData(52, BASE_URL + "/closet_stats");
		public static final ServiceData BULK_ITEM_UPDATES = new ServiceData(53, BASE_URL + "/bulk_item_updates");
		public static final ServiceData SHARE_TRACKER = new ServiceData(54, BASE_URL + "/shares");
		public static final ServiceData SEARCH_CATALOG_STYLITICS = new ServiceData(55, BASE_URL + "/catalog/search");
		public static final ServiceData CS_PICKS = new ServiceData(56, BASE_URL + "/picks");
		public static final ServiceData RECOMMENDATIONS = new ServiceData(57, BASE_URL + "/recommendations");
		public static final ServiceData REFINEMENT = new ServiceData(58, BASE_URL + "/refinement");
		public static final ServiceData REFINEMENT_OPTIONS = new ServiceData(59, BASE_URL + "/refinement_options");
		public static final ServiceData POSITIONS = new ServiceData(60, BASE_URL + "/positions");
		public static final ServiceData ANNOUNCEMENTS = new ServiceData(61, BASE_URL + "/announcements");
		public static final ServiceData NOTIFICATIONS = new ServiceData(62, BASE_URL + "/notifications");
		/**
		 * The placeholder is the last path segment, so whatever is formatted in forms the end of
		 * the URL.
		 */
		public static final ServiceData FORECAST = new ServiceData(63, BASE_URL + "/forecast/%s");
		/**
		 * The highest id. There are two placeholders: the vote id fills the first, and the option
		 * id fills the second.
		 */
		public static final ServiceData VOTES = new ServiceData(64, BASE_URL + "/votes/%s/options/%s/voters");
	}
}

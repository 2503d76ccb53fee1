/*
 * Models a single announcement, filled from a JSON object by fromJson, which also maps the screen
 * name onto a fixed set of app screens. The id of the latest announcement shown is kept per user
 * as a general setting. getLastShowId reads that setting back and setLastShowId writes it, both
 * through GeneralSettingsModel. A nested comparator orders announcements by id.
 */
package net.valvarex.android.stylitics.data.model;

import java.util.Comparator;
import java.util.Date;

import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.data.DbDataHelper;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementModel {

    private long id;
    private String title;
    private String text;
    /**
     * Raw screen value from the JSON, kept alongside the parsed enum so a value that maps to None
     * can still be read.
     */
    private String screenString;
    private AnnouncmentScreen screen;
    private Date updatedAt;
    private boolean isNew;

    /**
     * Screens an announcement can point to; None covers a missing or unrecognised name.
     */
    public enum AnnouncmentScreen {
	None,
	PlanOutfit, CreateOutfit, AddItem,
	Calendar, Lists, Items, Outfits, Notifications, Chats, ChatsFeatured, FeaturedUsers, TiFH,
	Activity, Profile, Account,
	Settings, InviteFriends, Stats, Shop;
    }

    /**
     * Starts with empty strings and screen None so these getters return non-null values until set;
     * updatedAt stays null and isNew false.
     */
    public AnnouncementModel() {
	title = "";
	text = "";
	screen = AnnouncmentScreen.None;
	screenString = "";
    }

    public long getId() {
	return id;
    }

    public void setId(long id) {
	this.id = id;
    }

    public String getTitle() {
	return title;
    }

    public void setTitle(String title) {
	this.title = title;
    }

    public String getText() {
	return text;
    }

    public void setText(String text) {
	this.text = text;
    }

    public AnnouncmentScreen getAnnouncmentScreen() {
	return screen;
    }

    public void setAnnouncmentScreen(AnnouncmentScreen screen) {
	this.screen = screen;
    }

    public String getScreenString() {
	return screenString;
    }

    public void setScreenString(String screenString) {
	this.screenString = screenString;
    }

    public Date getUpdatedAt() {
	return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
	this.updatedAt = updatedAt;
    }

    public boolean isNew() {
	return isNew;
    }

    public void setNew(boolean isNew) {
	this.isNew = isNew;
    }

    public static AnnouncementModel fromJson(JSONObject data) {
	AnnouncementModel entry = new AnnouncementModel();
	try {
	    // Each field falls back to a default when its key is absent or JSON null: 0 for id, empty
	    // strings for text fields, false for show_new.
	    entry.setId(!data.isNull("id") ? data.getLong("id") : 0);
	    entry.setAnnouncmentScreen(getAnnoucmentScreen(!data.isNull("screen") ? data.getString("screen") : null));
	    entry.setScreenString(!data.isNull("screen") ? data.getString("screen") : "");
	    entry.setText(!data.isNull("text") ? data.getString("text") : "");
	    entry.setTitle(!data.isNull("title") ? data.getString("title") : "");
	    entry.setNew(!data.isNull("show_new") ? data.getBoolean("show_new") : false);
	    // A missing updated_at falls back to the moment of parsing.
	    entry.setUpdatedAt(data.has("updated_at") ? Utils.dateFromLongString(data.getString("updated_at")) : new Date());
	} catch (JSONException e) {
	    // Parse errors are only logged, so the caller still receives the entry with whatever
	    // fields were set before the failure.
	    e.printStackTrace();
	}
	return entry;
    }

    /**
     * Compares the lowercased name against each known label in turn. For example, "Today In
     * Fashion History" becomes TiFH, while null or unmatched text such as "home" gives None. The
     * label "chats_featured" uses an underscore where the other multiword labels use spaces.
     */
    public static AnnouncmentScreen getAnnoucmentScreen(String screen) {
	return
		screen == null ? AnnouncmentScreen.None :
			"plan outfit".equals(screen.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? AnnouncmentScreen.PlanOutfit :
				"create outfit".equals(screen.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? AnnouncmentScreen.CreateOutfit :
					"add item".equals(screen.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? AnnouncmentScreen.AddItem :
						"calendar".equals(screen.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? AnnouncmentScreen.Calendar :
							"lists".equals(screen.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? AnnouncmentScreen.Lists :
								"items".equals(screen.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? AnnouncmentScreen.Items :
									"outfits".equals(screen.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? AnnouncmentScreen.Outfits :
										"notifications".equals(screen.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? AnnouncmentScreen.Notifications :
											"chats".equals(screen.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? AnnouncmentScreen.Chats :
												"chats_featured".equals(screen.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? AnnouncmentScreen.ChatsFeatured :
													"featured users".equals(screen.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? AnnouncmentScreen.FeaturedUsers :
														"today in fashion history".equals(screen.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? AnnouncmentScreen.TiFH :
															"activity".equals(screen.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? AnnouncmentScreen.Activity :
																"profile".equals(screen.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? AnnouncmentScreen.Profile :
																	"account".equals(screen.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? AnnouncmentScreen.Account :
																		"settings".equals(screen.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? AnnouncmentScreen.Settings :
																			"invite friends".equals(screen.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? AnnouncmentScreen.InviteFriends :
																				"stats".equals(screen.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? AnnouncmentScreen.Stats :
																					"shop".equals(screen.toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? AnnouncmentScreen.Shop :
																						AnnouncmentScreen.None;
    }

    /**
     * Returns 0 when the setting is missing, has a non-positive id, or holds text that does not
     * parse as a long; for example, a stored value of "42" gives 42.
     */
    public static long getLastShowId(DbDataHelper db, long userId) {
	long lastAnnouncementIdShow = 0;

	GeneralSettingsModel setting = GeneralSettingsModel.selectSetting(db, userId, "announcement_id_shown");
	if (setting != null && setting.getId() > 0) {
	    try {
		lastAnnouncementIdShow = Long.valueOf(setting.getValue());
	    } catch (NumberFormatException e) {
		e.printStackTrace();
	    }
	}

	return lastAnnouncementIdShow;
    }

    public static long setLastShowId(DbDataHelper db, long userId, long id) {
	// Stores the id as its decimal string and returns whatever saveSetting returns.
	return GeneralSettingsModel.saveSetting(db, userId, "announcement_id_shown", "" + id);
    }

    public static class AnnouncementComparator implements Comparator<AnnouncementModel> {
	@Override
	public int compare(AnnouncementModel lhs, AnnouncementModel rhs) {
	    // A negative result puts lhs first, so sorting with this runs from lowest to highest id;
	    // for example, ids 3 and 7 give -4.
	    return (int) (lhs.getId() - rhs.getId());
	}
    }
}

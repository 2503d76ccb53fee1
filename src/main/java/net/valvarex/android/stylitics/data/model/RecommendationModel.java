/*
 * Represents one recommended outfit as an ILook, with owner details, counts, text fields, linked
 * item ids, tag lists and, optionally, the full closet items. Instances come either from a
 * database Cursor (fromCursor) or from a JSON object (fromJson). Both create a fresh object, fill
 * it through the setters, and share OutfitModel.setTags for tags and the private setItems for
 * closet items, which runs only when populateItems is true. The two sources use different names
 * for the same data, for example the column count_likes versus the JSON key like_count. Parsing
 * failures are printed and swallowed, so callers always get an object, possibly only partly
 * filled.
 */
package net.valvarex.android.stylitics.data.model;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendationModel implements ILook {
    @Override
    public String getLookType() {
        // This is a fixed type tag for every instance and does not depend on any field.
        return "Outfit";
    }

    private long id = 0;
    private long forUserId = 0;
    private long userId = 0;
    private String userName = "";
    /**
     * Defaults to Female. fromCursor also uses Female for any gender value other than male, while
     * fromJson can set Unspecified instead.
     */
    private UserModel.Gender gender = UserModel.Gender.Female;
    private String userNameFirst = "";
    private String userNameLast = "";
    private String userAvatarUrl = "";
    private int likeCount = 0;
    private int wearingCount = 0;
    /**
     * createdAt and updatedAt stay null on a bare instance. Both factory methods set them, using
     * an empty string when the source lacks them.
     */
    private String createdAt;
    private String updatedAt;
    private String keywords = "";
    private String description = "";
    private String imageUrl = "";
    private String coverPhotoUrl = "";
    /**
     * Null on a bare instance. fromCursor always sets it, using the current time when there is no
     * sync_date column, while fromJson never sets it.
     */
    private Date syncDate;

    /**
     * setItems appends to this list rather than replacing it. itemIds is filled separately from
     * closetItems, so the two lists can differ in size.
     */
    private ArrayList<ClosetItemModel> closetItems = new ArrayList<ClosetItemModel>();
    private ArrayList<Long> itemIds = new ArrayList<Long>();

    /**
     * The four tag lists start empty, so a look whose tags were never set returns empty lists
     * rather than null from the getters.
     */
    private ArrayList<String> weatherTags = new ArrayList<String>();
    private ArrayList<String> temperatureTags = new ArrayList<String>();
    private ArrayList<String> occasionTags = new ArrayList<String>();
    private ArrayList<String> customTags = new ArrayList<String>();

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public long getForUserId() {
        return forUserId;
    }

    public void setForUserId(long forUserId) {
        this.forUserId = forUserId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserAvatarUrl() {
        return userAvatarUrl;
    }

    public void setUserAvatarUrl(String userAvatarUrl) {
        this.userAvatarUrl = userAvatarUrl;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getWearingCount() {
        return wearingCount;
    }

    public void setWearingCount(int wearingCount) {
        this.wearingCount = wearingCount;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public String getKeywords() {
        return keywords;
    }

    @Override
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCoverPhotoUrl() {
        return coverPhotoUrl;
    }

    public void setCoverPhotoUrl(String coverPhotoUrl) {
        this.coverPhotoUrl = coverPhotoUrl;
    }

    public UserModel.Gender getGender() {
        return gender;
    }

    public void setGender(  UserModel.Gender gender) {
        this.gender = gender;
    }

    public String getUserNameFirst() {
        return userNameFirst;
    }

    public void setUserNameFirst(String userNameFirst) {
        this.userNameFirst = userNameFirst;
    }

    public String getUserNameLast() {
        return userNameLast;
    }

    public void setUserNameLast(String userNameLast) {
        this.userNameLast = userNameLast;
    }

    public String getUserNameFull() {
        // Joins first and last name with a space and trims the result, so a missing part leaves no
        // stray space. For example, first name Ann with an empty last name gives Ann, and two
        // empty parts give an empty string.
        return (getUserNameFirst() + " " + getUserNameLast()).trim();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    public ArrayList<ClosetItemModel> getClosetItems() {
        return closetItems;
    }

    public void setClosetItems(ArrayList<ClosetItemModel> closetItems) {
        this.closetItems = closetItems;
    }

    public ArrayList<Long> getItemIds() {
        return itemIds;
    }

    public void setItemIds(ArrayList<Long> itemIds) {
        this.itemIds = itemIds;
    }

    @Override
    public ArrayList<String> getWeatherTags() {
        return weatherTags;
    }

    @Override
    public void setWeatherTags(ArrayList<String> weatherTags) {
        this.weatherTags = weatherTags;
    }

    @Override
    public ArrayList<String> getTemperatureTags() {
        return temperatureTags;
    }

    @Override
    public void setTemperatureTags(ArrayList<String> temperatureTags) {
        this.temperatureTags = temperatureTags;
    }

    @Override
    public ArrayList<String> getOccasionTags() {
        return occasionTags;
    }

    @Override
    public void setOccasionTags(ArrayList<String> occasionTags) {
        this.occasionTags = occasionTags;
    }

    @Override
    public ArrayList<String> getCustomTags() {
        return customTags;
    }

    @Override
    public void setCustomTags(ArrayList<String> customTags) {
        this.customTags = customTags;
    }

    /**
     * Builds a look from the cursor's current row, so the caller must position the cursor first.
     * Every column is optional, and an absent one leaves 0, an empty string or the Female default.
     * populateItems decides whether the json_items column is parsed into closet items.
     */
    public static RecommendationModel fromCursor(Cursor c, boolean populateItems) {
        RecommendationModel entry = new RecommendationModel();

        entry.setId(c.getColumnIndex("_id") >= 0 ? c.getLong(c.getColumnIndex("_id")) : 0);
        entry.setForUserId(c.getColumnIndex("for_user_id") >= 0 ? c.getLong(c.getColumnIndex("for_user_id")) : 0);
        entry.setUserId(c.getColumnIndex("user_id") >= 0 ? c.getLong(c.getColumnIndex("user_id")) : 0);
        entry.setUserName(c.getColumnIndex("user_name") >= 0 ? Helper.getString(c, "user_name") : "");
        String gender = c.getColumnIndex("gender") >= 0 ?
                Helper.getString(c, "gender") : "";
        // The match ignores case, so MALE or Male gives Male. Anything else, including a missing
        // column or an empty value, gives Female.
        entry.setGender("male".equalsIgnoreCase(gender) ? UserModel.Gender.Male : UserModel.Gender.Female);
        entry.setUserNameFirst(c.getColumnIndex("user_name_first") >= 0 ? Helper.getString(c, "user_name_first") : "");
        entry.setUserNameLast(c.getColumnIndex("user_name_last") >= 0 ? Helper.getString(c, "user_name_last") : "");
        entry.setUserName(c.getColumnIndex("user_name") >= 0 ? Helper.getString(c, "user_name") : "");
        entry.setUserAvatarUrl(c.getColumnIndex("user_avatar_url") >= 0 ? Helper.getString(c, "user_avatar_url") : "");
        entry.setLikeCount(c.getColumnIndex("count_likes") >= 0 ? c.getInt(c.getColumnIndex("count_likes")) : 0);
        entry.setWearingCount(c.getColumnIndex("count_wearings") >= 0 ? c.getInt(c.getColumnIndex("count_wearings")) : 0);
        entry.setCreatedAt(c.getColumnIndex("created_at") >= 0 ? Helper.getString(c, "created_at") : "");
        entry.setUpdatedAt(c.getColumnIndex("updated_at") >= 0 ? Helper.getString(c, "updated_at") : "");
        entry.setKeywords(c.getColumnIndex("keywords") >= 0 ? Helper.getString(c, "keywords") : "");
        entry.setDescription(c.getColumnIndex("description") >= 0 ? Helper.getString(c, "description") : "");
        entry.setImageUrl(c.getColumnIndex("image_url") >= 0 ? Helper.getString(c, "image_url") : "");
        entry.setCoverPhotoUrl(c.getColumnIndex("cover_photo_url") >= 0 ? Helper.getString(c, "cover_photo_url") : "");
        // Unlike the other columns, a missing sync_date falls back to the current time rather than
        // to an empty value.
        entry.setSyncDate(c.getColumnIndex("sync_date") >= 0 ? Utils.dateFromSqlDateTime(c.getString(c.getColumnIndex("sync_date"))) : new Date());

        if (c.getColumnIndex("item_ids") >= 0) {
            String listStr = Helper.getString(c, "item_ids");
            // Splits on commas along with any surrounding whitespace, so "12 , 7,3" yields 12, 7
            // and 3.
            ArrayList<String> tmpStrList = new ArrayList<String>(Arrays.asList(listStr.split("\\s*,\\s*")));
            ArrayList<Long> itemIds = new ArrayList<Long>();
            // An empty string skips parsing and leaves the initial empty id list in place.
            if (!"".equals(listStr) && listStr != null) {
                try {
                    // A token that is not a number stops the loop at that point. For "5,x,9" only
                    // 5 is kept, and that shortened list is still stored.
                    for (String s : tmpStrList) {
                        itemIds.add(Long.valueOf(s));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                entry.setItemIds(itemIds);
            }
        }

        // Tags are stored as a JSON object string, and an empty or missing value skips setTags.
        // Any exception from parsing or from setTags is caught, so the rest of the row still
        // loads.
        try {
            if (c.getColumnIndex("json_tags") >= 0) {
                String strJson = c.getString(c.getColumnIndex("json_tags"));

                if (!TextUtils.isEmpty(strJson)) {
                    OutfitModel.setTags(new JSONObject(strJson), entry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Closet items are parsed only on request. setItems copies userId, which has already
            // been set above.
            if (populateItems && c.getColumnIndex("json_items") >= 0) {
                String strJson = c.getString(c.getColumnIndex("json_items"));

                if (!TextUtils.isEmpty(strJson)) {
                    setItems(new JSONArray(strJson), entry);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return entry;
    }

    /**
     * Builds a look from a JSON object. isNull is true for both a missing key and a JSON null, so
     * such fields keep their 0 or empty defaults. forUserId and syncDate are not read here and
     * stay at 0 and null.
     */
    public static RecommendationModel fromJson(JSONObject data, boolean populateItems) {
        RecommendationModel entry = new RecommendationModel();

        try {
            entry.setId(!data.isNull("id") ? data.getLong("id") : 0);
            entry.setUserId(!data.isNull("user_id") ? data.getLong("user_id") : 0);
            entry.setUserName(!data.isNull("user_username") ? data.getString("user_username") : "");
            // Unlike fromCursor, a missing gender gives Unspecified. A present value is lowercased
            // with StyliticsCommon.DEFAULT_LOCALE, and only male maps to Male; every other value
            // maps to Female.
            entry.setGender(!data.isNull("gender") ?
                    ("male".equals(data.getString("gender").toLowerCase(StyliticsCommon.DEFAULT_LOCALE))
                            ? UserModel.Gender.Male : UserModel.Gender.Female)
                    : UserModel.Gender.Unspecified);
            entry.setUserNameFirst(!data.isNull("user_first_name") ? data.getString("user_first_name") : "");
            entry.setUserNameLast(!data.isNull("user_last_name") ? data.getString("user_last_name") : "");
            entry.setUserAvatarUrl(!data.isNull("user_avatar_url") ? data.getString("user_avatar_url") : "");
            entry.setLikeCount(!data.isNull("like_count") ? data.getInt("like_count") : 0);
            entry.setWearingCount(!data.isNull("wearings_count") ? data.getInt("wearings_count") : 0);
            entry.setCreatedAt(!data.isNull("created_at") ? data.getString("created_at") : "");
            entry.setUpdatedAt(!data.isNull("updated_at") ? data.getString("updated_at") : "");
            entry.setKeywords(!data.isNull("keywords") ? data.getString("keywords") : "");
            entry.setDescription(!data.isNull("description") ? data.getString("description") : "");
            entry.setImageUrl(!data.isNull("image_url") ? data.getString("image_url") : "");
            entry.setCoverPhotoUrl(!data.isNull("cover_image_url") ? data.getString("cover_image_url") : "");
            if (!data.isNull("item_ids")) {
                JSONArray itemIds = data.getJSONArray("item_ids");
                ArrayList<Long> tmpIds = new ArrayList<Long>();
                // An empty array leaves the initial empty id list. A non-numeric element throws
                // JSONException, which ends the whole parse at that point.
                if (itemIds != null && itemIds.length() > 0) {
                    for (int i = 0; i < itemIds.length(); i++) {
                        tmpIds.add(itemIds.getLong(i));
                    }
                    entry.setItemIds(tmpIds);
                }
            }

            // setTags is called even when there is no tags key, in which case it receives an empty
            // object.
            OutfitModel.setTags(!data.isNull("tags") ? data.getJSONObject("tags") : new JSONObject(), entry);

            // Items are parsed last, so setItems can copy the already-parsed userId onto each
            // closet item.
            if (populateItems && !data.isNull("items"))
                setItems(data.getJSONArray("items"), entry);
        } catch (JSONException e) {
            // Any JSONException skips all remaining fields, and the partly filled entry is still
            // returned.
            e.printStackTrace();
        }

        return entry;

    }

    /**
     * Turns each array element into a ClosetItemModel (id, name, default and large image URLs,
     * affiliate link) and appends it to the recommendation's existing list, so calling this twice
     * on the same object duplicates the items. Each item takes the recommendation's userId, which
     * must therefore be set first. A non-object element or a bad value stops the loop, and the
     * items added before it are kept.
     */
    private static void setItems(JSONArray jsonArray, RecommendationModel recommendation) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                ClosetItemModel closetItem = new ClosetItemModel();

                closetItem.setId(!jsonObject.isNull("id") ? jsonObject.getLong("id") : 0);
                closetItem.setTitle(!jsonObject.isNull("name") ? jsonObject.getString("name") : "");
                closetItem.setImageUrl(!jsonObject.isNull("closet_default_image_url") ? jsonObject.getString("closet_default_image_url") : "");
                closetItem.setLargeImageUrl(!jsonObject.isNull("large_image_url") ? jsonObject.getString("large_image_url") : "");
                closetItem.setAffiliateLink(!jsonObject.isNull("affiliate_link") ? jsonObject.getString("affiliate_link") : "");
                closetItem.setUserId(recommendation.getUserId());

                recommendation.getClosetItems().add(closetItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Represents an outfit and converts it between three forms: a row of a local database Cursor
 * (fromCursor), a server JSON object (fromJson), and form parameters on an outgoing HttpRequest
 * (toHttpRequest, which finishes through tagsToHttpRequest). Both readers fill the four tag lists
 * through setTags, which accepts any ILook, and tagsToJSONObject writes the same four keys back
 * out. Item membership is held twice, as raw itemIds and as closetItems, and
 * setClosetItemsForCollage builds placeholder ClosetItemModel entries from the ids. Getters return
 * the live lists, so callers that change them change this model.
 */
package net.valvarex.android.stylitics.data.model;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutfitModel implements ILook {
    /**
     * fromJson reads imageUrl under this key.
     */
    public static final String JSON_KEY_IMAGE_URL = "collage_image_url";
    private long id = 0;
    private long userId;
    private String title = "";
    private String description = "";
    private int likeCount = 0;
    private int wearingCount = 0;
    private int extraWearingCount = 0;
    private int commentsCount = 0;
    private int sharesCount = 0;
    private String lastWornDate;
    private String createdAt;
    private boolean isPublic = true;
    private boolean isFavourite = false;
    private String imageUrl = "";
    private String coverPhotoUrl = "";
    private String keywords = "";
    private boolean isCoverShowing = true;
    /**
     * toHttpRequest sends ids from closetItems when that list is non-empty and falls back to
     * itemIds otherwise.
     */
    private ArrayList<ClosetItemModel> closetItems = new ArrayList<ClosetItemModel>();
    private ArrayList<Long> itemIds = new ArrayList<Long>();

    /**
     * The four tag lists start empty and non-null, so the tag writers can call size() and iterate
     * without null checks as long as no setter stores null.
     */
    private ArrayList<String> weatherTags = new ArrayList<String>();
    private ArrayList<String> temperatureTags = new ArrayList<String>();
    private ArrayList<String> occasionTags = new ArrayList<String>();
    private ArrayList<String> customTags = new ArrayList<String>();
    /**
     * Stays null unless fromJson finds a non-null "user" key.
     */
    private UserShortModel user = null;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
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

    public int getExtraWearingCount() {
        return extraWearingCount;
    }

    public void setExtraWearingCount(int extraWearingCount) {
        this.extraWearingCount = extraWearingCount;
    }

    public String getLastWornDate() {
        return lastWornDate;
    }

    public void setLastWornDate(String lastWornDate) {
        this.lastWornDate = lastWornDate;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public void setFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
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

    public ArrayList<ClosetItemModel> getClosetItems() {
        return closetItems;
    }

    public void setClosetItems(ArrayList<ClosetItemModel> closetItems) {
        this.closetItems = closetItems;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public int getSharesCount() {
        return sharesCount;
    }

    public void setSharesCount(int sharesCount) {
        this.sharesCount = sharesCount;
    }

    /**
     * Always returns the constant "Outfit".
     */
    @Override
    public String getLookType() {
        return "Outfit";
    }

    @Override
    public String getKeywords() {
        return this.keywords;
    }

    @Override
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public boolean isCoverShowing() {
        return isCoverShowing;
    }

    public void setCoverShowing(boolean isCoverShowing) {
        this.isCoverShowing = isCoverShowing;
    }

    public UserShortModel getUser() {
        return user;
    }

    public void setUser(UserShortModel user) {
        this.user = user;
    }

    /**
     * Set only by fromCursor, which uses the current time when the row has no sync_date column.
     */
    private Date syncDate;

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    /**
     * Every column is optional: getColumnIndex gives -1 when the cursor's projection lacks it, and
     * the field then gets 0, "" or false. A missing is_public column therefore yields false even
     * though the field itself starts as true.
     */
    public static OutfitModel fromCursor(Cursor c){
        OutfitModel entry = new OutfitModel();
        entry.setId(c.getColumnIndex("_id")>=0?c.getLong(c.getColumnIndex("_id")):0);
        entry.setTitle(c.getColumnIndex("title")>=0?Helper.getString(c, "title"):"");
        entry.setDescription(c.getColumnIndex("description")>=0?Helper.getString(c, "description"):"");
        entry.setUserId(c.getColumnIndex("user_id")>=0?c.getLong(c.getColumnIndex("user_id")):0);
        entry.setCreatedAt(c.getColumnIndex("created")>=0?Helper.getString(c, "created"):"");
        entry.setLastWornDate(c.getColumnIndex("last_worn_date")>=0?Helper.getString(c, "last_worn_date"):"");
        entry.setPublic(c.getColumnIndex("is_public")>=0?Helper.getBoolean(c, "is_public"):false);
        entry.setFavourite(c.getColumnIndex("is_favorite")>=0?Helper.getBoolean(c, "is_favorite"):false);
        entry.setLikeCount(c.getColumnIndex("count_likes")>=0?c.getInt(c.getColumnIndex("count_likes")):0);
        entry.setWearingCount(c.getColumnIndex("count_wearings")>=0?c.getInt(c.getColumnIndex("count_wearings")):0);
        entry.setExtraWearingCount(c.getColumnIndex("count_wearings_extra")>=0?c.getInt(c.getColumnIndex("count_wearings_extra")):0);
        entry.setSharesCount(c.getColumnIndex("count_shares")>=0?c.getInt(c.getColumnIndex("count_shares")):0);
        entry.setCommentsCount(c.getColumnIndex("count_comments")>=0?c.getInt(c.getColumnIndex("count_comments")):0);
        entry.setImageUrl(c.getColumnIndex("image_url")>=0?c.getString(c.getColumnIndex("image_url")):"");
        entry.setCoverPhotoUrl(c.getColumnIndex("cover_photo_url")>=0?c.getString(c.getColumnIndex("cover_photo_url")):"");
        // sync_date is stored as SQL datetime text and parsed back into a Date here.
        entry.setSyncDate(c.getColumnIndex("sync_date")>=0? Utils.dateFromSqlDateTime(c.getString(c.getColumnIndex("sync_date"))) : new Date());
        // item_ids is stored as one comma-separated string; the split pattern also consumes spaces
        // around each comma, so "3, 5 ,8" yields 3, 5 and 8.
        if(c.getColumnIndex("item_ids")>=0){
            String listStr = Helper.getString(c, "item_ids");
            ArrayList<String> tmpStrList = new ArrayList<String>(Arrays.asList(listStr.split("\\s*,\\s*")));
            ArrayList<Long> itemIds = new ArrayList<Long>();
            // Splitting "" gives one empty element, which Long.valueOf would reject, so an empty
            // string leaves the default empty list in place.
            if(!"".equals(listStr) && listStr != null) {
                try{
                    for(String s : tmpStrList)
                        itemIds.add(Long.valueOf(s));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                entry.setItemIds(itemIds);
            }
        }
        // json_tags holds a JSON object with the keys setTags reads; malformed JSON is caught
        // below and leaves all tag lists empty.
        try {
            if(c.getColumnIndex("json_tags") >= 0) {
                String strJson = c.getString(c.getColumnIndex("json_tags"));
                if(!TextUtils.isEmpty(strJson)) {
                    JSONObject obj = new JSONObject(strJson);
                    setTags(obj, entry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entry;
    }

    /**
     * The JSON keys differ from the cursor columns (name for title, public, favorite,
     * wearings_count and so on); each absent or null key falls back to 0, "" or false, so "public"
     * also defaults to false here.
     */
    public static OutfitModel fromJson(JSONObject data){
        OutfitModel entry = new OutfitModel();
        try{
            entry.setId(!data.isNull("id")?data.getLong("id"):0);
            entry.setTitle(!data.isNull("name")?data.getString("name"):"");
            entry.setDescription(!data.isNull("description")?data.getString("description"):"");
            entry.setUserId(!data.isNull("user_id")?data.getLong("user_id"):0);
            entry.setCreatedAt(!data.isNull("created_at")?data.getString("created_at"):"");
            entry.setLastWornDate(!data.isNull("last_worn_date")?data.getString("last_worn_date"):"");
            entry.setPublic(!data.isNull("public")?data.getBoolean("public"):false);
            entry.setFavourite(!data.isNull("favorite")?data.getBoolean("favorite"):false);
            entry.setLikeCount(!data.isNull("like_count")?data.getInt("like_count"):0);
            entry.setWearingCount(!data.isNull("wearings_count")?data.getInt("wearings_count"):0);
            entry.setExtraWearingCount(!data.isNull("extra_wearings_count")?data.getInt("extra_wearings_count"):0);
            entry.setCommentsCount(!data.isNull("comments_count")?data.getInt("comments_count"):0);
            entry.setSharesCount(!data.isNull("shares_count")?data.getInt("shares_count"):0);
            entry.setImageUrl(!data.isNull(JSON_KEY_IMAGE_URL)?data.getString(JSON_KEY_IMAGE_URL):"");
            entry.setCoverPhotoUrl(!data.isNull("cover_image_url")?data.getString("cover_image_url"):"");
            entry.setKeywords(!data.isNull("keywords")?data.getString("keywords"):"");

            // The id list is replaced only by a non-empty array; an empty array leaves the default
            // empty list.
            if(!data.isNull("item_ids")){
                JSONArray itemIds = data.getJSONArray("item_ids");
                ArrayList<Long> tmpIds = new ArrayList<Long>();
                if(itemIds != null)
                    if(itemIds.length() > 0){
                        for(int i=0; i < itemIds.length(); i++)
                            tmpIds.add(itemIds.getLong(i));
                        entry.setItemIds(tmpIds);
                    }
            }

            // A missing "tags" key becomes an empty object, so setTags changes nothing and the
            // lists stay empty.
            setTags(!data.isNull("tags") ? data.getJSONObject("tags") : new JSONObject(), entry);

            if(!data.isNull("user"))
                entry.setUser(UserShortModel.fromJson(data.getJSONObject("user")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entry;
    }

    /**
     * Counts null, "" and the text "null" in any letter case as empty, so setTags drops such tags.
     */
    public static boolean isEmptyStr(String str){
        return TextUtils.isEmpty(str) || "null".equalsIgnoreCase(str);
    }
    /**
     * Each of the four keys is handled on its own: an absent or null key leaves that list on the
     * target untouched, not cleared, while a present array replaces it with its non-empty entries,
     * e.g. ["rain", "", "null", "snow"] becomes ["rain", "snow"]. If one key holds something other
     * than an array, its list is left unchanged and the remaining keys are still processed.
     */
    public static void setTags(JSONObject tagsObj, ILook outfitModel){
        if(!tagsObj.isNull("weather_tags")){
            try {
                JSONArray arrTags = tagsObj.getJSONArray("weather_tags");
                ArrayList<String> tmpTags = new ArrayList<String>();
                if(arrTags != null)
                    if(arrTags.length() > 0){
                        for(int i=0; i < arrTags.length(); i++)
                            if(!isEmptyStr(arrTags.getString(i)))
                                tmpTags.add(arrTags.getString(i));
                    }
                outfitModel.setWeatherTags(tmpTags);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(!tagsObj.isNull("temperature_tags")){
            try {
                JSONArray arrTags = tagsObj.getJSONArray("temperature_tags");
                ArrayList<String> tmpTags = new ArrayList<String>();
                if(arrTags != null)
                    if(arrTags.length() > 0){
                        for(int i=0; i < arrTags.length(); i++)
                            if(!isEmptyStr(arrTags.getString(i)))
                                tmpTags.add(arrTags.getString(i));
                    }
                outfitModel.setTemperatureTags(tmpTags);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(!tagsObj.isNull("occasion_tags")){
            try {
                JSONArray arrTags = tagsObj.getJSONArray("occasion_tags");
                ArrayList<String> tmpTags = new ArrayList<String>();
                if(arrTags != null)
                    if(arrTags.length() > 0){
                        for(int i=0; i < arrTags.length(); i++)
                            if(!isEmptyStr(arrTags.getString(i)))
                                tmpTags.add(arrTags.getString(i));
                    }
                outfitModel.setOccasionTags(tmpTags);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(!tagsObj.isNull("custom_tags")){
            try {
                JSONArray arrTags = tagsObj.getJSONArray("custom_tags");
                ArrayList<String> tmpTags = new ArrayList<String>();
                if(arrTags != null)
                    if(arrTags.length() > 0){
                        for(int i=0; i < arrTags.length(); i++)
                            if(!isEmptyStr(arrTags.getString(i)))
                                tmpTags.add(arrTags.getString(i));
                    }
                outfitModel.setCustomTags(tmpTags);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always writes all four keys, with an empty array for an empty list, in the layout setTags
     * reads, so passing its result to setTags for another ILook copies the tags, minus empty
     * entries.
     */
    public static JSONObject tagsToJSONObject(ILook outfit){
        JSONObject obj = new JSONObject();
        JSONArray weatherTags = new JSONArray();
        for(String tag : outfit.getWeatherTags())
            weatherTags.put(tag);
        JSONArray temperatureTags = new JSONArray();
        for(String tag : outfit.getTemperatureTags())
            temperatureTags.put(tag);
        JSONArray occasionTags = new JSONArray();
        for(String tag : outfit.getOccasionTags())
            occasionTags.put(tag);
        JSONArray customTags = new JSONArray();
        for(String tag : outfit.getCustomTags())
            customTags.put(tag);
        try {
            obj.put("weather_tags",weatherTags);
            obj.put("temperature_tags",temperatureTags);
            obj.put("occasion_tags",occasionTags);
            obj.put("custom_tags",customTags);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Parameters use bracketed names under "outfit", and source_app is fixed to "Android".
     */
    public static HttpRequest toHttpRequest(OutfitModel outfit, HttpRequest request){
        request.setParameter("outfit[favorite]", outfit.isFavourite());
        request.setParameter("outfit[public]", outfit.isPublic());
        request.setParameter("outfit[name]", outfit.getTitle());
        request.setParameter("outfit[description]", outfit.getDescription());
        request.setParameter("outfit[source_app]", "Android");
        // closetItems takes precedence; itemIds is sent only when there are no closet items, and
        // each id becomes its own "outfit[item_ids][]" parameter.
        if(outfit.getClosetItems() != null && outfit.getClosetItems().size() > 0){
            for(ClosetItemModel model : outfit.getClosetItems())
                request.setParameter("outfit[item_ids][]", model.getId());
        }else if(outfit.getItemIds() != null && outfit.getItemIds().size() > 0){
            for(Long itemId : outfit.getItemIds())
                request.setParameter("outfit[item_ids][]", itemId);
        }
        return tagsToHttpRequest(outfit, request);
    }

    /**
     * An empty category is sent as its bare key without the "[]" suffix and with a null value
     * instead of being left out; a non-empty one sends one "[]" parameter per tag.
     */
    public static HttpRequest tagsToHttpRequest(OutfitModel outfit, HttpRequest request){
        if(outfit.getWeatherTags().size() == 0) {
            request.setParameter("outfit[tags][weather_tags]", (String)null);
        } else {
            for(String tag : outfit.getWeatherTags())
                request.setParameter("outfit[tags][weather_tags][]", tag);
        }
        if(outfit.getTemperatureTags().size() == 0) {
            request.setParameter("outfit[tags][temperature_tags]", (String)null);
        } else {
            for(String tag : outfit.getTemperatureTags())
                request.setParameter("outfit[tags][temperature_tags][]", tag);
        }
        if(outfit.getOccasionTags().size() == 0) {
            request.setParameter("outfit[tags][occasion_tags]", (String)null);
        } else {
            for(String tag : outfit.getOccasionTags())
                request.setParameter("outfit[tags][occasion_tags][]", tag);
        }
        if(outfit.getCustomTags().size() == 0) {
            request.setParameter("outfit[tags][custom_tags]", (String)null);
        } else {
            for(String tag : outfit.getCustomTags())
                request.setParameter("outfit[tags][custom_tags][]", tag);
        }

        return request;
    }

    /**
     * Each built item's image URL is the USER_ITEM service URL, then "/", the id,
     * "/image?auth_token=" and the token, so id 42 gives ".../42/image?auth_token=" followed by
     * the token.
     */
    public static void setClosetItemsForCollage(OutfitModel outfit, boolean isPublic, String authToken){
        if(isPublic){
            // Rebuild the whole list from the item ids
            outfit.getClosetItems().clear();
            // Clearing first discards whatever data the existing ClosetItemModel entries held and
            // leaves only id and image URL.
            for(Long long1 : outfit.getItemIds()){
                ClosetItemModel tmpItem = new ClosetItemModel();
                tmpItem.setId(long1);
                tmpItem.setImageUrl(StyliticsCommon.Services.USER_ITEM.url+"/"+long1+"/image?auth_token="+authToken);
                outfit.getClosetItems().add(tmpItem);
            }
        }else {
            // Only add the items whose ids are not in the list yet
            if(outfit.getClosetItems().size() != outfit.getItemIds().size()){
                // Collecting existing ids in a set makes each membership check in the loop below
                // constant-time.
                Set<java.lang.Long> tmpSetItemIds = new HashSet<Long>();
                for(ClosetItemModel closetItem : outfit.getClosetItems()){
                    tmpSetItemIds.add(closetItem.getId());
                }
                for(Long long1 : outfit.getItemIds()){
                    if(!tmpSetItemIds.contains(long1)){
                        ClosetItemModel tmpItem = new ClosetItemModel();
                        tmpItem.setId(long1);
                        tmpItem.setImageUrl(StyliticsCommon.Services.USER_ITEM.url+"/"+long1+"/image?auth_token="+authToken);
                        outfit.getClosetItems().add(tmpItem);
                    }
                }
            }
        }
    }
}

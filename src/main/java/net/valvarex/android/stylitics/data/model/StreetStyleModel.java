/*
 * Represents one street style look as an ILook: source details, keywords, a like count, an outfit
 * type, two image URLs and four tag lists. fromJson builds an instance from a JSON object one
 * field at a time. It then passes the nested tags object, together with the new entry, to
 * OutfitModel.setTags. userId and syncDate are not read from JSON and keep their defaults until
 * they are set separately.
 */
package net.valvarex.android.stylitics.data.model;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class StreetStyleModel implements ILook {
    private long id;
    private long userId = 0;
    private String sourceLink = "";
    private String sourceName = "";
    private String keywords = "";
    private int likeCount;
    private String outfitType = "";
    private String largeImageUrl = "";
    private String smallImageUrl = "";

    /**
     * Null until setSyncDate is called; fromJson does not set it.
     */
    private Date syncDate;

    // tags
    private ArrayList<String> weatherTags = new ArrayList<String>();
    /**
     * Each tag list starts empty. Its getter returns the live list, and its setter replaces the
     * list by reference.
     */
    private ArrayList<String> temperatureTags = new ArrayList<String>();
    private ArrayList<String> occasionTags = new ArrayList<String>();
    private ArrayList<String> customTags = new ArrayList<String>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getSourceLink() {
        return sourceLink;
    }

    public void setSourceLink(String sourceLink) {
        this.sourceLink = sourceLink;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public String getOutfitType() {
        return outfitType;
    }

    public void setOutfitType(String outfitType) {
        this.outfitType = outfitType;
    }

    public String getLargeImageUrl() {
        return largeImageUrl;
    }

    public void setLargeImageUrl(String largeImageUrl) {
        this.largeImageUrl = largeImageUrl;
    }

    public String getSmallImageUrl() {
        return smallImageUrl;
    }

    public void setSmallImageUrl(String smallImageUrl) {
        this.smallImageUrl = smallImageUrl;
    }

    public ArrayList<String> getWeatherTags() {
        return weatherTags;
    }

    public void setWeatherTags(ArrayList<String> weatherTags) {
        this.weatherTags = weatherTags;
    }

    public ArrayList<String> getTemperatureTags() {
        return temperatureTags;
    }

    public void setTemperatureTags(ArrayList<String> temperatureTags) {
        this.temperatureTags = temperatureTags;
    }

    public ArrayList<String> getOccasionTags() {
        return occasionTags;
    }

    public void setOccasionTags(ArrayList<String> occasionTags) {
        this.occasionTags = occasionTags;
    }

    public ArrayList<String> getCustomTags() {
        return customTags;
    }

    public void setCustomTags(ArrayList<String> customTags) {
        this.customTags = customTags;
    }

    public String getLookType() {
        // Returns the fixed label "Streetstyle" for every instance, whatever its field values.
        return "Streetstyle";
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }


    //region parse returned data
    public static StreetStyleModel fromJson(JSONObject data) {
        // Starts from the field defaults, so anything not set below keeps 0, an empty string or an
        // empty tag list.
        StreetStyleModel entry = new StreetStyleModel();
        try {
            // isNull is true both for a missing key and for a JSON null, so either case gives the
            // default. A value of the wrong type, such as "id": "abc", throws instead.
            entry.setId(!data.isNull("id") ? data.getLong("id") : 0);
            entry.setSourceLink(!data.isNull("source_link") ? data.getString("source_link") : "");
            entry.setSourceName(!data.isNull("source_name") ? data.getString("source_name") : "");
            entry.setKeywords(!data.isNull("keywords") ? data.getString("keywords") : "");
            entry.setLikeCount(!data.isNull("like_count") ? data.getInt("like_count") : 0);
            entry.setOutfitType(!data.isNull("outfit_type") ? data.getString("outfit_type") : "");
            entry.setLargeImageUrl(!data.isNull("large_image_url") ? data.getString("large_image_url") : "");
            entry.setSmallImageUrl(!data.isNull("small_image_url") ? data.getString("small_image_url") : "");
            // A missing or null tags entry is replaced by an empty JSONObject, so setTags still
            // receives an object.
            OutfitModel.setTags(!data.isNull("tags") ? data.getJSONObject("tags") : new JSONObject(), entry);
        } catch (JSONException e) {
            // The exception is only printed. Fields set before the failing key keep their parsed
            // values, later fields keep their defaults, and the partly filled entry is still
            // returned.
            e.printStackTrace();
        }

        return entry;
    }
    //endregion

}

/*
 * Holds a user's profile: four lifestyle flags and fifteen body and clothing measurements, each
 * measurement kept as a string. fromJson fills a new instance from a JSON object key by key and
 * uses a default for any missing or null key. Every field also has a plain getter and setter, so
 * callers can build or edit a profile without JSON.
 */
package net.valvarex.android.stylitics.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileModel {
    private long userId = 0;
    private boolean busy = false;
    private boolean smallCloset = false;
    private boolean hasKids = false;
    private boolean sociallyActive = false;
    /**
     * Measurements are plain strings, so no unit or range is checked here. The empty-string
     * default is also what fromJson stores for a missing or null key.
     */
    private String dressSize = "";
    private String shirtSize = "";
    private String pantsSize = "";
    private String jacketSize = "";
    private String shoeSize = "";
    private String ringSize = "";
    private String height = "";
    private String weight = "";
    private String cup = "";
    private String waist = "";
    private String bust = "";
    private String hips = "";
    private String arm = "";
    private String calf = "";
    private String shoulders = "";

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isSmallCloset() {
        return smallCloset;
    }

    public void setSmallCloset(boolean smallCloset) {
        this.smallCloset = smallCloset;
    }

    public boolean isHasKids() {
        return hasKids;
    }

    public void setHasKids(boolean hasKids) {
        this.hasKids = hasKids;
    }

    public boolean isSociallyActive() {
        return sociallyActive;
    }

    public void setSociallyActive(boolean sociallyActive) {
        this.sociallyActive = sociallyActive;
    }

    public String getDressSize() {
        return dressSize;
    }

    public void setDressSize(String dressSize) {
        this.dressSize = dressSize;
    }

    public String getShirtSize() {
        return shirtSize;
    }

    public void setShirtSize(String shirtSize) {
        this.shirtSize = shirtSize;
    }

    public String getPantsSize() {
        return pantsSize;
    }

    public void setPantsSize(String pantsSize) {
        this.pantsSize = pantsSize;
    }

    public String getJacketSize() {
        return jacketSize;
    }

    public void setJacketSize(String jacketSize) {
        this.jacketSize = jacketSize;
    }

    public String getShoeSize() {
        return shoeSize;
    }

    public void setShoeSize(String shoeSize) {
        this.shoeSize = shoeSize;
    }

    public String getRingSize() {
        return ringSize;
    }

    public void setRingSize(String ringSize) {
        this.ringSize = ringSize;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getCup() {
        return cup;
    }

    public void setCup(String cup) {
        this.cup = cup;
    }

    public String getWaist() {
        return waist;
    }

    public void setWaist(String waist) {
        this.waist = waist;
    }

    public String getBust() {
        return bust;
    }

    public void setBust(String bust) {
        this.bust = bust;
    }

    public String getHips() {
        return hips;
    }

    public void setHips(String hips) {
        this.hips = hips;
    }

    public String getArm() {
        return arm;
    }

    public void setArm(String arm) {
        this.arm = arm;
    }

    public String getCalf() {
        return calf;
    }

    public void setCalf(String calf) {
        this.calf = calf;
    }

    public String getShoulders() {
        return shoulders;
    }

    public void setShoulders(String shoulders) {
        this.shoulders = shoulders;
    }


    //region parse returned data
    public static UserProfileModel fromJson(JSONObject data) {
        // These defaults match the field initialisers: 0 for userId, false for the flags and empty
        // strings for the measurements.
        UserProfileModel entry = new UserProfileModel();
        try {
            // Each key is read only when isNull is false, which covers both an absent key and an
            // explicit JSON null.
            entry.setUserId(!data.isNull("user_id") ? data.getLong("user_id") : 0);
            // getBoolean throws JSONException for a value it cannot read as a boolean, and that
            // ends parsing at this key.
            entry.setBusy(!data.isNull("busy") ? data.getBoolean("busy") : false);
            entry.setSmallCloset(!data.isNull("small_closet") ? data.getBoolean("small_closet") : false);
            entry.setHasKids(!data.isNull("has_kids") ? data.getBoolean("has_kids") : false);
            entry.setSociallyActive(!data.isNull("socially_active") ? data.getBoolean("socially_active") : false);
            // getString returns the value in string form, so a size sent as the number 38 is
            // stored as "38".
            entry.setDressSize(!data.isNull("dress_size") ? data.getString("dress_size") : "");
            entry.setShirtSize(!data.isNull("shirt_size") ? data.getString("shirt_size") : "");
            entry.setPantsSize(!data.isNull("pants_size") ? data.getString("pants_size") : "");
            entry.setJacketSize(!data.isNull("jacket_size") ? data.getString("jacket_size") : "");
            entry.setShoeSize(!data.isNull("shoe_size") ? data.getString("shoe_size") : "");
            entry.setRingSize(!data.isNull("ring_size") ? data.getString("ring_size") : "");
            entry.setHeight(!data.isNull("height") ? data.getString("height") : "");
            entry.setWeight(!data.isNull("weight") ? data.getString("weight") : "");
            entry.setCup(!data.isNull("cup") ? data.getString("cup") : "");
            entry.setWaist(!data.isNull("waist") ? data.getString("waist") : "");
            entry.setBust(!data.isNull("bust") ? data.getString("bust") : "");
            entry.setHips(!data.isNull("hips") ? data.getString("hips") : "");
            entry.setArm(!data.isNull("arm") ? data.getString("arm") : "");
            entry.setCalf(!data.isNull("calf") ? data.getString("calf") : "");
            entry.setShoulders(!data.isNull("shoulders") ? data.getString("shoulders") : "");
        } catch (JSONException e) {
            // Parsing stops at the first failing key, with only a printed stack trace. For
            // example, "busy": "maybe" leaves userId parsed but busy and every later field at
            // their defaults, and the entry is still returned.
            e.printStackTrace();
        }

        return entry;
    }
    //endregion

}

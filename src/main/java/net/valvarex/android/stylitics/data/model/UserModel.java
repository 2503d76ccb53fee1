/*
 * Converts a user between a JSONObject and a Parcel, and holds the fields that screens read and
 * partly set. fromJson and toJson use one set of keys. writeToParcel and CREATOR use one fixed
 * field order. The field initialisers are the defaults: fromJson keeps them for any key it skips
 * or stops before, while CREATOR overwrites every field. getGenderString hands the label lookup to
 * UserShortModel, so both models show the same gender text.
 */
package net.valvarex.android.stylitics.data.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.valvarex.android.stylitics.StyliticsCommon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The full user record, as USER_INFO and USERS answer it and as the "user_data" cache row keeps it.
 * JSON keys (the same names UserShortModel reads, so one user object serves both):
 * id, user_name, email, first_name, last_name, full_name, gender ("male" or "female"),
 * birthday (StyliticsCommon.DATE_FORMAT_SIMPLE_DASH, "MM-dd-yyyy", as sign-up and the profile
 * send it), country, zip_code, avatar_image_url, public_closet, receives_outfit_email, isFollowed,
 * followers_count, following_count, items_count, outfits_count, syncing_calendar.
 * Missing keys give 0, "", false, a null birthday and Female, as in UserShortModel.
 */
public class UserModel implements Parcelable {

    /**
     * The order is that of R.array.genders, and the names are compared with the login's "male" and
     * "female" ignoring case.
     */
    public enum Gender {
        /**
         * The ordinal is also what the parcel carries: Male is 0, Female is 1 and Unspecified is
         * 2.
         */
        Male, Female, Unspecified
    }

    private long id = 0;
    private String userName = "";
    private String email = "";
    private String nameFirst = "";
    private String nameLast = "";
    private String nameFull = "";
    /**
     * Female is the default so that a missing gender key and any value other than "male" give the
     * same result.
     */
    private Gender gender = Gender.Female;
    /**
     * Stays null until a birthday parses. toJson then leaves the key out, and the parcel carries
     * -1 instead of a time.
     */
    private Date dob;
    private String country = "";
    private String zipCode = "";
    private String avatarUrl = "";
    private boolean closetPublic = false;
    private boolean receivesOutfitEmail = false;
    private boolean followed = false;
    private int followersCount = 0;
    private int followingCount = 0;
    private int itemsCount = 0;
    private int outfitsCount = 0;
    private boolean syncingCalendar = false;

    public UserModel() {
    }

    public long getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNameFirst() {
        return nameFirst;
    }

    public void setNameFirst(String nameFirst) {
        this.nameFirst = nameFirst;
    }

    public String getNameLast() {
        return nameLast;
    }

    public void setNameLast(String nameLast) {
        this.nameLast = nameLast;
    }

    public String getNameFull() {
        return nameFull;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Date getDob() {
        return dob;
    }

    public void setDob(Date dob) {
        this.dob = dob;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean isClosetPublic() {
        return closetPublic;
    }

    public void setClosetPublic(boolean closetPublic) {
        this.closetPublic = closetPublic;
    }

    public boolean isReceivesOutfitEmail() {
        return receivesOutfitEmail;
    }

    public void setReceivesOutfitEmail(boolean receivesOutfitEmail) {
        this.receivesOutfitEmail = receivesOutfitEmail;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(int followersCount) {
        this.followersCount = followersCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    public int getOutfitsCount() {
        return outfitsCount;
    }

    public boolean isSyncingCalendar() {
        return syncingCalendar;
    }

    public void setSyncingCalendar(boolean syncingCalendar) {
        this.syncingCalendar = syncingCalendar;
    }

    /**
     * The label of the gender in R.array.genders.
     */
    public static String getGenderString(Context ctx, Gender gender) {
        return UserShortModel.getGenderString(ctx, gender);
    }

    /**
     * Never returns null and throws nothing. A value of the wrong type leaves that field and the
     * ones after it at their defaults; an unreadable birthday leaves dob null.
     */
    public static UserModel fromJson(JSONObject data) {
        UserModel entry = new UserModel();

        // Fields are filled in order, so one type error cuts the rest short. For example,
        // "followers_count":"ten" makes getInt throw, so id through followed are already set but
        // the four counts, syncingCalendar and dob keep their defaults. The birthday is parsed
        // last, so a bad date leaves every other field filled.
        try {
            // isNull is true both for a missing key and for a JSON null, so either one gives the
            // default without throwing.
            entry.id = !data.isNull("id") ? data.getLong("id") : 0;
            entry.userName = !data.isNull("user_name") ? data.getString("user_name") : "";
            entry.email = !data.isNull("email") ? data.getString("email") : "";
            entry.nameFirst = !data.isNull("first_name") ? data.getString("first_name") : "";
            entry.nameLast = !data.isNull("last_name") ? data.getString("last_name") : "";
            entry.nameFull = !data.isNull("full_name") ? data.getString("full_name") : "";
            // Like the login data, anything but "male" is Female.
            entry.gender = !data.isNull("gender") && "male".equals(data.getString("gender").toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ? Gender.Male : Gender.Female;
            entry.country = !data.isNull("country") ? data.getString("country") : "";
            entry.zipCode = !data.isNull("zip_code") ? data.getString("zip_code") : "";
            entry.avatarUrl = !data.isNull("avatar_image_url") ? data.getString("avatar_image_url") : "";
            // org.json's getBoolean accepts true and false or the strings "true" and "false" in
            // any case. Any other value throws and stops the rest of the fields.
            entry.closetPublic = !data.isNull("public_closet") && data.getBoolean("public_closet");
            entry.receivesOutfitEmail = !data.isNull("receives_outfit_email") && data.getBoolean("receives_outfit_email");
            entry.followed = !data.isNull("isFollowed") && data.getBoolean("isFollowed");
            // getInt truncates a fractional number, so 3.7 becomes 3.
            entry.followersCount = !data.isNull("followers_count") ? data.getInt("followers_count") : 0;
            entry.followingCount = !data.isNull("following_count") ? data.getInt("following_count") : 0;
            entry.itemsCount = !data.isNull("items_count") ? data.getInt("items_count") : 0;
            entry.outfitsCount = !data.isNull("outfits_count") ? data.getInt("outfits_count") : 0;
            entry.syncingCalendar = !data.isNull("syncing_calendar") && data.getBoolean("syncing_calendar");
            // An empty birthday is skipped here rather than left for parse, which would throw on
            // it.
            if (!data.isNull("birthday") && !"".equals(data.getString("birthday"))) {
                // For example, "03-15-1990" gives March 15, 1990 at midnight in the default time
                // zone. parse reads from the start of the string, so text after a full date is
                // ignored.
                entry.dob = new SimpleDateFormat(StyliticsCommon.DATE_FORMAT_SIMPLE_DASH, StyliticsCommon.DEFAULT_LOCALE).parse(data.getString("birthday"));
            }
        } catch (JSONException e) {
            // The error is only printed; the caller still gets the partly filled entry, never
            // null.
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return entry;
    }

    /**
     * Writes the keys fromJson reads; a null birthday is left out.
     */
    public static JSONObject toJson(UserModel user) throws JSONException {
        // org.json's put removes the key when the value is null, so a string field set to null is
        // left out and fromJson reads it back as "".
        JSONObject data = new JSONObject();
        data.put("id", user.id);
        data.put("user_name", user.userName);
        data.put("email", user.email);
        data.put("first_name", user.nameFirst);
        data.put("last_name", user.nameLast);
        data.put("full_name", user.nameFull);
        // Writes the enum name in lowercase, for example "male", which fromJson compares without
        // regard to case.
        data.put("gender", user.gender.name().toLowerCase(StyliticsCommon.DEFAULT_LOCALE));
        if (user.dob != null) {
            // Uses the same pattern and locale as fromJson, so the day survives the round trip but
            // the time of day is dropped.
            data.put("birthday", new SimpleDateFormat(StyliticsCommon.DATE_FORMAT_SIMPLE_DASH, StyliticsCommon.DEFAULT_LOCALE).format(user.dob));
        }
        data.put("country", user.country);
        data.put("zip_code", user.zipCode);
        data.put("avatar_image_url", user.avatarUrl);
        data.put("public_closet", user.closetPublic);
        data.put("receives_outfit_email", user.receivesOutfitEmail);
        data.put("isFollowed", user.followed);
        data.put("followers_count", user.followersCount);
        data.put("following_count", user.followingCount);
        data.put("items_count", user.itemsCount);
        data.put("outfits_count", user.outfitsCount);
        data.put("syncing_calendar", user.syncingCalendar);
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // order must match CREATOR.createFromParcel; a null dob travels as -1
        dest.writeLong(id);
        dest.writeString(userName);
        dest.writeString(email);
        dest.writeString(nameFirst);
        dest.writeString(nameLast);
        dest.writeString(nameFull);
        // Writes the ordinal, which CREATOR turns back into a constant through Gender.values().
        dest.writeInt(gender.ordinal());
        // -1 marks a missing birthday, and CREATOR reads it back as null.
        dest.writeLong(dob != null ? dob.getTime() : -1);
        dest.writeString(country);
        dest.writeString(zipCode);
        dest.writeString(avatarUrl);
        // Booleans travel as ints, 1 for true and 0 for false. CREATOR treats only 1 as true.
        dest.writeInt(closetPublic ? 1 : 0);
        dest.writeInt(receivesOutfitEmail ? 1 : 0);
        dest.writeInt(followed ? 1 : 0);
        dest.writeInt(followersCount);
        dest.writeInt(followingCount);
        dest.writeInt(itemsCount);
        dest.writeInt(outfitsCount);
        dest.writeInt(syncingCalendar ? 1 : 0);
    }

    public static final Creator<UserModel> CREATOR = new Creator<UserModel>() {
        @Override
        public UserModel createFromParcel(Parcel source) {
            // Every field is overwritten in write order, so none of the defaults survive. A string
            // written as null comes back as null rather than "".
            UserModel user = new UserModel();
            user.id = source.readLong();
            user.userName = source.readString();
            user.email = source.readString();
            user.nameFirst = source.readString();
            user.nameLast = source.readString();
            user.nameFull = source.readString();
            // The int must be 0, 1 or 2. Any other value makes the array index throw.
            user.gender = Gender.values()[source.readInt()];
            long dob = source.readLong();
            user.dob = dob != -1 ? new Date(dob) : null;
            user.country = source.readString();
            user.zipCode = source.readString();
            user.avatarUrl = source.readString();
            user.closetPublic = source.readInt() == 1;
            user.receivesOutfitEmail = source.readInt() == 1;
            user.followed = source.readInt() == 1;
            user.followersCount = source.readInt();
            user.followingCount = source.readInt();
            user.itemsCount = source.readInt();
            user.outfitsCount = source.readInt();
            user.syncingCalendar = source.readInt() == 1;
            return user;
        }

        @Override
        public UserModel[] newArray(int size) {
            return new UserModel[size];
        }
    };
}

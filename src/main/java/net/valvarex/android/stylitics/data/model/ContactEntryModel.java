/*
 * Holds one contact entry for a list of people: an id, name, email, phone, photo URL, follow and
 * selection flags, gender and a numeric kind. Entries are built directly or from a user-search
 * JSON object by fromJsonStyliticsUserSearch. They pass between components as a Parcelable, where
 * writeToParcel and CREATOR must keep the same field order. Text fields start as empty strings,
 * flags as false and gender as Female, so getters return non-null values unless null is passed in.
 */
package net.valvarex.android.stylitics.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.valvarex.android.stylitics.StyliticsCommon;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactEntryModel implements Parcelable {
    /**
     * Values for type; the user-search parser sets 3.
     */
    public static final int TYPE_PHONE = 1;
    public static final int TYPE_FACEBOOK = 2;
    public static final int TYPE_STYLITICS = 3;
    public static final int TYPE_EMAIL = 4;

    private String uniqueId = "";
    private String name = "";
    private String email = "";
    private String phone = "";
    private String photoUrl = "";
    private boolean mIsFollowed = false;
    private boolean checked = false;
    private UserModel.Gender gender = UserModel.Gender.Female;

    // temp value containing avatar's raw byte[]
    private byte[] photoBytes;

    protected int type;

    public ContactEntryModel(int type, String id, String name) {
        this.type = type;
        this.uniqueId = id;
        this.name = name;
    }

    public ContactEntryModel() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFollowed() {
        return mIsFollowed;
    }

    public void setFollowed(boolean isFollowed) {
        this.mIsFollowed = isFollowed;
    }

    /**
     * Returns the same flag as isFollowed; compareToIgnoreCase reads it through this getter on the
     * other entry.
     */
    public boolean getFollowed() {
        return mIsFollowed;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public byte[] getPhotoBytes() {
        return photoBytes;
    }

    public void setPhotoBytes(byte[] photoBytes) {
        this.photoBytes = photoBytes;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public UserModel.Gender getGender() {
        return gender;
    }

    public void setGender(UserModel.Gender gender) {
        this.gender = gender;
    }

    /**
     * Builds an entry of type 3 from a search result. Each missing or JSON-null key keeps a
     * default: id "0", empty name and photo URL, not followed, Female. Gender is Male only when
     * the value, lowercased with the app's default locale, equals "male", so "MALE" gives Male and
     * "m" gives Female. A JSONException, such as a non-boolean isFollowed, stops parsing, and the
     * entry is returned with the fields set before it.
     */
    public static ContactEntryModel fromJsonStyliticsUserSearch(JSONObject jobj) {
        ContactEntryModel item = new ContactEntryModel();
        try {
            item.setType(TYPE_STYLITICS);
            item.setUniqueId(!jobj.isNull("id") ? jobj.getString("id") : "0");
            item.setName(!jobj.isNull("full_name") ? jobj.getString("full_name") : "");
            item.setPhotoUrl(!jobj.isNull("avatarURL") ? jobj.getString("avatarURL") : "");
            item.setFollowed(!jobj.isNull("isFollowed") ? jobj.getBoolean("isFollowed") : false);
            item.setGender(!jobj.isNull("gender") ?
                    ("male".equals(jobj.getString("gender").toLowerCase(StyliticsCommon.DEFAULT_LOCALE))
                            ? UserModel.Gender.Male
                            : UserModel.Gender.Female)
                    : UserModel.Gender.Female);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any change on one side must
     * be made on the other.
     */
    public static final Creator<ContactEntryModel> CREATOR = new Creator<ContactEntryModel>() {
        @Override
        public ContactEntryModel createFromParcel(Parcel source) {
            ContactEntryModel item = new ContactEntryModel();
            item.setUniqueId(source.readString());
            item.setName(source.readString());
            item.setEmail(source.readString());
            item.setPhone(source.readString());
            item.setPhotoUrl(source.readString());
            item.setFollowed(source.readInt() == 1);
            // photoBytes, if passed through parcel
            final int len = source.readInt();
            if (len > 0) {
                final byte[] photoBytes = new byte[len];
                source.readByteArray(photoBytes);
                item.setPhotoBytes(photoBytes);
            }
            item.setChecked(source.readInt() == 1);
            item.setType(source.readInt());
            // Gender travels as its enum ordinal, so the order of the Gender constants must be the
            // same on both sides.
            item.setGender(UserModel.Gender.values()[source.readInt()]);
            return item;
        }

        @Override
        public ContactEntryModel[] newArray(int size) {
            return new ContactEntryModel[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getUniqueId());
        dest.writeString(getName());
        dest.writeString(getEmail());
        dest.writeString(getPhone());
        dest.writeString(getPhotoUrl());
        dest.writeInt(isFollowed() ? 1 : 0);
        // A null array is written as length 0 with no bytes, the same as an empty one.
        final int len = getPhotoBytes() != null ? getPhotoBytes().length : 0;
        dest.writeInt(len);
        if (len > 0)
            dest.writeByteArray(getPhotoBytes());
        dest.writeInt(isChecked() ? 1 : 0);
        dest.writeInt(getType());
        dest.writeInt(getGender().ordinal());
    }

    /**
     * Orders by follow flag only, using Boolean ordering: an unfollowed entry against a followed
     * one gives -1, and equal flags give 0. Name and case play no part.
     */
    public int compareToIgnoreCase(ContactEntryModel another) {
        return (Boolean.valueOf(mIsFollowed).compareTo(another.getFollowed()));
    }
}

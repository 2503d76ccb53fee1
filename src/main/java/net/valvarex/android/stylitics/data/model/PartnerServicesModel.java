/*
 * Holds one partner-service entry (title texts, link, button text, discount code and two image
 * URLs) that can be built from a JSON object and passed between Android components as a
 * Parcelable. fromJson fills a fresh instance field by field through the setters. writeToParcel
 * and the private Parcel constructor must stay in step so that CREATOR can rebuild an equal
 * object. Every string field starts as an empty string and the id starts as 0, and a caller sees
 * these values for anything the source lacks.
 */
package net.valvarex.android.stylitics.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerServicesModel implements android.os.Parcelable {
    private long id = 0;
    private String title = "";
    private String subTitle = "";
    private String link = "";
    private String buttonText = "";
    private String discountCode = "";
    private String imageUrl = "";
    private String largeImageUrl = "";

    public PartnerServicesModel() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them: one long, then seven strings.
     * Adding or reordering a field in one place but not the other shifts every later value into
     * the wrong field.
     */
    private PartnerServicesModel(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.subTitle = in.readString();
        this.link = in.readString();
        this.buttonText = in.readString();
        this.discountCode = in.readString();
        this.imageUrl = in.readString();
        this.largeImageUrl = in.readString();
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getSubTitle() {
        return this.subTitle;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String mLink) {
        this.link = mLink;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String mButtonText) {
        this.buttonText = mButtonText;
    }

    public String getDiscountCode() {
        return discountCode;
    }

    public void setDiscountCode(String mDiscountCode) {
        this.discountCode = mDiscountCode;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getLargeImageUrl() {
        return largeImageUrl;
    }

    public void setLargeImageUrl(String mLargeImageUrl) {
        this.largeImageUrl = mLargeImageUrl;
    }

    /**
     * Each key is read only when isNull is false. In org.json that test covers both a missing key
     * and an explicit JSON null, so in either case the field keeps its 0 or empty-string default.
     * The JSON key subhead fills subTitle.
     */
    public static PartnerServicesModel fromJson(JSONObject itemObj) {
        PartnerServicesModel entry = new PartnerServicesModel();
        try {
            entry.setId(!itemObj.isNull("id") ? itemObj.getLong("id") : 0);
            entry.setTitle(!itemObj.isNull("title") ? itemObj.getString("title") : "");
            entry.setSubTitle(!itemObj.isNull("subhead") ? itemObj.getString("subhead") : "");
            entry.setLink(!itemObj.isNull("link") ? itemObj.getString("link") : "");
            entry.setButtonText(!itemObj.isNull("button_text") ? itemObj.getString("button_text") : "");
            entry.setDiscountCode(!itemObj.isNull("discount_code") ? itemObj.getString("discount_code") : "");
            entry.setImageUrl(!itemObj.isNull("image_url") ? itemObj.getString("image_url") : "");
            entry.setLargeImageUrl(!itemObj.isNull("large_image_url") ? itemObj.getString("large_image_url") : "");
        } catch (JSONException e) {
            // A JSONException, such as an id holding non-numeric text, ends parsing at that field.
            // Later fields keep their defaults, and the partly filled entry is still returned,
            // never null.
            e.printStackTrace();
        }

        return entry;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.subTitle);
        dest.writeString(this.link);
        dest.writeString(this.buttonText);
        dest.writeString(this.discountCode);
        dest.writeString(this.imageUrl);
        dest.writeString(this.largeImageUrl);
    }

    /**
     * Parcelable requires this object. createFromParcel delegates to the private constructor, and
     * newArray only allocates an array of nulls of the requested size.
     */
    public static final Creator<PartnerServicesModel> CREATOR = new Creator<PartnerServicesModel>() {
        @Override
        public PartnerServicesModel createFromParcel(Parcel source) {
            return new PartnerServicesModel(source);
        }

        @Override
        public PartnerServicesModel[] newArray(int size) {
            return new PartnerServicesModel[size];
        }
    };
}

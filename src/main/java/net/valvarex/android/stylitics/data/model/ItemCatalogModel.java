/*
 * A catalog product entry made of eight strings, built from a JSON object by fromJsonStylitics and
 * passed between Android components as a Parcelable. writeToParcel and CREATOR.createFromParcel
 * move the fields in one fixed order: image URL, name, brand, color, retailer, style, price and
 * detail page. Each field defaults to "", so values missing from the JSON path read back as empty,
 * not null.
 */
package net.valvarex.android.stylitics.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ItemCatalogModel implements Parcelable {

    private String imageUrl = "";
    private String name = "";
    private String brand = "";
    private String color = "";
    private String retailer = "";
    private String itemStyle = "";
    /**
     * Price is kept as text; getString renders a JSON number such as 19.99 as "19.99".
     */
    private String price = "";
    private String detailPage = "";

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getRetailer() {
        return retailer;
    }

    public void setRetailer(String retailer) {
        this.retailer = retailer;
    }

    public String getItemStyle() {
        return itemStyle;
    }

    public void setItemStyle(String itemStyle) {
        this.itemStyle = itemStyle;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDetailPage() {
        return detailPage;
    }

    public void setDetailPage(String detailPage) {
        this.detailPage = detailPage;
    }

    //stylitics

    public static ItemCatalogModel fromJsonStylitics(JSONObject object) {
        // A missing or JSON-null key gives ""; an exception stops parsing, so the fields after it
        // keep "" and the partial model is returned.
        ItemCatalogModel catalogEntry = new ItemCatalogModel();

        try {
            // The JSON key "thumbnail_image" fills imageUrl.
            catalogEntry.setImageUrl(!object.isNull("thumbnail_image") ? object.getString("thumbnail_image") : "");

            catalogEntry.setName(!object.isNull("name") ? object.getString("name") : "");
            catalogEntry.setBrand(!object.isNull("brand") ? object.getString("brand") : "");
            catalogEntry.setColor(!object.isNull("color") ? object.getString("color") : "");
            catalogEntry.setRetailer(!object.isNull("retailer") ? object.getString("retailer") : "");
            catalogEntry.setItemStyle(!object.isNull("item_style") ? object.getString("item_style") : "");
            catalogEntry.setPrice(!object.isNull("price") ? object.getString("price") : "");
            catalogEntry.setDetailPage(!object.isNull("detail_page") ? object.getString("detail_page") : "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return catalogEntry;
    }


    //Parceble//

    public static final Creator<ItemCatalogModel> CREATOR = new Creator<ItemCatalogModel>() {
        @Override
        public ItemCatalogModel createFromParcel(Parcel source) {
            // Reads must follow the order of writeToParcel exactly; swapping two calls would put,
            // for example, the brand into the name.
            ItemCatalogModel catalogItem = new ItemCatalogModel();
            // readString returns null when null was written, so a field set to null before
            // parceling comes back as null, not "".
            catalogItem.setImageUrl(source.readString());
            catalogItem.setName(source.readString());
            catalogItem.setBrand(source.readString());
            catalogItem.setColor(source.readString());
            catalogItem.setRetailer(source.readString());
            catalogItem.setItemStyle(source.readString());
            catalogItem.setPrice(source.readString());
            catalogItem.setDetailPage(source.readString());
            return catalogItem;
        }

        @Override
        public ItemCatalogModel[] newArray(int size) {
            return new ItemCatalogModel[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because the parcel carries only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the reads in CREATOR.
        dest.writeString(getImageUrl());
        dest.writeString(getName());
        dest.writeString(getBrand());
        dest.writeString(getColor());
        dest.writeString(getRetailer());
        dest.writeString(getItemStyle());
        dest.writeString(getPrice());
        dest.writeString(getDetailPage());
    }
}

/*
 * Holds one remote photo record as an id, a full-size image URL and a thumbnail URL. fromJSON
 * parses it, and it passes between components as a Parcelable whose writer and CREATOR both use
 * the same three-string order. Every field starts as an empty string.
 */
package net.valvarex.android.stylitics.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class FbPhotoModel implements Parcelable {
    private String id = "";
    private String imageUrl = "";
    private String thumbnailUrl = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Reads the full-size URL from "source" and the thumbnail from "picture"; a missing or
     * JSON-null key leaves an empty string. A JSONException returns the item with the fields set
     * before it.
     */
    public static FbPhotoModel fromJSON(JSONObject jobj) {
        FbPhotoModel item = new FbPhotoModel();
        try {
            item.setId(!jobj.isNull("id") ? jobj.getString("id") : "");
            item.setImageUrl(!jobj.isNull("source") ? jobj.getString("source") : "");
            item.setThumbnailUrl(!jobj.isNull("picture") ? jobj.getString("picture") : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Reads the id, image URL and thumbnail URL in the order writeToParcel writes them, so the two
     * must change together.
     */
    public static final Creator<FbPhotoModel> CREATOR = new Creator<FbPhotoModel>() {
        @Override
        public FbPhotoModel createFromParcel(Parcel source) {
            FbPhotoModel item = new FbPhotoModel();
            item.setId(source.readString());
            item.setImageUrl(source.readString());
            item.setThumbnailUrl(source.readString());
            return item;
        }

        @Override
        public FbPhotoModel[] newArray(int size) {
            return new FbPhotoModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getImageUrl());
        dest.writeString(getThumbnailUrl());
    }
}

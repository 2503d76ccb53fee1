/*
 * Carries the six values of a share across an Intent. Only title, description and link have
 * getters; id, image URL and caption are written to and read back from the parcel with no accessor
 * here. The write order in writeToParcel and the read order in CREATOR must stay the same.
 */
package net.valvarex.android.stylitics.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a share screen posts, handed to it as the Parcelable extra "share_object".
 */
public class ShareDataModel implements Parcelable {
    private long id;
    private String title;
    private String imageUrl;
    private String description;
    private String caption;
    private String link;

    public ShareDataModel(long id, String title, String imageUrl, String description, String caption, String link) {
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
        this.description = description;
        this.caption = caption;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // order must match CREATOR.createFromParcel
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(imageUrl);
        dest.writeString(description);
        dest.writeString(caption);
        dest.writeString(link);
    }

    /**
     * The Parcelable framework finds this public static final field by its name, CREATOR, to
     * rebuild instances.
     */
    public static final Creator<ShareDataModel> CREATOR = new Creator<ShareDataModel>() {
        @Override
        public ShareDataModel createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the five readString calls fill title,
            // imageUrl, description, caption and link in the order writeToParcel wrote them.
            return new ShareDataModel(source.readLong(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString());
        }

        @Override
        public ShareDataModel[] newArray(int size) {
            return new ShareDataModel[size];
        }
    };
}

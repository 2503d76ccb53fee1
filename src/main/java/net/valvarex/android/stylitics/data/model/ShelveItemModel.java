/*
 * Describes one shelf entry: an id, an image URL, a favourite flag and a type, all fixed by the
 * constructor, plus a checked flag that can still be changed.
 */
package net.valvarex.android.stylitics.data.model;

public class ShelveItemModel implements IShelveItem {
    private long id = 0;
    private String imageUrl = "";
    private boolean favorite = false;
    private ShelveItemType shelveItemType = ShelveItemType.Normal;

    public ShelveItemModel(long id, String imageUrl, boolean favorite, ShelveItemType shelveItemType) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.favorite = favorite;
        this.shelveItemType = shelveItemType;
    }

    public ShelveItemModel(long id, String imageUrl, ShelveItemType shelveItemType) {
        // Delegates to the full constructor with the favourite flag set to false.
        this(id, imageUrl,false, shelveItemType);
    }

    public long getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isFavourite() {
        return favorite;
    }

    public ShelveItemType getShelveItemType() {
        return shelveItemType;
    }

    /**
     * Starts false and is read by ShelveModel.ShelveItemCheckedComarator when it orders a shelf.
     */
    private boolean checked = false;
    public boolean isChecked() {
        return checked;
    }
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

}

/*
 * Shelf item contract: id, image URL, favourite and checked flags, and a display kind.
 */
package net.valvarex.android.stylitics.data.model;

public interface IShelveItem {

    long getId();

    String getImageUrl();

    boolean isFavourite();

    ShelveItemType getShelveItemType();

    boolean isChecked();

    void setChecked(boolean checked);

    enum ShelveItemType {
        Normal, PlusSign
    }
}

/*
 * Groups a shelf's items under an id, a name and a ShelveType, together with a stored horizontal
 * scroll offset. It offers two comparators that order items by id, one of which ranks by the
 * checked flag before the id.
 */
package net.valvarex.android.stylitics.data.model;

import java.util.ArrayList;
import java.util.Comparator;

public class ShelveModel {
    private int id;
    private String name;
    private ShelveType type;
    private int listScrollX;
    /**
     * Starts as an empty list. getItems returns this same list and setItems replaces the
     * reference, so callers edit the shelf's contents in place.
     */
    private ArrayList<IShelveItem> shelveItems = new ArrayList<>();

    public ShelveModel(int id, String name, ShelveType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ShelveType getType() {
        return type;
    }

    public void setType(ShelveType type) {
        this.type = type;
    }

    public int getListScrollX() {
        return listScrollX;
    }

    public void setListScrollX(int listScrollX) {
        this.listScrollX = listScrollX;
    }

    public ArrayList<IShelveItem> getItems() {
        return shelveItems;
    }

    public void setItems(ArrayList<IShelveItem> shelveItems) {
        this.shelveItems = shelveItems;
    }

    public static class ShelveItemComarator implements Comparator<IShelveItem> {
        // Higher ids first
        @Override
        public int compare(IShelveItem lhs, IShelveItem rhs) {
            // Returns the id difference cast to int; a positive result places lhs after rhs, so
            // ids 3 and 7 sort as 7, 3.
            return (int)(rhs.getId() - lhs.getId());
        }
    }

    public static class ShelveItemCheckedComarator implements Comparator<IShelveItem> {
        // Checked items first, then higher ids first
        @Override
        public int compare(IShelveItem lhs, IShelveItem rhs) {
            boolean b1 = lhs.isChecked();
            boolean b2 = rhs.isChecked();
            if (b1 == b2) return (int)(rhs.getId() - lhs.getId());
            // Example: items with id 3 unchecked, id 7 checked and id 5 checked sort as 7, 5, 3.
            return b1 ? -1 : 1;
        }
    }

    public enum ShelveType {
        Style, Color, Pattern, Brand, Favorite, Retailer, People, Places, Price, MostWorn, Recency
    }
}

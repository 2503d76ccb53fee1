/*
 * Represents an entry in a list view: an id, name, image URL, member count and a type. It can be
 * built from explicit values, a closet item, an outfit, or a JSON object read with the JSON_PARAM_
 * keys. The explicit and JSON constructors leave the type unset, and getType then reports Default.
 * convertClosetItemsCollection maps closet items into ClosetItem entries.
 */
package net.valvarex.android.stylitics.data.model;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListModel {
    private String mImageURL;
    private String mName;
    private int mMembersCount;
    private long mId;
    /**
     * Changed only through setNameGenerated; none of the constructors set it.
     */
    private boolean mNameGenerated = false;
    private ListModelType type;

    public static final String JSON_PARAM_NAME_LIST_ARRAY = "list";
    public static final String JSON_PARAM_NAME_LIST_MRMBERS_COUNT = "member_count";
    public static final String JSON_PARAM_NAME_LIST_NAME = "name";
    public static final String JSON_PARAM_NAME_LIST_ID = "id";
    public static final String JSON_PARAM_NAME_LIST_IMAGE_URL = "image_url";

    /**
     * Type is left null here, so getType returns Default.
     */
    public ListModel(long id, String name, String imageURL, int membersCount) {
        mId = id;
        mImageURL = imageURL;
        mName = name;
        mMembersCount = membersCount;
    }

    public ListModel(ClosetItemModel closetModel) {
        this.mId = closetModel.getId();
        this.mImageURL = closetModel.getImageUrl();
        this.mName = closetModel.getTitle();
        // Closet items have no members, so the count is fixed at 0.
        this.mMembersCount = 0;
        this.type = ListModelType.ClosetItem;
    }

    public ListModel(OutfitModel outfitModel) {
        this.mId = outfitModel.getId();
        this.mImageURL = outfitModel.getImageUrl();
        this.mName = outfitModel.getTitle();
        // The count is the outfit's number of closet items, so an outfit with three items gives 3.
        this.mMembersCount = outfitModel.getClosetItems().size();
        this.type = ListModelType.Outfit;
    }

    public ListModel(JSONObject itemObj) {
        try {
            // The three keys are read in order, and the first missing one throws, leaving it and
            // the later fields at null or 0; a missing "image_url" keeps the id but leaves image
            // and name null.
            this.mId = itemObj.getLong(JSON_PARAM_NAME_LIST_ID);
            this.mImageURL = itemObj.getString(JSON_PARAM_NAME_LIST_IMAGE_URL);
            this.mName = itemObj.getString(JSON_PARAM_NAME_LIST_NAME);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // member_count is optional; if absent, the count stays 0.
        if (itemObj.has(JSON_PARAM_NAME_LIST_MRMBERS_COUNT))
            try {
                this.mMembersCount = itemObj.getInt(JSON_PARAM_NAME_LIST_MRMBERS_COUNT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    public void setType(ListModelType type) {
        this.type = type;
    }

    public ListModelType getType() {
        // The Default fallback means callers never see null.
        return this.type != null ? type : ListModelType.Default;
    }

    public enum ListModelType {
        ClosetItem,
        Outfit,
        Default
    }

    public void setmImageURL(String mImageURL) {
        this.mImageURL = mImageURL;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public void setMembersCount(int mMembersCount) {
        this.mMembersCount = mMembersCount;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public String getImageURL() {
        return mImageURL;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getMembersCount() {
        return mMembersCount;
    }

    public boolean isNameGenerated() {
        return mNameGenerated;
    }

    public void setNameGenerated(boolean mNameGenerated) {
        this.mNameGenerated = mNameGenerated;
    }

    public static String getNotEmptyName(String listName) {

        // Null, "" and any case of "null" become "Untitled list"; other names pass through
        // unchanged.
        return TextUtils.isEmpty(listName) || "null".equalsIgnoreCase(listName) ? "Untitled list" : listName;
    }

    public static ArrayList<ListModel> convertClosetItemsCollection(ArrayList<ClosetItemModel> closetItems) {
        // Returns null, not an empty list, for null or empty input, so callers must check.
        ArrayList<ListModel> list = null;
        if (closetItems != null && !closetItems.isEmpty()) {
            list = new ArrayList<>();
            for (int i = 0; i < closetItems.size(); i++) {
                list.add(new ListModel(closetItems.get(i)));
            }
        }
        return list;
    }
}

/*
 * Collects the string keys and the location permission request code that other classes share. Any
 * writer and reader of a value can refer to the same constant, so the spelling of a key lives in
 * one place.
 */
package net.valvarex.android.stylitics;

public final class Constants {

    /**
     * Every key value below is distinct; a new key must not reuse an existing string, or two
     * values would land under one key and overwrite each other.
     */
    public final static String EXTRA_USER = "user";
    public final static String EXTRA_USER_ID = "user_id";
    public final static String EXTRA_USER_NAME = "user_name";
    public final static String EXTRA_ITEM_ID = "item_id";
    public final static String EXTRA_ITEM_IDS = "item_ids";
    public final static String EXTRA_SELECTED_ITEM_IDS = "selected_item_ids";
    public final static String EXTRA_OUTFIT_ITEMS_IDS = "outfit_items_ids";
    public final static String EXTRA_OUTFIT_ID = "outfit_id";
    public final static String EXTRA_OUTFIT_IDS = "outfit_ids";
    public final static String EXTRA_CHECKIN_ID = "checkin_id";
    public final static String EXTRA_EVENT_DETAILS = "event_details";
    public final static String EXTRA_DATE = "date";
    public final static String EXTRA_FORCE_VIEW_PRIVETE = "force_view_private";
    public final static String EXTRA_SERVICES_ITEM = "services_item";
    public final static String EXTRA_MODE = "mode";
    public final static String EXTRA_PUBILC_MODE = "public_mode";
    public final static String EXTRA_SAVE_PHOTO_TO_FILE = "save_photo_to_file";

    // Request codes
    public static final int LOCATION_PERMISSION = 123;
}

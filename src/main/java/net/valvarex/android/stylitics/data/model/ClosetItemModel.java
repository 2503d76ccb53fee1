/*
 * Models one closet item and moves it between three forms: a database cursor row, a server JSON
 * object, and the form parameters of an outgoing HTTP request. fromCursor and fromJson each build
 * a fresh item and fill every field they find, leaving defaults for absent columns or keys.
 * fromJsonWithNomenclatures runs fromJson first and then uses the item's id lists and style id to
 * load colors, patterns, fabrics and style from local tables. toHttpRequest goes the other way,
 * writing the item's fields into a request under "item[...]" keys. The item also serves as a shelf
 * entry through IShelveItem, with a checked flag and a fixed Normal type.
 */
package net.valvarex.android.stylitics.data.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.valvarex.android.stylitics.data.DbDataHelper;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field initializers only hold for items made with the constructor; both loaders overwrite most of
 * them, often with different defaults, so an item's state depends on which loader produced it.
 */
public class ClosetItemModel implements IShelveItem {
    /**
     * Column set for closet list rows; fromCursor checks each column's index before reading, so a
     * cursor built from this projection loads these fields and leaves title, size, ids other than
     * user and the remaining counts at their defaults.
     */
    public static final String[] Listing_Projection = {
            "_id",
            "user_id",
            "is_favorite",
            "large_image_url",
            "image_url",
            "placement",
            "base_color_name",
            "pattern_name",
            "brand_name",
            "retailer_name",
            "price",
            "keywords",
            "count_wares",
            "last_worn_date",
            "sync_date",
    };

    /**
     * Narrower column set for quick search; unlike the listing set it carries title but no price,
     * placement, names or wear count, which fromCursor then leaves at default values.
     */
    public static final String[] Quick_Search_Projection = {
            "_id",
            "user_id",
            "image_url",
            "large_image_url",
            "title",
            "keywords",
            "sync_date",
    };

    private long id = 0;
    private int brandId = 0;
    private int styleId = 0;
    private long retailerId = 0;
    private long userId = 0;
    private String title = "";
    private String size = "";
    private int mostWornPos = 0;
    private String archivedDate = "";
    private String boughtDate;
    /**
     * Starts true here, but fromCursor and fromJson both set false when is_public or public is
     * absent, so loaded items default to private.
     */
    private boolean isPublic = true;
    private boolean isFavourite = false;
    private boolean isSale = false;
    private String imageUrl = "";
    private String largeImageUrl = "";
    private String lastWornDate;
    private String brandName = "";
    private String retailerName = "";
    private String patternName = "";
    private String baseColorName = "";
    private String styleName = "";
    private String keywords = "";
    private String placement = "";
    /**
     * Boxed so that null can mean no price; both loaders store null when the price is absent or,
     * for cursors, read as an empty string.
     */
    private Double price;
    private int fit;
    private int likeCount = 0;
    private int wearingCount = 0;
    private int extraWearingCount = 0;
    private int commentsCount = 0;
    private int sharesCount = 0;
    private int outfitsCount = 0;
    private boolean isBoughtOnline = false;
    private String affiliateLink = "";
    private String tags = "";
    private ItemCatalogModel catalogItem;
    private Date syncDate;
    /**
     * The three day counters are not filled by either loader; they change only through their
     * setters.
     */
    private int daysSinceAdded = 0;
    private int daysSinceBought = 0;
    private int daysSinceLastWorn = 0;
    /**
     * Shelf selection state; neither loader touches it, so every loaded item starts unchecked.
     */
    private boolean checked = false;

    /**
     * Start as empty lists rather than null, so size checks in toHttpRequest work on items that
     * never had nomenclatures loaded.
     */
    private ArrayList<ColorModel> colors = new ArrayList<ColorModel>();
    private ArrayList<FabricModel> fabrics = new ArrayList<FabricModel>();
    private ArrayList<PatternModel> patterns = new ArrayList<PatternModel>();
    /**
     * Also non-null by default; toHttpRequest calls getStyle().getName() with no null check, so
     * setStyle must not be given null before sending.
     */
    private RetailerModel retailer = new RetailerModel();
    private StyleModel style = new StyleModel();
    /**
     * Has no setter; getImageIds returns this same list object, so callers add or remove ids
     * through it.
     */
    private ArrayList<Long> imageIds = new ArrayList<Long>();

    /**
     * Volatile so that a write from one thread, such as a cancel request, is seen by another
     * thread polling isImageCanceled.
     */
    private volatile boolean mImageCanceled = false;

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public int getStyleId() {
        return styleId;
    }

    public void setStyleId(int styleId) {
        this.styleId = styleId;
    }

    public long getRetailerId() {
        return retailerId;
    }

    public void setRetailerId(long retailerId) {
        this.retailerId = retailerId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public String getLastWornDate() {
        return lastWornDate;
    }

    public void setLastWornDate(String lastWornDate) {
        this.lastWornDate = lastWornDate;
    }

    public int getMostWornPos() {
        return mostWornPos;
    }

    public void setMostWornPos(int mostWornPos) {
        this.mostWornPos = mostWornPos;
    }

    public String getArchivedDate() {
        return archivedDate;
    }

    public void setArchivedDate(String archivedDate) {
        this.archivedDate = archivedDate;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    @Override
    public boolean isFavourite() {
        return isFavourite;
    }

    public void setFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLargeImageUrl() {
        return largeImageUrl;
    }

    public void setLargeImageUrl(String largeImageUrl) {
        this.largeImageUrl = largeImageUrl;
    }

    public ArrayList<ColorModel> getColors() {
        return colors;
    }

    public void setColors(ArrayList<ColorModel> colors) {
        this.colors = colors;
    }

    public ArrayList<FabricModel> getFabrics() {
        return fabrics;
    }

    public void setFabrics(ArrayList<FabricModel> fabrics) {
        this.fabrics = fabrics;
    }

    public ArrayList<PatternModel> getPatterns() {
        return patterns;
    }

    public void setPatterns(ArrayList<PatternModel> patterns) {
        this.patterns = patterns;
    }

    public RetailerModel getRetailer() {
        return retailer;
    }

    public void setRetailer(RetailerModel retailer) {
        this.retailer = retailer;
    }

    public StyleModel getStyle() {
        return style;
    }

    public void setStyle(StyleModel style) {
        this.style = style;
    }

    public boolean isSale() {
        return isSale;
    }

    public void setSale(boolean isSale) {
        this.isSale = isSale;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getRetailerName() {
        return retailerName;
    }

    public void setRetailerName(String retailerName) {
        this.retailerName = retailerName;
    }

    public String getPatternName() {
        return patternName;
    }

    public void setPatternName(String patternName) {
        this.patternName = patternName;
    }

    public String getBaseColorName() {
        return baseColorName;
    }

    public void setBaseColorName(String baseColorName) {
        this.baseColorName = baseColorName;
    }

    public String getStyleName() {
        return styleName;
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getWearingCount() {
        return wearingCount;
    }

    public void setWearingCount(int wearingCount) {
        this.wearingCount = wearingCount;
    }

    public int getExtraWearingCount() {
        return extraWearingCount;
    }

    public void setExtraWearingCount(int extraWearingCount) {
        this.extraWearingCount = extraWearingCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public int getSharesCount() {
        return sharesCount;
    }

    public void setSharesCount(int sharesCount) {
        this.sharesCount = sharesCount;
    }

    public int getOutfitsCount() {
        return outfitsCount;
    }

    public void setOutfitsCount(int outfitsCount) {
        this.outfitsCount = outfitsCount;
    }

    public String getBoughtDate() {
        return boughtDate;
    }

    public void setBoughtDate(String boughtDate) {
        this.boughtDate = boughtDate;
    }

    public boolean isBoughtOnline() {
        return isBoughtOnline;
    }

    public void setBoughtOnline(boolean isBoughtOnline) {
        this.isBoughtOnline = isBoughtOnline;
    }

    public int getFit() {
        return fit;
    }

    public void setFit(int fit) {
        this.fit = fit;
    }

    public String getAffiliateLink() {
        return affiliateLink;
    }

    public void setAffiliateLink(String affiliateLink) {
        this.affiliateLink = affiliateLink;
    }

    public String getTags() {
        return tags;
    }

    /**
     * Builds a new list on each call, so changes to it do not reach the tags string; null or empty
     * tags give an empty list.
     */
    public ArrayList<String> getTagsAsList() {
        ArrayList<String> tags = new ArrayList<String>();
        if (this.getTags() != null && !"".equals(this.getTags()))
            tags = new ArrayList<String>(Arrays.asList(this.getTags().split("\\s*,\\s*")));
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public ItemCatalogModel getCatalogItem() {
        return catalogItem;
    }

    public void setCatalogItem(ItemCatalogModel catalogItem) {
        this.catalogItem = catalogItem;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    public ArrayList<Long> getImageIds() {
        return imageIds;
    }

    public boolean isImageCanceled() {
        return mImageCanceled;
    }

    public void setImageCanceled(boolean mImageCanceled) {
        this.mImageCanceled = mImageCanceled;
    }

    public int getDaysSinceAdded() {
        return daysSinceAdded;
    }

    public void setDaysSinceAdded(int daysSinceAdded) {
        this.daysSinceAdded = daysSinceAdded;
    }

    public int getDaysSinceBought() {
        return daysSinceBought;
    }

    public void setDaysSinceBought(int daysSinceBought) {
        this.daysSinceBought = daysSinceBought;
    }

    public int getDaysSinceLastWorn() {
        return daysSinceLastWorn;
    }

    public void setDaysSinceLastWorn(int daysSinceLastWorn) {
        this.daysSinceLastWorn = daysSinceLastWorn;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Reads the cursor's current row; the caller must have positioned it, and this method does not
     * move or close it.
     */
    public static ClosetItemModel fromCursor(Cursor cursor) {
        ClosetItemModel entry = new ClosetItemModel();

        // Every field uses the same guard: getColumnIndex returns -1 for a column not in the
        // projection, and the field then falls back to 0, an empty string, false or null.
        entry.setId(cursor.getColumnIndex("_id") >= 0 ? cursor.getLong(cursor.getColumnIndex("_id")) : 0);
        entry.setBrandId(cursor.getColumnIndex("brand_id") >= 0 ? cursor.getInt(cursor.getColumnIndex("brand_id")) : 0);
        entry.setStyleId(cursor.getColumnIndex("style_id") >= 0 ? cursor.getInt(cursor.getColumnIndex("style_id")) : 0);
        entry.setLikeCount(cursor.getColumnIndex("count_likes") >= 0 ? cursor.getInt(cursor.getColumnIndex("count_likes")) : 0);
        entry.setSharesCount(cursor.getColumnIndex("count_shares") >= 0 ? cursor.getInt(cursor.getColumnIndex("count_shares")) : 0);
        entry.setCommentsCount(cursor.getColumnIndex("count_comments") >= 0 ? cursor.getInt(cursor.getColumnIndex("count_comments")) : 0);
        entry.setOutfitsCount(cursor.getColumnIndex("count_outfits") >= 0 ? cursor.getInt(cursor.getColumnIndex("count_outfits")) : 0);
        // The count_wares column feeds wearingCount and count_wares_extra feeds extraWearingCount.
        entry.setWearingCount(cursor.getColumnIndex("count_wares") >= 0 ? cursor.getInt(cursor.getColumnIndex("count_wares")) : 0);
        entry.setExtraWearingCount(cursor.getColumnIndex("count_wares_extra") >= 0 ? cursor.getInt(cursor.getColumnIndex("count_wares_extra")) : 0);
        entry.setRetailerId(cursor.getColumnIndex("retailer_id") >= 0 ? cursor.getLong(cursor.getColumnIndex("retailer_id")) : 0);
        entry.setUserId(cursor.getColumnIndex("user_id") >= 0 ? cursor.getLong(cursor.getColumnIndex("user_id")) : 0);
        entry.setTitle(cursor.getColumnIndex("title") >= 0 ? cursor.getString(cursor.getColumnIndex("title")) : "");
        entry.setSize(cursor.getColumnIndex("size") >= 0 ? cursor.getString(cursor.getColumnIndex("size")) : "");
        entry.setBrandName(cursor.getColumnIndex("brand_name") >= 0 ? cursor.getString(cursor.getColumnIndex("brand_name")) : "");
        entry.setRetailerName(cursor.getColumnIndex("retailer_name") >= 0 ? Helper.getString(cursor, "retailer_name") : "");
        entry.setPatternName(cursor.getColumnIndex("pattern_name") >= 0 ? cursor.getString(cursor.getColumnIndex("pattern_name")) : "");
        entry.setBaseColorName(cursor.getColumnIndex("base_color_name") >= 0 ? cursor.getString(cursor.getColumnIndex("base_color_name")) : "");
        entry.setStyleName(cursor.getColumnIndex("style_name") >= 0 ? cursor.getString(cursor.getColumnIndex("style_name")) : "");
        entry.setKeywords(cursor.getColumnIndex("keywords") >= 0 ? cursor.getString(cursor.getColumnIndex("keywords")) : "");
        entry.setPlacement(cursor.getColumnIndex("placement") >= 0 ? cursor.getString(cursor.getColumnIndex("placement")) : "");
        entry.setFit(cursor.getColumnIndex("fit") >= 0 ? cursor.getInt(cursor.getColumnIndex("fit")) : 0);
        // Price needs both the column and a non-empty string reading; only then is it read as a
        // double, otherwise it stays null.
        entry.setPrice(cursor.getColumnIndex("price") >= 0 && !"".equals(Helper.getString(cursor, "price")) ? Double.valueOf(cursor.getDouble(cursor.getColumnIndex("price"))) : null);
        entry.setLastWornDate(cursor.getColumnIndex("last_worn_date") >= 0 ? Helper.getString(cursor, "last_worn_date") : "");
        entry.setMostWornPos(cursor.getColumnIndex("most_worn_pos") >= 0 ? cursor.getInt(cursor.getColumnIndex("most_worn_pos")) : 0);
        entry.setArchivedDate(cursor.getColumnIndex("archived_date") >= 0 ? Helper.getString(cursor, "archived_date") : "");
        entry.setBoughtDate(cursor.getColumnIndex("bought_date") >= 0 ? Helper.getString(cursor, "bought_date") : "");
        // Booleans read through Helper.getBoolean and fall back to false, including is_public,
        // which overrides the field's true default.
        entry.setPublic(cursor.getColumnIndex("is_public") >= 0 ? Helper.getBoolean(cursor, "is_public") : false);
        entry.setFavourite(cursor.getColumnIndex("is_favorite") >= 0 ? Helper.getBoolean(cursor, "is_favorite") : false);
        entry.setSale(cursor.getColumnIndex("is_sale") >= 0 ? Helper.getBoolean(cursor, "is_sale") : false);
        entry.setLargeImageUrl(cursor.getColumnIndex("large_image_url") >= 0 ? cursor.getString(cursor.getColumnIndex("large_image_url")) : "");
        entry.setImageUrl(cursor.getColumnIndex("image_url") >= 0 ? cursor.getString(cursor.getColumnIndex("image_url")) : "");
        // syncDate is set only when the column exists; otherwise it stays null.
        if (cursor.getColumnIndex("sync_date") >= 0)
            entry.setSyncDate(Utils.dateFromSqlDateTime(cursor.getColumnIndex("sync_date") >= 0 ? cursor.getString(cursor.getColumnIndex("sync_date")) : ""));
        // Tags arrive as one comma-separated string in list_tags and are split later by
        // getTagsAsList.
        entry.setTags(cursor.getColumnIndex("list_tags") >= 0 ? Helper.getString(cursor, "list_tags") : "");

        return entry;
    }

    /**
     * Maps server JSON keys, which often differ from column names, such as name to title, favorite
     * to isFavourite, bought_on to boughtDate and most_worn_per_category to mostWornPos.
     */
    public static ClosetItemModel fromJson(JSONObject data) {
        ClosetItemModel entry = new ClosetItemModel();
        try {
            // isNull is true for a missing key and for an explicit JSON null, so either case takes
            // the default on the right.
            entry.setId(!data.isNull("id") ? data.getLong("id") : 0);
            entry.setTitle(!data.isNull("name") ? data.getString("name") : "");
            entry.setBrandName(!data.isNull("brand_name") ? data.getString("brand_name") : "");
            entry.setRetailerName(!data.isNull("retailer_name") ? data.getString("retailer_name") : "");
            entry.setPatternName(!data.isNull("pattern_name") ? data.getString("pattern_name") : "");
            // A JSON price of null or a missing price leaves the field null rather than 0.
            entry.setPrice(!data.isNull("price") ? Double.valueOf(data.getDouble("price")) : null);
            entry.setFit(!data.isNull("fit") ? data.getInt("fit") : 0);
            entry.setFavourite(!data.isNull("favorite") ? data.getBoolean("favorite") : false);
            // Tries base_color_name first, then color_name, then the empty string; for example {
            // "color_name": "navy" } yields "navy".
            entry.setBaseColorName(!data.isNull("base_color_name") ? data.getString("base_color_name") : !data.isNull("color_name") ? data.getString("color_name") : "");
            entry.setKeywords(!data.isNull("keywords") ? data.getString("keywords") : "");
            entry.setLikeCount(!data.isNull("like_count") ? data.getInt("like_count") : 0);
            entry.setWearingCount(!data.isNull("wearings_count") ? data.getInt("wearings_count") : 0);
            entry.setExtraWearingCount(!data.isNull("extra_wearings_count") ? data.getInt("extra_wearings_count") : 0);
            entry.setCommentsCount(!data.isNull("comments_count") ? data.getInt("comments_count") : 0);
            entry.setSharesCount(!data.isNull("shares_count") ? data.getInt("shares_count") : 0);
            entry.setOutfitsCount(!data.isNull("outfits_count") ? data.getInt("outfits_count") : 0);
            entry.setUserId(!data.isNull("user_id") ? data.getLong("user_id") : 0);
            entry.setSale(!data.isNull("sale") ? data.getBoolean("sale") : false);
            // A missing public key gives false, the same default fromCursor uses.
            entry.setPublic(!data.isNull("public") ? data.getBoolean("public") : false);
            entry.setStyleName(!data.isNull("item_style_name") ? data.getString("item_style_name") : "");
            entry.setSize(!data.isNull("size") ? data.getString("size") : "");
            entry.setLastWornDate(!data.isNull("last_worn_date") ? data.getString("last_worn_date") : "");
            entry.setMostWornPos(!data.isNull("most_worn_per_category") ? data.getInt("most_worn_per_category") : 0);
            // The archived key is read as a string into archivedDate; a value of another type
            // would throw and stop the remaining fields.
            entry.setArchivedDate(!data.isNull("archived") ? data.getString("archived") : "");
            entry.setBoughtDate(!data.isNull("bought_on") ? data.getString("bought_on") : "");
            entry.setPlacement(!data.isNull("placement") ? data.getString("placement") : "");
            entry.setImageUrl(!data.isNull("image_url") ? data.getString("image_url") : "");
            entry.setLargeImageUrl(!data.isNull("large_image_url") ? data.getString("large_image_url") : "");
            entry.setAffiliateLink(!data.isNull("affiliate_link") ? data.getString("affiliate_link") : "");
            entry.setBrandId(!data.isNull("brand_id") ? data.getInt("brand_id") : 0);
            // item_style_id becomes styleId, which fromJsonWithNomenclatures later uses to load
            // the style row.
            entry.setStyleId(!data.isNull("item_style_id") ? data.getInt("item_style_id") : 0);

            new ArrayList<Object>();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entry;
    }

    /**
     * Builds an item from JSON, then replaces its colors, patterns, fabrics and style with rows
     * from the local tables. All four lookups share one try block, so the first failure ends the
     * rest. An id list that is missing or is not an array skips only its own lookup. The item is
     * still returned, with whatever was set before any failure.
     */
    public static ClosetItemModel fromJsonWithNomenclatures(JSONObject data, DbDataHelper dbHelper) {

        // fromJson catches its own JSON errors, so this always has an item to work on.
        ClosetItemModel closetItem = fromJson(data);

        try {
            // optJSONArray returns null for a missing key or a non-array value, which the next
            // check treats the same as an empty list.
            JSONArray tmpItems = data.optJSONArray("color_ids");
            if (tmpItems != null && tmpItems.length() > 0) {
                // The ids are passed as bound arguments, one per placeholder, rather than joined
                // into the SQL text.
                Cursor cursor = dbHelper.getDb().rawQuery("SELECT c.* FROM color c WHERE c._id IN (" + placeholders(tmpItems.length()) + ")", toArgs(tmpItems));
                ArrayList<ColorModel> colors = new ArrayList<ColorModel>();
                // Rows come back in whatever order SQLite returns, not the order of the id array;
                // ids with no matching row are dropped, and a repeated id yields one row.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                    colors.add(ColorModel.fromCursor(cursor));
                cursor.close();
                // Replaces the whole list, so any colors the item held before are discarded.
                closetItem.setColors(colors);
            }

            tmpItems = data.optJSONArray("pattern_ids");
            if (tmpItems != null && tmpItems.length() > 0) {
                Cursor cursor = dbHelper.getDb().rawQuery("SELECT p.* FROM pattern p WHERE p._id IN (" + placeholders(tmpItems.length()) + ")", toArgs(tmpItems));
                ArrayList<PatternModel> patterns = new ArrayList<PatternModel>();
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                    patterns.add(PatternModel.fromCursor(cursor));
                cursor.close();
                closetItem.setPatterns(patterns);
            }

            tmpItems = data.optJSONArray("fabric_ids");
            if (tmpItems != null && tmpItems.length() > 0) {
                Cursor cursor = dbHelper.getDb().rawQuery("SELECT f.* FROM fabric f WHERE f._id IN (" + placeholders(tmpItems.length()) + ")", toArgs(tmpItems));
                ArrayList<FabricModel> fabrics = new ArrayList<FabricModel>();
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                    fabrics.add(FabricModel.fromCursor(cursor));
                cursor.close();
                closetItem.setFabrics(fabrics);
            }

            // A style id of 0, which fromJson gives when item_style_id is absent, skips the lookup
            // and leaves the default StyleModel.
            if (closetItem.getStyleId() > 0) {
                Cursor cursor = dbHelper.getDb().query(
                        "style",
                        new String[]{"*"},
                        "_id = ? ",
                        new String[]{closetItem.getStyleId() + ""},
                        null, null, null
                );
                // Moves to the first row before the count check; with zero rows the move fails but
                // the else branch never reads the cursor.
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    closetItem.setStyle(StyleModel.fromCursor(cursor));
                } else {
                    // No local style row matches, so a style is built from the JSON alone, with
                    // the style name used for both name and type name and the current time as its
                    // sync date.
                    StyleModel styleModel = new StyleModel();
                    styleModel.setId(closetItem.getStyleId());
                    styleModel.setName(closetItem.getStyleName());
                    styleModel.setTypeName(closetItem.getStyleName());
                    styleModel.setSyncDate(new Date());
                    closetItem.setStyle(styleModel);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return closetItem;
    }

    /**
     * Builds count comma-separated question marks for an IN list; for example 3 gives "?,?,?". A
     * count of 0 gives an empty string, which callers avoid by checking length first.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0)
                sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Converts each array element to a string in order, so args[i] binds to the i-th placeholder;
     * a failing element throws JSONException to the caller.
     */
    private static String[] toArgs(JSONArray array) throws JSONException {
        String[] args = new String[array.length()];
        for (int i = 0; i < array.length(); i++)
            args[i] = array.getString(i);
        return args;
    }

    /**
     * Writes the item into the given request as form parameters and returns that same request
     * object.
     */
    public static HttpRequest toHttpRequest(ClosetItemModel item, HttpRequest request) {

        request.setParameter("item[brand_name]", item.getBrandName());
        request.setParameter("item[retailer_name]", item.getRetailerName());
        // The first color goes under item[color_id], then item[color2_id], item[color3_id] and so
        // on; only the first element is checked for null.
        if (item.getColors().size() > 0 && item.getColors().get(0) != null)
            for (int i = 0; i < item.getColors().size(); i++)
                request.setParameter("item[color" + (i > 0 ? (i + 1) : "") + "_id]", item.getColors().get(i).getId());
        // Sends the style's name, not styleId or styleName, so the style object must be set, for
        // example by fromJsonWithNomenclatures.
        request.setParameter("item[item_style]", item.getStyle().getName());
        request.setParameter("item[favorite]", item.isFavourite());
        request.setParameter("item[public]", item.isPublic());
        request.setParameter("item[fit]", item.getFit());
        request.setParameter("item[price]", item.getPrice());
        request.setParameter("item[sale]", item.isSale());
        request.setParameter("item[size]", item.getSize());
        request.setParameter("item[name]", item.getTitle());
        request.setParameter("item[archived]", item.getArchivedDate());
        request.setParameter("item[bought_on]", item.getBoughtDate());

        int i;
        // Each tag is trimmed again and empty ones are skipped; all tags are set under the same
        // key item[tag_list][].
        if (item.getTagsAsList().size() > 0) {
            for (String tag : item.getTagsAsList()) {
                String tmpTag = tag.trim();
                if (!"".equals(tmpTag))
                    request.setParameter("item[tag_list][]", tmpTag);
            }
        }

        // Always sends exactly two fabric keys, item[fabric_id] and item[fabric2_id]; a missing
        // fabric is sent as an empty string, and fabrics beyond the second are not sent.
        for (i = 0; i < 2; i++) {
            String tmpId;
            if (i < item.getFabrics().size())
                tmpId = "" + item.getFabrics().get(i).getId();
            else
                tmpId = "";
            request.setParameter("item[fabric" + (i > 0 ? (i + 1) : "") + "_id]", tmpId);
        }

        // Same scheme as fabrics: item[pattern_id] and item[pattern2_id], empty when absent, extra
        // patterns dropped.
        for (i = 0; i < 2; i++) {
            String tmpId;
            if (i < item.getPatterns().size())
                tmpId = "" + item.getPatterns().get(i).getId();
            else
                tmpId = "";
            request.setParameter("item[pattern" + (i > 0 ? (i + 1) : "") + "_id]", tmpId);
        }

        return request;
    }

    @Override
    public ShelveItemType getShelveItemType() {
        return ShelveItemType.Normal;
    }
}

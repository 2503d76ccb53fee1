/*
 * Reads and writes the app's local SQLite data: closet items, outfits, calendar events, saved
 * looks, recommendations, and lookup tables for styles, brands, colors, fabrics, patterns,
 * retailers and placements. A caller constructs the helper, calls open() before anything else
 * because every query goes through getDb(), which returns the field open() sets, and calls close()
 * when done. Each save method maps a server JSON object or a model onto table columns and puts a
 * default for every null field. Several save methods first look the row up by id to choose between
 * update and insert. Each select method runs one query, converts every cursor row through the
 * matching model's fromCursor and closes the cursor before returning.
 */
package net.valvarex.android.stylitics.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;

import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.data.model.BrandModel;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.ColorModel;
import net.valvarex.android.stylitics.data.model.EventDetailsModel;
import net.valvarex.android.stylitics.data.model.FabricModel;
import net.valvarex.android.stylitics.data.model.ILook;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.data.model.PatternModel;
import net.valvarex.android.stylitics.data.model.PlacementModel;
import net.valvarex.android.stylitics.data.model.RecommendationModel;
import net.valvarex.android.stylitics.data.model.RetailerModel;
import net.valvarex.android.stylitics.data.model.StreetStyleModel;
import net.valvarex.android.stylitics.data.model.StyleModel;
import net.valvarex.android.stylitics.util.CaseInsensitiveHashSet;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbDataHelper {

    /**
     * Only used to build the DbOpenHelper in the constructor; no other method here reads it.
     */
    private Context mCtx = null;

    private DbOpenHelper mOpenHelper;

    /**
     * Stays null until open() runs; getDb(), close() and every query method dereference it, so
     * calling any of them first throws a NullPointerException.
     */
    private SQLiteDatabase mDb = null;

    /**
     * Static, so every DbDataHelper instance hands out the same observable; the first constructor
     * call that finds it null creates it.
     */
    private static DbObservable mObservable;

    /**
     * java.util.Observable keeps setChanged() protected and notifyObservers() does nothing unless
     * the changed flag is set, so this public override lets code outside the subclass set the flag
     * before notifying.
     */
    public static class DbObservable extends Observable {
        public void setChanged() {
            super.setChanged();
        }
    }

    public DbDataHelper(Context ctx) {
        mCtx = ctx;
        mOpenHelper = new DbOpenHelper(mCtx);
        if (mObservable == null) {
            mObservable = new DbObservable();
        }
    }

    public void open() {
        mDb = mOpenHelper.getReadableDatabase();
        if (!mDb.isReadOnly()) {
            mDb.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    public SQLiteDatabase getDb() {
        return mDb;
    }

    public void close() {
        mDb.close();
    }

    public DbObservable getObservable() {
        return mObservable;
    }

    // region COMMON
    /**
     * Creates a data records in the database with <code>null</code> value for 'nullColumnHack'
     * column. The conflicted rows are not inserted and not updated.
     *
     * @param db             the SQLiteDatabase to insert the row into
     * @param table          the table to insert the row into
     * @param idField        the id column returned for a conflicted row
     * @param initialValues  this map contains the initial column values
     *                       for the row. The keys should be the column names and the values
     *                       the column values
     * @return id of created or not updated row
     */
    static public long insertIgnoringConflict(SQLiteDatabase db, String table, String idField, ContentValues initialValues) {
        // Keeps either the new row id from the insert or, after a conflict, the id read back from
        // the existing row.
        long result;

        // Try simple insertion
        try {
            // insertOrThrow raises SQLException on a constraint violation instead of returning -1
            // as insert() does, which is how the conflict branch below is reached.
            result = db.insertOrThrow(table, null, initialValues);
        }
        // Something conflicted
        catch (SQLException e) {
            // Compile SQL select
            StringBuilder sql = new StringBuilder();

            // The WHERE clause repeats every column in initialValues, so the lookup finds a row
            // equal to the given values in all of them. For example, {title: "Red", user_id: 5}
            // with idField "_id" becomes "SELECT _id FROM t WHERE title = ? AND user_id = ?".
            sql.append("SELECT ").append(idField).append(" FROM ")
                    .append(table)
                    .append(" WHERE ");

            // Compile binding arguments
            Object[] bindArgs = new Object[initialValues.size()];
            int i = 0;
            // ContentValues gives no fixed iteration order. The placeholders and bindArgs are
            // filled in the same pass, so each "?" still lines up with its value. A null value can
            // never satisfy "col = ?" in SQL.
            for (Map.Entry<String, Object> entityVal : initialValues.valueSet()) {
                sql.append((i > 0) ? " AND " : "")
                        .append(entityVal.getKey())
                        .append(" = ?");
                bindArgs[i++] = entityVal.getValue();
            }

            // Return result (id of conflicted row)
            SQLiteStatement sqlStmt = db.compileStatement(sql.toString());
            // SQLite bind positions start at 1, hence k + 1.
            for (int k = 0; k < bindArgs.length; ++k)
                DatabaseUtils.bindObjectToProgram(sqlStmt, k + 1, bindArgs[k]);
            try {
                // simpleQueryForLong returns the first column of the first row. When no row
                // matches every value, for example because the conflict came from one unique
                // column while another value differs, it throws SQLiteDoneException, which
                // propagates to the caller.
                result = sqlStmt.simpleQueryForLong();
            }
            finally {
                // Closes the compiled statement even when the query throws.
                sqlStmt.close();
            }
        }

        // Return result

        return result;
    }
    // endregion

    // region Nomenclatures
    public ClosetItemModel selectClosetItem(String where, String[] whereArgs) {
        // Loads every matching row and then keeps only the first. No ORDER BY is given, so "first"
        // is whatever order SQLite returns. Returns null when nothing matches.
        ArrayList<ClosetItemModel> closetItems = selectClosetItems(where, whereArgs);
        return closetItems.size() > 0 ? closetItems.get(0) : null;
    }

    public ArrayList<ClosetItemModel> selectClosetItems(String where, String[] whereArgs) {
        return selectClosetItems(new String[]{ "*" }, where, whereArgs, null, null, null, null);
    }

    public ArrayList<ClosetItemModel> selectClosetItems(String[] columns, String where, String[] whereArgs) {
        return selectClosetItems(columns, where, whereArgs, null, null, null, null);
    }

    /**
     * Every argument is passed straight to SQLiteDatabase.query, so a null where returns every
     * closet item.
     */
    public ArrayList<ClosetItemModel> selectClosetItems(String[] columns, String where, String[] whereArgs,
                                                        String groupBy, String having, String orderBy, String limit) {
        ArrayList<ClosetItemModel> resu = new ArrayList<ClosetItemModel>();

        // Select matching closet items
        Cursor cursor = getDb().query("closet_item", columns, where, whereArgs, groupBy, having, orderBy, limit);

        // Fill array with the closet items
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            ClosetItemModel closetItem = ClosetItemModel.fromCursor(cursor);
            resu.add(closetItem);

        }

        cursor.close();
        return resu;
    }

    public ArrayList<ClosetItemModel> selectUnpricedClosetItems(long userId, String[] columns) {
        ArrayList<ClosetItemModel> resu = new ArrayList<ClosetItemModel>();
        // price is cast to a number so that text prices compare numerically. CAST(NULL) <= 0 is
        // NULL rather than true, so NULL prices need their own IS NULL test. For example, "0.0"
        // gives 0 and is included, "12.5" is excluded, and NULL is included. Together with
        // selectClosetItemsWithPriceCount this splits a user's items into two disjoint groups.
        String where = "user_id = ? AND (CAST(price AS number) <= 0 OR price IS NULL) ";
        // Select the user's closet items without a price
        Cursor cursor = getDb().query("closet_item", columns, where, new String[]{Long.toString(userId)}, null, null, null, null);
        // Fill array with the closet items
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            ClosetItemModel closetItem = ClosetItemModel.fromCursor(cursor);
            resu.add(closetItem);
        }
        cursor.close();
        return resu;
    }

    /**
     * Returns false if any id matched no row. The remaining items are still updated and the
     * transaction still commits, so a false result does not mean nothing was written. An empty
     * list opens no transaction and returns true.
     */
    public boolean updatePricedClosetItems(ArrayList<ClosetItemModel> pricedClosetItems) {
        boolean result = true;
        try{
            // A single update is already atomic, so a transaction is only opened for two or more
            // items. The same size test guards setTransactionSuccessful and endTransaction, so
            // begin and end stay paired.
            if(pricedClosetItems.size() > 1)
                getDb().beginTransaction();
            for(int i = 0; i < pricedClosetItems.size(); i++){
                ContentValues cv = new ContentValues();
                // The price is stored as the Double's text form, for example 19.99 becomes "19.99"
                // and 20 becomes "20.0". The CAST in the price queries turns it back into a
                // number.
                cv.put("price", Double.toString(pricedClosetItems.get(i).getPrice()));
                String id = Long.toString(pricedClosetItems.get(i).getId());
                int numUpdates = getDb().update("closet_item", cv, "_id= ?" , new String[] { id + "" });
                if(numUpdates == 0){
                    result = false;
                }
            }
            if(pricedClosetItems.size() > 1)
                getDb().setTransactionSuccessful();
        }catch(Exception e){
            // Returning false here still runs the finally block. The transaction ends without
            // being marked successful, so SQLite rolls back every update made in this call.
            e.printStackTrace();
            return false;
        }finally {
            if(pricedClosetItems.size() > 1){
                getDb().endTransaction();
            }
        }
        return result;
    }

    /**
     * The stub carries only the id, so the returned model has colors, patterns and fabrics filled
     * from the link tables while its other fields keep ClosetItemModel's defaults. The style step
     * depends on getStyleId() of that stub, which this method never sets.
     */
    public ClosetItemModel selectClosetItemNomenclatures(long id) {
        ClosetItemModel ci = new ClosetItemModel();
        ci.setId(id);
        return selectClosetItemNomenclatures(ci);
    }

    /**
     * Fills the item's colors, patterns and fabrics through three joins from the link tables to
     * the lookup tables, then mutates and returns the same instance. The cursor variable is
     * reused, and each cursor is closed before it is reassigned. Link rows whose lookup row is
     * missing are dropped by the inner joins.
     */
    public ClosetItemModel selectClosetItemNomenclatures(ClosetItemModel item) {
        Cursor cc = getDb().rawQuery("SELECT c.* FROM closet_item_colors cic " +
                                              "INNER JOIN color c ON c._id = cic.color_id " +
                                              "WHERE cic.closet_item_id = ?",
                                              new String[]{ item.getId() + "" });
        ArrayList<ColorModel> colors = new ArrayList<ColorModel>();
        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            ColorModel c = ColorModel.fromCursor(cc);
            colors.add(c);
        }
        cc.close();
        item.setColors(colors);

        cc = getDb().rawQuery("SELECT p.* FROM closet_item_patterns cip " +
                              "INNER JOIN pattern p ON p._id = cip.pattern_id " +
                              "WHERE cip.closet_item_id = ?",
                              new String[]{ item.getId() + "" });
        ArrayList<PatternModel> patterns = new ArrayList<PatternModel>();
        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            PatternModel p = PatternModel.fromCursor(cc);
            patterns.add(p);
        }
        cc.close();
        item.setPatterns(patterns);

        cc = getDb().rawQuery("SELECT f.* FROM closet_item_fabrics cif " +
                              "INNER JOIN fabric f ON f._id = cif.fabric_id " +
                              "WHERE cif.closet_item_id = ?",
                              new String[]{ item.getId() + "" });
        ArrayList<FabricModel> fabrics = new ArrayList<FabricModel>();
        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            FabricModel f = FabricModel.fromCursor(cc);
            fabrics.add(f);
        }
        cc.close();
        item.setFabrics(fabrics);

        //select Style
        if(item.getStyleId() > 0){
            cc = getDb().query("style", new String[]{ "*" }, "_id = ? ", new String[]{item.getStyleId() + ""}, null, null, null);
            // fromCursor reads the current row, so the cursor has to be positioned on the first
            // row before the count check uses it.
            cc.moveToFirst();
            if(cc.getCount() > 0)
                item.setStyle(StyleModel.fromCursor(cc));
            else{
                // When the style table has no row for the item's style id, a StyleModel is built
                // from the item's own style name. Its sync date is set to now, so callers always
                // get a non-null style for a positive id.
                StyleModel style = new StyleModel();
                style.setId(item.getStyleId());
                style.setName(item.getStyleName());
                style.setTypeName(item.getStyleName());
                style.setSyncDate(new Date());
                item.setStyle(style);
            }
            cc.close();
        }
        return item;
    }

    public ArrayList<ColorModel> selectColors(String where, String[] whereArgs) {
        ArrayList<ColorModel> resu = new ArrayList<ColorModel>();
        // The color table is sorted by "name" because its rows are written with a name column (see
        // saveColor), while the other lookup tables use "title".
        Cursor cc = getDb().query("color", new String[]{ "*" }, where, whereArgs, null, null, "name");
        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            ColorModel c = ColorModel.fromCursor(cc);
            resu.add(c);
        }
        cc.close();

        return resu;
    }

    public ArrayList<StyleModel> selectStyles(String where, String[] whereArgs) {
        return selectStyles("style", new String[]{ "*" }, where, whereArgs, null, null, "title", null);
    }

    /**
     * The table name is a parameter, so the caller chooses which table to read, but every row is
     * still converted with StyleModel.fromCursor. The brand, fabric, pattern and retailer variants
     * below follow the same pattern.
     */
    public ArrayList<StyleModel> selectStyles(String table, String[] columns, String where, String[] whereArgs,
                                              String groupBy, String having, String orderBy, String limit) {
        ArrayList<StyleModel> resu = new ArrayList<StyleModel>();
        Cursor cc = getDb().query(table, columns, where, whereArgs, groupBy, having, orderBy, limit);
        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            StyleModel c = StyleModel.fromCursor(cc);
            resu.add(c);
        }
        cc.close();

        return resu;
    }

    public ArrayList<BrandModel> selectBrands(String where, String[] whereArgs) {
        // Defaults to every brand row sorted by title. The table, columns and grouping can be
        // changed through the longer overload.
        return selectBrands("brand", new String[]{ "*" }, where, whereArgs, null, null, "title", null);
    }

    public ArrayList<BrandModel> selectBrands(String table, String[] columns, String where, String[] whereArgs,
                                              String groupBy, String having, String orderBy, String limit) {
        ArrayList<BrandModel> resu = new ArrayList<BrandModel>();
        Cursor cc = getDb().query(table, columns, where, whereArgs, groupBy, having, orderBy, limit);
        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            BrandModel c = BrandModel.fromCursor(cc);
            resu.add(c);
        }
        cc.close();

        return resu;
    }

    public ArrayList<FabricModel> selectFabrics(String where, String[] whereArgs) {
        return selectFabrics("fabric", new String[]{ "*" }, where, whereArgs, null, null, "title", null);
    }

    public ArrayList<FabricModel> selectFabrics(String table, String[] columns, String where, String[] whereArgs,
                                                String groupBy, String having, String orderBy, String limit) {
        ArrayList<FabricModel> resu = new ArrayList<FabricModel>();
        Cursor cc = getDb().query(table, columns, where, whereArgs, groupBy, having, orderBy, limit);
        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            FabricModel c = FabricModel.fromCursor(cc);
            resu.add(c);
        }
        cc.close();

        return resu;
    }

    public ArrayList<PatternModel> selectPatterns(String where, String[] whereArgs) {
        return selectPatterns("pattern", new String[]{"*"}, where, whereArgs, null, null, "title", null);
    }

    public ArrayList<PatternModel> selectPatterns(String table, String[] columns, String where, String[] whereArgs,
                                                String groupBy, String having, String orderBy, String limit) {
        ArrayList<PatternModel> resu = new ArrayList<PatternModel>();
        Cursor cc = getDb().query(table, columns, where, whereArgs, groupBy, having, orderBy, limit);
        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            PatternModel c = PatternModel.fromCursor(cc);
            resu.add(c);
        }
        cc.close();
        return resu;
    }

    public ArrayList<RetailerModel> selectRetailers(String where, String[] whereArgs) {
        return selectRetailers("retailer", new String[]{"*"}, where, whereArgs, null, null, "title", null);
    }

    public ArrayList<RetailerModel> selectRetailers(String table, String[] columns, String where, String[] whereArgs,
                                                  String groupBy, String having, String orderBy, String limit) {
        ArrayList<RetailerModel> resu = new ArrayList<RetailerModel>();
        Cursor cc = getDb().query(table, columns, where, whereArgs, groupBy, having, orderBy, limit);
        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            RetailerModel c = RetailerModel.fromCursor(cc);
            resu.add(c);
        }
        cc.close();

        return resu;
    }

    /**
     * SQLite's LIKE ignores ASCII case, and with no wildcard it must match the whole title, so
     * "nike" finds a brand titled "Nike". A % or _ inside brand acts as a wildcard. The WHERE test
     * on brand.title drops retailers with no brand, so only retailers that have a matching brand
     * come back. Returns the first such retailer, or null.
     */
    public RetailerModel selectRetailerByBrandName(String brand) {
        Cursor cc = getDb().rawQuery("SELECT retailer.* FROM retailer " +
                "LEFT JOIN brand ON brand.retailer_id = retailer._ID " +
                "WHERE brand.title LIKE ?",
                new String[]{ brand });
        RetailerModel result = null;
        cc.moveToFirst();
        if (!cc.isAfterLast()) {
            result = RetailerModel.fromCursor(cc);
        }
        cc.close();
        return result;
    }

    public ArrayList<PlacementModel> selectPlacements(String where, String[] whereArgs) {
        ArrayList<PlacementModel> resu = new ArrayList<PlacementModel>();
        // Placements are returned sorted by title, with every column.
        Cursor cc = getDb().query("placement", new String[]{ "*" }, where, whereArgs, null, null, "title");
        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            PlacementModel c = PlacementModel.fromCursor(cc);
            resu.add(c);
        }
        cc.close();

        return resu;
    }
    //endregion

    // region Outfit History

    public ArrayList<Long> selectClosetItemOutfitIds(long closet_item_id) {
        ArrayList<Long> resu = new ArrayList<Long>();
        Cursor cc = getDb().query("outfit_closet_items", new String[]{ "outfit_id" }, "closet_item_id = ?",
                                  new String[] { closet_item_id + "" }, null, null, null);
        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            resu.add(cc.getLong(cc.getColumnIndex("outfit_id")));
        }
        cc.close();

        return resu;
    }

    public ArrayList<OutfitModel> selectOutfits(String[] columns, String where, String[] whereArgs,
                                              String groupBy, String having, String orderBy, String limit) {
        ArrayList<OutfitModel> resu = new ArrayList<OutfitModel>();
        // As with closet items, a null where returns every outfit and an empty result gives an
        // empty list.
        Cursor cc = getDb().query("outfit", columns, where, whereArgs, groupBy, having, orderBy, limit);
        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            OutfitModel c = OutfitModel.fromCursor(cc);
            resu.add(c);
        }
        cc.close();

        return resu;
    }

    public ArrayList<OutfitModel> selectOutfits(String where, String[] whereArgs) {
        return selectOutfits(new String[]{ "*" }, where, whereArgs, null, null, null, null);
    }

    public OutfitModel selectOutfit(String where, String[] whereArgs) {
        ArrayList<OutfitModel> a = selectOutfits(where, whereArgs);
        return a.size() > 0 ? a.get(0) : null;
    }

    /**
     * Loads the outfit's items through outfit_closet_items. The inner join drops any link whose
     * closet_item row is absent, so the list can be shorter than the outfit's item_ids column. The
     * passed outfit is mutated and returned.
     */
    public OutfitModel selectOutfitNomenclatures(OutfitModel outfit) {
        Cursor cc = getDb().rawQuery("SELECT ci.* FROM outfit_closet_items oi " +
                        "INNER JOIN closet_item ci ON ci._id = oi.closet_item_id " +
                        "WHERE oi.outfit_id = ?",
                new String[]{ outfit.getId() + "" });

        ArrayList<ClosetItemModel> outfitItems = new ArrayList<ClosetItemModel>();
        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            ClosetItemModel ci = ClosetItemModel.fromCursor(cc);
            outfitItems.add(ci);
        }
        cc.close();
        outfit.setClosetItems(outfitItems);

        return outfit;
    }

    /**
     * Builds, in one query, a map from outfit id to lightweight items carrying only id and image
     * URL. The filter is on the closet item's owner, not on the outfit. Outfits with no matching
     * items are absent from the map. For example, rows (10,1,a), (10,2,b), (11,1,a) give
     * {10:[1,2], 11:[1]}.
     */
    public Map<Long, ArrayList<ClosetItemModel>> selectOutfitClosetItemsMap(long userId) {
        Map<Long, ArrayList<ClosetItemModel>> result = new HashMap<Long, ArrayList<ClosetItemModel>>();

        // merge outfit closet items with closet_items
        Cursor cc = getDb().rawQuery("SELECT " +
                "oci.outfit_id, " +
                "oci.closet_item_id, " +
                "ci.image_url " +
                "FROM closet_item ci " +
                "INNER JOIN outfit_closet_items oci On ci._id = oci.closet_item_id " +
                "WHERE ci.user_id = ?",
                new String[]{ userId + "" });

        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            // getColumnIndex returns -1 for a column the cursor lacks, and each such case falls
            // back to 0 or an empty string instead of throwing.
            Long outfitId = cc.getColumnIndex("outfit_id") >= 0 ? cc.getLong(cc.getColumnIndex("outfit_id")) : 0;
            Long closetItemId = cc.getColumnIndex("closet_item_id") >= 0 ? cc.getLong(cc.getColumnIndex("closet_item_id")) : 0;
            String imageUrl = cc.getColumnIndex("image_url") >= 0 ? cc.getString(cc.getColumnIndex("image_url")) : "";

            // The first row seen for an outfit creates its list, and later rows for the same
            // outfit append to it. Long keys compare by value in the HashMap.
            if (!result.containsKey(outfitId)) {
                result.put(outfitId, new ArrayList<ClosetItemModel>());
            }

            ClosetItemModel ci = new ClosetItemModel();
            ci.setId(closetItemId);
            ci.setImageUrl(imageUrl);

            result.get(outfitId).add(ci);
        }
        cc.close();

        return result;
    }
    //endregion

    // region Calendar

    public ArrayList<EventDetailsModel> selectEvents(Date date) {
        // A null date means today. DateFormat copies the trailing % literally, so the pattern is
        // the day's year-month-day followed by %. LIKE then matches any event_datetime text that
        // starts with that day, whatever time follows. This only works because saveEvent stores
        // the server's date string as text.
        String day = (String) DateFormat.format("yyyy-MM-dd%", date != null ? date : new Date());
        Cursor cc = getDb().rawQuery("SELECT event.* FROM event " +
                        " WHERE event.event_datetime LIKE ? ",
                new String[]{ day });
        ArrayList<EventDetailsModel> result = new ArrayList<EventDetailsModel>();

        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            EventDetailsModel ev = EventDetailsModel.fromCursor(cc);
            result.add(ev);
        }
        cc.close();
        return result;
    }

    /**
     * Returns each distinct day in the month that has at least one event. The pattern is the year
     * and month followed by "-%", so any event_datetime text starting with that month matches.
     */
    public ArrayList<String> selectEvents(Calendar month) {
         ArrayList<String> result = new ArrayList<String>();
         String day = (String) DateFormat.format("yyyy-MM-%", month);
         Cursor cc = getDb().rawQuery("SELECT event.event_datetime  FROM event " +
                " WHERE event.event_datetime LIKE ?",
                new String[]{ day });

        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            String eventDate = cc.getString(cc.getColumnIndex("event_datetime"));
            // Keeps the first ten characters, the year-month-day prefix, so several events on one
            // day collapse into one entry. Math.min keeps a shorter string whole instead of
            // throwing. The days come back in query order, which is unspecified.
            eventDate = eventDate.substring(0, Math.min(eventDate.length(), 10));
            if(!result.contains(eventDate))
                 result.add(eventDate);
        }
        cc.close();
        return result;
    }

    // endregion
    public Cursor getMatchingRetailers(Activity activity, String search_term){
        String select = "SELECT _id, title FROM retailer";
        if(search_term != null) {
            search_term = search_term.trim() + "%";
            select += " WHERE title LIKE ?";
        }
        String[] args = { search_term };
        if(search_term == null) {
            args = null;
        }
        try{
            Cursor c = getDb().rawQuery(select,args);
            if (c != null ) {
                // startManagingCursor ties the cursor to the activity's lifecycle, and the
                // activity closes it when it is destroyed. The caller therefore receives a cursor
                // it should not close itself. The cursor is already positioned on its first row.
                activity.startManagingCursor(c);
                c.moveToFirst();
                return c;
            }
        }catch(SQLException e){
            // A query failure is only logged, and the method then returns null.
            Log.e("getMatchingRetailers", e.toString());
        }
        return null;
    }

    // region Actions
    public int deleteClosetItem(long id){
        // Returns the number of rows deleted, 0 or 1, since the delete is by _id.
        return getDb().delete("closet_item", "_id = ?", new String[]{ id + "" });
    }

    public int deleteClosetItems(String where, String[] whereArgs){
        // SQLiteDatabase.delete removes every row of the table when where is null.
        return getDb().delete("closet_item", where, whereArgs);
    }

    /**
     * Keeps the closet items of the listed users and of the `offset` most recently synced other
     * users, and deletes the items of up to 1000 further users. In SQLite, "LIMIT a, b" skips a
     * rows and returns b rows. For example, offset 2 with other users ordered A, B, C, D by
     * sync_date descending keeps A and B and deletes C and D.
     */
    public void deleteOldUserItems(long[] userIds, int offset) {
        try {
            // The ids are spliced into the SQL text as a comma-joined list made by Utils.join.
            // After GROUP BY, the sync_date used for ordering comes from one of that user's rows,
            // as SQLite does for a bare column in a grouped query.
            getDb().execSQL("DELETE FROM closet_item WHERE user_id IN (" +
                                    "SELECT user_id FROM closet_item WHERE user_id NOT IN (" +
                                        Utils.join(userIds, ",") +
                                    ") GROUP BY user_id " +
                                    "ORDER BY sync_date DESC LIMIT " + offset + ", 1000)");
        } catch (SQLException e) {
            // A failure is printed and swallowed, so the caller cannot tell whether anything was
            // deleted.
            e.printStackTrace();
        }
    }

    public ArrayList<ClosetItemModel> selectOldestUserClosetItems(long userId) {
        // Returns at most one item: the user's row with the smallest sync_date, skipping rows
        // whose sync_date equals StyliticsCommon.SYNCING_DATE. Both sides of that comparison are
        // formatted by Utils.dateToSqlDateTime, so the equality is an exact text match.
        return selectClosetItems(new String[]{ "*" }, "user_id = ? AND sync_date != ?",
                                                      new String[] { userId + "", Utils.dateToSqlDateTime(StyliticsCommon.SYNCING_DATE) },
                                                      null, null, "sync_date", "1");
    }


    /**
     * getLong("id") throws JSONException when the key is missing or not a number. An existing row
     * with this _id selects the update path; otherwise a new row is inserted.
     */
    public boolean saveClosetItem(boolean useTransaction, JSONObject jsonObj, Date syncDate) throws JSONException {
        long id = jsonObj.getLong("id");
        ClosetItemModel current = selectClosetItem("_id= ?" , new String[] { id + "" });
        boolean result = false;
        if(current != null )
            result = saveClosetItem(jsonObj, true, useTransaction, syncDate);
        else{
            result = saveClosetItem(jsonObj, false, useTransaction, syncDate);
        }
        return result;
    }

    /**
     * An id that is null or 0 writes nothing and returns false. Several JSON keys map to
     * differently named columns: name to title, item_style_name to style_name, wearings_count to
     * count_wares, most_worn_per_category to most_worn_pos, archived to archived_date, and
     * bought_on to bought_date.
     */
    public boolean saveClosetItem(JSONObject jsonObj, boolean update, boolean useTransaction, Date syncDate) throws JSONException {
        JSONArray items = new JSONArray();
        boolean result = false;
        long id = !jsonObj.isNull("id") ? jsonObj.getLong("id") : 0;
        if(id == 0){
            return result;
        }
        final long ci_id = id;

        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("title", !jsonObj.isNull("name") ? jsonObj.getString("name") : "");
        cv.put("brand_name", !jsonObj.isNull("brand_name") ? jsonObj.getString("brand_name") : "");
        cv.put("retailer_name", !jsonObj.isNull("retailer_name") ? jsonObj.getString("retailer_name") : "");
        cv.put("pattern_name", !jsonObj.isNull("pattern_name") ? jsonObj.getString("pattern_name") : "");
        cv.put("style_name", !jsonObj.isNull("item_style_name") ? jsonObj.getString("item_style_name") : "");
        // Prefers base_color_name, then falls back to color_name, then to an empty string.
        cv.put("base_color_name", !jsonObj.isNull("base_color_name") ? jsonObj.getString("base_color_name")
                                                                     : !jsonObj.isNull("color_name") ? jsonObj.getString("color_name") : "" );
        // keywords is only written when the key is present. On the update path an absent key
        // leaves the stored keywords unchanged, while an explicit JSON null clears them to "".
        if (jsonObj.has("keywords")) {
            cv.put("keywords", !jsonObj.isNull("keywords") ? jsonObj.getString("keywords") : "");
        }
        cv.put("placement", !jsonObj.isNull("placement") ? jsonObj.getString("placement") : "");
        cv.put("brand_id", !jsonObj.isNull("brand_id") ? jsonObj.getInt("brand_id") : 0);
        cv.put("user_id", !jsonObj.isNull("user_id") ? jsonObj.getLong("user_id") : 0);
        cv.put("style_id", !jsonObj.isNull("item_style_id") ? jsonObj.getInt("item_style_id") : 0);
        // A missing price is stored as SQL NULL rather than 0, which selectUnpricedClosetItems
        // picks up with its IS NULL test.
        cv.put("price", !jsonObj.isNull("price") ? jsonObj.getDouble("price") : null);
        cv.put("fit", !jsonObj.isNull("fit") ? jsonObj.getInt("fit") : 0);
        cv.put("is_favorite", !jsonObj.isNull("favorite") ? jsonObj.getBoolean("favorite") : false);
        cv.put("is_public", !jsonObj.isNull("public") ? jsonObj.getBoolean("public") : false);
        cv.put("is_sale", !jsonObj.isNull("sale") ? jsonObj.getBoolean("sale") : false);
        cv.put("size", !jsonObj.isNull("size") ? jsonObj.getString("size") : "");
        cv.put("last_worn_date", !jsonObj.isNull("last_worn_date") ? jsonObj.getString("last_worn_date") : "");
        cv.put("most_worn_pos", !jsonObj.isNull("most_worn_per_category") ? jsonObj.getInt("most_worn_per_category") : 0);
        cv.put("archived_date", !jsonObj.isNull("archived") ? jsonObj.getString("archived") : "" );
        cv.put("bought_date", !jsonObj.isNull("bought_on") ? jsonObj.getString("bought_on") : "" );
        // The wear counts are copied as strings, with "0" as the default. The like, share, comment
        // and outfit counts below are read as ints.
        cv.put("count_wares", !jsonObj.isNull("wearings_count") ? jsonObj.getString("wearings_count") : "0" );
        cv.put("count_wares_extra", !jsonObj.isNull("extra_wearings_count") ? jsonObj.getString("extra_wearings_count") : "0" );
        cv.put("count_likes", !jsonObj.isNull("like_count") ? jsonObj.getInt("like_count") : 0);
        cv.put("count_shares", !jsonObj.isNull("shares_count") ? jsonObj.getInt("shares_count") : 0);
        cv.put("count_comments", !jsonObj.isNull("comments_count") ? jsonObj.getInt("comments_count") : 0);
        cv.put("count_outfits", !jsonObj.isNull("outfits_count") ? jsonObj.getInt("outfits_count") : 0);
        cv.put("image_url", !jsonObj.isNull("image_url") ? jsonObj.getString("image_url") : "");
        cv.put("large_image_url", !jsonObj.isNull("large_image_url") ? jsonObj.getString("large_image_url") : "");
        // With a null syncDate, sync_date is left out, so an update keeps the stored value and an
        // insert gets the column's default.
        if(syncDate != null)
            cv.put("sync_date", Utils.dateToSqlDateTime(syncDate));

        JSONArray jsonArr;
        ArrayList<String> list;
        // Tags are stored comma-joined in list_tags. An empty tag_list array leaves the column
        // unset, just as a missing or null key does.
        if(!jsonObj.isNull("tag_list")){
            jsonArr = jsonObj.getJSONArray("tag_list");
            list = new ArrayList<String>();
            if (jsonArr != null && jsonArr.length() > 0) {
                for(int i = 0; i < jsonArr.length(); i++){
                    list.add(jsonArr.getString(i));
                }
                cv.put("list_tags", Utils.join(list, ","));
            }
        }

        try {
            if(useTransaction)
                getDb().beginTransaction();
            // The update path rewrites the row and deletes all of its color, fabric and pattern
            // links. The links are then rebuilt from the JSON arrays below, so afterwards they
            // mirror the JSON. If an array is absent on update, the item ends with no links of
            // that kind.
            if(update){
                getDb().update("closet_item", cv, "_id= ?", new String[] { ci_id + "" });
                getDb().delete("closet_item_colors", "closet_item_id= ?", new String[] { ci_id + "" });
                getDb().delete("closet_item_fabrics", "closet_item_id= ?", new String[] { ci_id + "" });
                getDb().delete("closet_item_patterns", "closet_item_id= ?", new String[] { ci_id + "" });
            }
            else{
                // CONFLICT_IGNORE leaves an existing row untouched and returns -1 rather than
                // failing. The link inserts below still run, and the method still returns true.
                getDb().insertWithOnConflict("closet_item", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            }

            // getJSONArray and getInt throw JSONException, which this catch does not handle. The
            // exception leaves the method, and the finally block ends the transaction without
            // marking it successful, so the writes roll back when useTransaction is true.
            if(!jsonObj.isNull("color_ids"))
                jsonArr = jsonObj.getJSONArray("color_ids");
            else
                jsonArr = null;
            if (jsonArr != null && jsonArr.length() > 0) {
                for(int i = 0; i < jsonArr.length(); i++){
                    ContentValues cv1 = new ContentValues();
                    cv1.put("closet_item_id", ci_id );
                    cv1.put("color_id", jsonArr.getInt(i));
                    // A link row that conflicts is skipped rather than aborting the whole save.
                    getDb().insertWithOnConflict("closet_item_colors", null, cv1, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }

            if(!jsonObj.isNull("fabric_ids"))
                jsonArr = jsonObj.getJSONArray("fabric_ids");
            else
                jsonArr = null;
            if (jsonArr != null && jsonArr.length() > 0) {
                for(int i = 0; i < jsonArr.length(); i++){
                    ContentValues cv1 = new ContentValues();
                    cv1.put("closet_item_id", ci_id );
                    cv1.put("fabric_id", jsonArr.getInt(i));
                    getDb().insertWithOnConflict("closet_item_fabrics", null, cv1, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }

            if(!jsonObj.isNull("pattern_ids"))
                jsonArr = jsonObj.getJSONArray("pattern_ids");
            else
                jsonArr = null;
            if (jsonArr != null && jsonArr.length() > 0) {
                for(int i = 0; i < jsonArr.length(); i++){
                    ContentValues cv1 = new ContentValues();
                    cv1.put("closet_item_id", ci_id );
                    cv1.put("pattern_id", jsonArr.getInt(i));
                    getDb().insertWithOnConflict("closet_item_patterns", null, cv1, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            result = true;
            if(useTransaction)
                getDb().setTransactionSuccessful();
        } catch(SQLException e) {
            // On SQLException the method returns false. Inside a transaction every write made in
            // this call rolls back. Without one, the writes made before the failure remain.
            e.printStackTrace();
            return result;
        } finally {
            if(useTransaction)
                getDb().endTransaction();
        }

        return result;
    }

    /**
     * Upserts the row from the model without a transaction and without touching the color, fabric
     * or pattern link tables. keywords and the other columns are always overwritten.
     * most_worn_pos, count_wares_extra and list_tags are never written here, so an update keeps
     * their stored values.
     */
    public boolean saveClosetItem(ClosetItemModel closetItem){
        ClosetItemModel current = selectClosetItem("_id= ?" , new String[] { closetItem.getId() + "" });
        boolean result = false;
        ContentValues cv = new ContentValues();
        cv.put("_id", closetItem.getId());
        cv.put("title", closetItem.getTitle());
        cv.put("brand_name", closetItem.getBrandName());
        cv.put("retailer_name", closetItem.getRetailerName());
        cv.put("pattern_name", closetItem.getPatternName());
        cv.put("style_name", closetItem.getStyleName());
        cv.put("base_color_name", closetItem.getBaseColorName());
        cv.put("keywords", closetItem.getKeywords());
        cv.put("placement", closetItem.getPlacement());
        cv.put("brand_id", closetItem.getBrandId());
        cv.put("user_id", closetItem.getUserId());
        cv.put("style_id", closetItem.getStyleId());
        cv.put("price", closetItem.getPrice());
        cv.put("fit", closetItem.getFit());
        cv.put("is_favorite", closetItem.isFavourite());
        cv.put("is_public", closetItem.isPublic());
        cv.put("is_sale", closetItem.isSale());
        cv.put("size", closetItem.getSize());
        cv.put("last_worn_date", closetItem.getLastWornDate());
        cv.put("archived_date", closetItem.getArchivedDate());
        cv.put("bought_date", closetItem.getBoughtDate());
        cv.put("count_wares", closetItem.getWearingCount());
        cv.put("count_likes", closetItem.getLikeCount());
        cv.put("count_shares", closetItem.getSharesCount());
        cv.put("count_comments", closetItem.getCommentsCount());
        cv.put("count_outfits", closetItem.getOutfitsCount());
        cv.put("image_url", closetItem.getImageUrl());
        cv.put("large_image_url", closetItem.getLargeImageUrl());
        cv.put("sync_date", Utils.dateToSqlDateTime(closetItem.getSyncDate()));
        try{
            if(current != null )
                getDb().update("closet_item", cv, "_id= ?", new String[]{closetItem.getId() + ""});
            else
                getDb().insertWithOnConflict("closet_item", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            // true only means nothing threw. The update's row count is ignored, and an ignored
            // insert conflict also yields true.
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Restamps sync_date for a user's closet items. When oldSyncDate is given, only rows whose
     * text sync_date equals its formatted value change; when it is null, every row of the user
     * changes. Returns the number of rows updated.
     */
    public int updateClosetItemsSyncDate(Date newSyncDate, long userId, Date oldSyncDate){
        ContentValues cv = new ContentValues();
        cv.put("sync_date", Utils.dateToSqlDateTime(newSyncDate));
        if(oldSyncDate != null)
            return getDb().update("closet_item", cv, "user_id = ? AND sync_date = ?",
                                  new String[] { userId + "", Utils.dateToSqlDateTime(oldSyncDate) });
        else
            return getDb().update("closet_item", cv, "user_id = ?", new String[] { userId + "" });
    }

    /**
     * true only when removed_from_closet is true and the id is positive. isNull is also true for
     * an absent key, so a missing flag or id gives false. A value that cannot be read as a boolean
     * or a long raises JSONException, which is printed and gives false.
     */
    public boolean isRemovedItem(JSONObject jsonObj) {
        boolean result = false;
        try {
            long ciId = !jsonObj.isNull("id") ? jsonObj.getLong("id") : 0;
            result = (!jsonObj.isNull("removed_from_closet") ? jsonObj.getBoolean("removed_from_closet") : false) && ciId > 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Any non-null deleted_at counts as removed; its value is never read.
     */
    public boolean isRemovedOutfit(JSONObject jsonObj) {
        boolean result = false;
        try {
            long outfitId = !jsonObj.isNull("id") ? jsonObj.getLong("id") : 0;
            result = !jsonObj.isNull("deleted_at") && outfitId > 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same rule as updateClosetItemsSyncDate, applied to the outfit table.
     */
    public int updateOutfitsSyncDate(Date newSyncDate, long userId, Date oldSyncDate){
        ContentValues cv = new ContentValues();
        cv.put("sync_date", Utils.dateToSqlDateTime(newSyncDate));
        if(oldSyncDate != null)
            return getDb().update("outfit", cv, "user_id = ? AND sync_date = ?",
                                  new String[] { userId + "", Utils.dateToSqlDateTime(oldSyncDate) });
        else
            return getDb().update("outfit", cv, "user_id = ?", new String[] { userId + "" });
    }

    public int deleteOutfit(long id){
        return getDb().delete("outfit", "_id = ?", new String[]{ id + "" });
    }

    public int deleteOutfits(String where, String[] whereArgs){
        return getDb().delete("outfit", where, whereArgs);
    }

    /**
     * Same retention rule as deleteOldUserItems, applied to outfits: listed users and the `offset`
     * most recent other users are kept, and up to 1000 further users lose their outfits.
     */
    public void deleteOldUserOutfits(long[] userIds, int offset) {
        try {
            getDb().execSQL("DELETE FROM outfit WHERE user_id IN (" +
                    "SELECT user_id FROM outfit WHERE user_id NOT IN (" +
                    Utils.join(userIds, ",") +
                    ") GROUP BY user_id " +
                    "ORDER BY sync_date DESC LIMIT " + offset + ", 1000)");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at most one outfit: the user's earliest by sync_date, excluding rows stamped with
     * StyliticsCommon.SYNCING_DATE.
     */
    public ArrayList<OutfitModel> selectOldestUserOutfits(long userId) {
        return selectOutfits(new String[]{ "*" }, "user_id = ? AND sync_date != ?",
                                                  new String[] { userId + "", Utils.dateToSqlDateTime(StyliticsCommon.SYNCING_DATE) },
                                                  null, null, "sync_date", "1");
    }

    /**
     * Chooses update when an outfit row with this _id exists. A missing or non-numeric id throws
     * JSONException before any lookup runs.
     */
    public boolean saveOutfit(boolean useTransaction, JSONObject jsonObj, Date syncDate) throws JSONException {
        long id = jsonObj.getLong("id");
        OutfitModel current = selectOutfit("_id= ?" , new String[] { id + "" });
        boolean result = false;
        if(current != null )
            result = saveOutfit(jsonObj, true, useTransaction, syncDate);
        else{
            result = saveOutfit(jsonObj, false, useTransaction, syncDate);
        }
        return result;
    }

    /**
     * An id that is null or 0 writes nothing. Mapped keys: name to title, created_at to created,
     * collage_image_url to image_url, and cover_image_url to cover_photo_url.
     */
    public boolean saveOutfit(JSONObject jsonObj, boolean update, boolean useTransaction, Date syncDate) throws JSONException {
        JSONArray items = new JSONArray();
        boolean result = false;
        long id = !jsonObj.isNull("id") ? jsonObj.getLong("id") : 0;
        if(id == 0){
            return result;
        }
        final long outfit_id = id;

        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("title", !jsonObj.isNull("name") ? jsonObj.getString("name") : "");
        cv.put("description", !jsonObj.isNull("description") ? jsonObj.getString("description") : "");
        cv.put("user_id", !jsonObj.isNull("user_id") ? jsonObj.getLong("user_id") : 0);
        cv.put("is_favorite", !jsonObj.isNull("favorite") ? jsonObj.getBoolean("favorite") : false);
        cv.put("is_public", !jsonObj.isNull("public") ? jsonObj.getBoolean("public") : false);
        cv.put("count_likes", !jsonObj.isNull("like_count") ? jsonObj.getInt("like_count") : 0);
        cv.put("count_wearings", !jsonObj.isNull("wearings_count") ? jsonObj.getInt("wearings_count") : 0);
        cv.put("count_wearings_extra", !jsonObj.isNull("extra_wearings_count") ? jsonObj.getInt("extra_wearings_count") : 0);
        cv.put("count_shares", !jsonObj.isNull("shares_count") ? jsonObj.getInt("shares_count") : 0);
        cv.put("count_comments", !jsonObj.isNull("comments_count") ? jsonObj.getInt("comments_count") : 0);
        cv.put("created", !jsonObj.isNull("created_at") ? jsonObj.getString("created_at") : "" );
        cv.put("last_worn_date", !jsonObj.isNull("last_worn_date") ? jsonObj.getString("last_worn_date") : "");
        cv.put("image_url", !jsonObj.isNull("collage_image_url") ? jsonObj.getString("collage_image_url") : "");
        cv.put("cover_photo_url", !jsonObj.isNull("cover_image_url") ? jsonObj.getString("cover_image_url") : "");

        JSONArray jsonArr;
        ArrayList<String> list;
        // The item ids are stored twice: comma-joined in the item_ids column here, and as rows in
        // outfit_closet_items below.
        if(!jsonObj.isNull("item_ids")){
            jsonArr = jsonObj.getJSONArray("item_ids");
            list = new ArrayList<String>();
            if (jsonArr != null && jsonArr.length() > 0) {
                for(int i = 0; i < jsonArr.length(); i++){
                    list.add(jsonArr.getString(i));
                }
                cv.put("item_ids", Utils.join(list, ","));
            }
        }
        // org.json's getString turns a nested object or array into its JSON text, so the tags are
        // stored as raw JSON. selectUserCustomOutfitTags parses that text again.
        cv.put("json_tags", !jsonObj.isNull("tags") ? jsonObj.getString("tags") : "");
        if(syncDate != null)
            cv.put("sync_date", Utils.dateToSqlDateTime(syncDate));
        try{
            if(useTransaction)
                getDb().beginTransaction();
            // The update path deletes every link row of this outfit before re-inserting from
            // item_ids, so the link table ends up exactly matching the JSON list.
            if(update){
                getDb().update("outfit", cv, "_id= ?", new String[] { outfit_id + "" });
                getDb().delete("outfit_closet_items", "outfit_id = ?", new String[] { outfit_id + "" });
            }
            else{
                getDb().insertWithOnConflict("outfit", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            }
            if(!jsonObj.isNull("item_ids"))
                jsonArr = jsonObj.getJSONArray("item_ids");
            else
                jsonArr = null;
            if (jsonArr != null && jsonArr.length() > 0) {
                for(int j = 0; j < jsonArr.length(); j++){
                    ContentValues cv1 = new ContentValues();
                    cv1.put("outfit_id", outfit_id);
                    cv1.put("closet_item_id", jsonArr.getInt(j));
                    // A closet item id that is not an int raises JSONException, which escapes the
                    // SQLException catch and rolls the transaction back when one is used.
                    getDb().insertWithOnConflict("outfit_closet_items", null, cv1, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            if(useTransaction)
                getDb().setTransactionSuccessful();
            result = true;
        } catch(SQLException e) {
            e.printStackTrace();
            return result;
        } finally {
            if(useTransaction)
                getDb().endTransaction();
        }

        return result;
    }

    /**
     * Upserts only the outfit row. outfit_closet_items and the item_ids column are not touched, so
     * an outfit's item links only change through the JSON save. json_tags is rebuilt from the
     * model's tags.
     */
    public boolean saveOutfit(OutfitModel outfit){
        OutfitModel current = selectOutfit("_id= ?" , new String[] { outfit.getId() + "" });
        boolean result = false;
        ContentValues cv = new ContentValues();
        cv.put("_id", outfit.getId());
        cv.put("title", outfit.getTitle());
        cv.put("description", outfit.getDescription());
        cv.put("user_id", outfit.getUserId());
        cv.put("is_favorite", outfit.isFavourite());
        cv.put("is_public", outfit.isPublic());
        cv.put("count_likes", outfit.getLikeCount());
        cv.put("count_wearings", outfit.getWearingCount());
        cv.put("count_wearings_extra", outfit.getExtraWearingCount());
        cv.put("count_shares", outfit.getSharesCount());
        cv.put("count_comments", outfit.getCommentsCount());
        cv.put("created", outfit.getCreatedAt());
        cv.put("last_worn_date", outfit.getLastWornDate());
        cv.put("image_url", outfit.getImageUrl());
        cv.put("cover_photo_url", outfit.getCoverPhotoUrl());
        cv.put("json_tags", OutfitModel.tagsToJSONObject(outfit).toString());
        cv.put("sync_date", Utils.dateToSqlDateTime(outfit.getSyncDate()));
        try{
            if(current != null )
                getDb().update("outfit", cv, "_id= ?", new String[]{outfit.getId() + ""});
            else
                getDb().insertWithOnConflict("outfit", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Checks for an existing event row to choose update or insert, closing the cursor on both
     * paths before delegating. A missing id throws JSONException.
     */
    public boolean saveEvent(JSONObject jsonObj) throws JSONException {
        long id = jsonObj.getLong("id");
        Cursor cc = getDb().query("event", new String[]{"*"}, "_id= ?" , new String[] { id + "" }, null, null, null);
        boolean result = false;
        if(cc != null && cc.getCount() > 0){
            cc.close();
            result = saveEvent(jsonObj, true);
        }
        else{
            if(cc != null)
                cc.close();
            result = saveEvent(jsonObj, false);
        }
        return result;
    }

    /**
     * Unlike the closet and outfit saves, this catches every Exception, so a malformed field gives
     * false instead of throwing. The throws clause is never exercised by the body. sync_date is
     * always set to now.
     */
    public boolean saveEvent(JSONObject jsonObj, boolean update) throws JSONException {
        boolean result = false;
        JSONArray jsonArr;
        long id = 0;
        try {
            id = !jsonObj.isNull("id") ? jsonObj.getLong("id") : 0;
            if(id == 0){
                return result;
            }
            final long event_id = id;

            ContentValues cv = new ContentValues();
            cv.put("_id", id);
            cv.put("outfit_id", !jsonObj.isNull("outfit_id") ? jsonObj.getLong("outfit_id") : 0);
            cv.put("outfit_name", !jsonObj.isNull("outfit_name") ? jsonObj.getString("outfit_name") : "");
            cv.put("outfit_collage_image", !jsonObj.isNull("outfit_collage_image_url") ? jsonObj.getString("outfit_collage_image_url") : "");
            cv.put("outfit_cover_image", !jsonObj.isNull("outfit_cover_image_url") ? jsonObj.getString("outfit_cover_image_url") : "");
            // The server's date string is stored unchanged. Both selectEvents methods match it by
            // text prefix, so it must start with the year-month-day form for those queries to find
            // it.
            cv.put("event_datetime", !jsonObj.isNull("date") ? jsonObj.getString("date") : "");
            cv.put("occasion", !jsonObj.isNull("occasion") ? jsonObj.getString("occasion") : "");
            cv.put("location", !jsonObj.isNull("location") ? jsonObj.getString("location") : "");
            cv.put("hi_temp", !jsonObj.isNull("high_temp") ? jsonObj.getInt("high_temp") : 0);
            cv.put("low_temp", !jsonObj.isNull("low_temp") ? jsonObj.getInt("low_temp") : 0);
            cv.put("icon", !jsonObj.isNull("icon") ? jsonObj.getString("icon") : "");
            cv.put("weather_conditions", !jsonObj.isNull("weather_conditions") ? jsonObj.getString("weather_conditions") : "");
            cv.put("sync_date", Utils.dateToSqlDateTime(new Date()));

            ArrayList<String> list;
            // Event item ids are only kept as one comma-joined column; no link table is written
            // for events.
            if(!jsonObj.isNull("item_ids")){
                jsonArr = jsonObj.getJSONArray("item_ids");
                list = new ArrayList<String>();
                if (jsonArr != null && jsonArr.length() > 0) {
                    for(int i = 0; i < jsonArr.length(); i++){
                        list.add(jsonArr.getString(i));
                    }
                    cv.put("item_ids", Utils.join(list, ","));
                }
            }
            if(update){
                getDb().update("event", cv, "_id= ?", new String[] { event_id + "" });
            }
            else{
                getDb().insertWithOnConflict("event", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            }
            result = true;

        }catch(Exception e){
            e.printStackTrace();
            return result;
        }
        return result;
    }

    //endregion

    //region Looks

    public boolean saveLook(JSONObject jsonObj, long userId, String lookType) throws JSONException {
        long id = jsonObj.getLong("id");
        Cursor cc = getDb().query("look", new String[]{ "*" }, "entry_id= ? AND user_id= ?  AND LOWER(type) = LOWER(?)",
                                          new String[] { id + "", userId + "", lookType }, null, null, null);
        if(cc != null && cc.getCount() > 0){
            cc.close();
            return saveLook(jsonObj, lookType, userId, true);
        }
        else {
            if(cc != null)
                cc.close();
            return saveLook(jsonObj, lookType, userId, false);
        }
    }

    /**
     * Returns the entry ids of one user's looks of one type. The HashSet drops duplicates and
     * keeps no order.
     */
    public HashSet<Long> selectLookIds(long userId, String lookType) {
        HashSet<Long> resu = new HashSet<Long>();
        Cursor cc = getDb().query("look", new String[]{ "entry_id" }, "user_id = ?  AND LOWER(type) = LOWER(?)",
                new String[] { userId + "", lookType }, null, null, null, null);
        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            Long l = cc.getColumnIndex("entry_id") >= 0 ? cc.getLong(cc.getColumnIndex("entry_id")) : null;
            resu.add(l);
        }
        cc.close();
        return resu;
    }

    public ILook selectLook(long Id, long userId, String lookType) {
        ArrayList<ILook> a = selectLooks("entry_id=? AND user_id=?  AND LOWER(type) = LOWER(?)", new String[]{ Id + "", userId + "", lookType });
        return a.size() > 0 ? a.get(0) : null;
    }

    public ArrayList<ILook> selectLooks(String where, String[] whereArgs) {
        return selectLooks(new String[]{ "*" }, where, whereArgs, null, null, null, null);
    }

    /**
     * Rebuilds each look from its stored JSON: an "Outfit" type becomes an OutfitModel and a
     * "Streetstyle" type becomes a StreetStyleModel, with case ignored. Rows of any other type,
     * with empty JSON, or with unparseable JSON are skipped, so the list can be shorter than the
     * row count. The columns passed must include type and json_object.
     */
    public ArrayList<ILook> selectLooks(String[] columns, String where, String[] whereArgs,
                                        String groupBy, String having, String orderBy, String limit) {
        ArrayList<ILook> resu = new ArrayList<ILook>();
        Cursor cc = getDb().query("look", columns, where, whereArgs, groupBy, having, orderBy, limit);
        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            String type = cc.getColumnIndex("type") >= 0 ? cc.getString(cc.getColumnIndex("type")) : "";
            String jsonStr = cc.getColumnIndex("json_object") >= 0 ? cc.getString(cc.getColumnIndex("json_object")) : "";
            try {
                if("Outfit".equalsIgnoreCase(type)) {
                    if (!TextUtils.isEmpty(jsonStr)) {
                        resu.add(OutfitModel.fromJson(new JSONObject(jsonStr)));
                    }
                } else if("Streetstyle".equalsIgnoreCase(type)) {
                    if (!TextUtils.isEmpty(jsonStr)) {
                        resu.add(StreetStyleModel.fromJson(new JSONObject(jsonStr)));
                    }
                }
            } catch (JSONException e) {
                // Only the failing row is dropped; the loop carries on with the next row.
                e.printStackTrace();
            }
        }
        cc.close();

        return resu;
    }

    public int deleteLook(long id, long userId, String lookType) {
        // Deletes a single look matched by user, entry id and type, with case ignored, and returns
        // the number of rows removed.
        return getDb().delete("look", "user_id = ? AND entry_id=?  AND LOWER(type) = LOWER(?)",
                        new String[]{ userId + "", id + "", lookType });
    }

    public int deleteLooks(long userId) {
        return getDb().delete("look", "user_id = ?", new String[]{ userId + "" });
    }

    public int deleteLooks(long userId, String lookType) {
        // lookType + "" turns a null type into the text "null", which then matches no real type.
        return getDb().delete("look", "user_id = ?  AND LOWER(type) = LOWER(?)",
                new String[]{ userId + "", lookType + "" });
    }

    /**
     * Stores the whole JSON object verbatim in json_object, along with the entry id, user and
     * type. A null jsonObj fails at isNull with a NullPointerException, which the catch turns into
     * false.
     */
    public boolean saveLook(JSONObject jsonObj, String lookType, long userId, boolean update) throws JSONException {
        boolean result = false;
        long id = 0;
        try {
            id = !jsonObj.isNull("id") ? jsonObj.getLong("id") : 0;
            if(id == 0){
                return result;
            }
            final long entry_id = id;

            ContentValues cv = new ContentValues();
            cv.put("entry_id", id);
            cv.put("user_id", userId);
            cv.put("type", lookType);
            cv.put("json_object", jsonObj != null ? jsonObj.toString() : "");
            cv.put("sync_date", Utils.dateToSqlDateTime(new Date()));

            if(update){
                getDb().update("look", cv, "entry_id= ? AND user_id= ?  AND LOWER(type) = LOWER(?)",
                               new String[] {  entry_id + "", userId + "", lookType });
            }
            else{
                // CONFLICT_REPLACE deletes a conflicting row and inserts this one, so a duplicate
                // insert overwrites the look instead of being skipped.
                getDb().insertWithOnConflict("look", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            result = true;

        }catch(Exception e){
            e.printStackTrace();
            return result;
        }
        return result;
    }

    //endregion

    //region Recommendation
    public boolean saveRecommendation(JSONObject jsonObj, long userId, boolean update) throws JSONException {
        boolean result = false;
        JSONArray jsonArr;
        long id = 0;
        try {
            id = !jsonObj.isNull("id") ? jsonObj.getLong("id") : 0;
            if(id == 0){
                return result;
            }

            ContentValues cv = new ContentValues();
            cv.put("_id", id);
            cv.put("for_user_id", userId);
            cv.put("user_id", !jsonObj.isNull("user_id") ? jsonObj.getLong("user_id") : 0);
            cv.put("user_name", !jsonObj.isNull("user_username") ? jsonObj.getString("user_username") : "");
            cv.put("gender", !jsonObj.isNull("gender") ? jsonObj.getString("gender") : "");
            cv.put("user_name_first", !jsonObj.isNull("user_first_name") ? jsonObj.getString("user_first_name") : "");
            cv.put("user_name_last", !jsonObj.isNull("user_last_name") ? jsonObj.getString("user_last_name") : "");
            cv.put("user_avatar_url", !jsonObj.isNull("user_avatar_url") ? jsonObj.getString("user_avatar_url") : "");
            cv.put("count_likes", !jsonObj.isNull("like_count") ? jsonObj.getInt("like_count") : 0);
            cv.put("count_wearings", !jsonObj.isNull("wearings_count") ? jsonObj.getInt("wearings_count") : 0);
            cv.put("created_at", !jsonObj.isNull("created_at") ? jsonObj.getString("created_at") : "");
            cv.put("updated_at", !jsonObj.isNull("updated_at") ? jsonObj.getString("updated_at") : "");
            cv.put("keywords", !jsonObj.isNull("keywords") ? jsonObj.getString("keywords") : "");
            cv.put("description", !jsonObj.isNull("description") ? jsonObj.getString("description") : "");
            cv.put("image_url", !jsonObj.isNull("image_url") ? jsonObj.getString("image_url") : "");
            cv.put("cover_photo_url", !jsonObj.isNull("cover_image_url") ? jsonObj.getString("cover_image_url") : "");
            cv.put("sync_date", Utils.dateToSqlDateTime(new Date()));

            ArrayList<String> list;
            jsonArr = new JSONArray();
            if(!jsonObj.isNull("item_ids")){
                jsonArr = jsonObj.getJSONArray("item_ids");
                list = new ArrayList<String>();
                if (jsonArr != null && jsonArr.length() > 0) {
                    for(int i = 0; i < jsonArr.length(); i++){
                        list.add(jsonArr.getString(i));
                    }
                    cv.put("item_ids", Utils.join(list, ","));
                }
            }
            // tags and items are stored as raw JSON text for RecommendationModel.fromCursor to
            // parse later.
            cv.put("json_tags", !jsonObj.isNull("tags") ? jsonObj.getString("tags") : "");
            cv.put("json_items", !jsonObj.isNull("items") ? jsonObj.getString("items") : "");

            if(update){
                getDb().update("recommendation", cv, "_id= ?", new String[] { id + "" });
            }
            else{
                getDb().insertWithOnConflict("recommendation", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            result = true;

        }catch(Exception e){
            e.printStackTrace();
            return result;
        }
        return result;
    }

    /**
     * Loads one recommendation with its items, since loadItems is true. Returns null when no row
     * matches both ids.
     */
    public RecommendationModel selectRecommendation(long id, long forUserId) {
        ArrayList<RecommendationModel> a = selectRecommendations("_id=? AND for_user_id=? ",
                                                                 new String[]{ id + "", forUserId + "" }, true);
        return a.size() > 0 ? a.get(0) : null;
    }

    public ArrayList<RecommendationModel> selectRecommendations(String where, String[] whereArgs, boolean loadItems) {
        return selectRecommendations(new String[]{ "*" }, where, whereArgs, null, null, null, null, loadItems);
    }

    public ArrayList<RecommendationModel> selectRecommendations(String[] columns, String where, String[] whereArgs,
                                        String groupBy, String having, String orderBy, String limit, boolean loadItems ) {
        ArrayList<RecommendationModel> resu = new ArrayList<RecommendationModel>();
        Cursor cc = getDb().query("recommendation", columns, where, whereArgs, groupBy, having, orderBy, limit);
        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            // loadItems is passed through to fromCursor, which decides from it how much of each
            // row to build.
            RecommendationModel c = RecommendationModel.fromCursor(cc, loadItems);
            resu.add(c);
        }
        cc.close();

        return resu;
    }

    public int deleteRecommendation(long id, long forUserId) {
        // Deletes one recommendation matched by both ids and returns the number of rows removed.
        return getDb().delete("recommendation", "for_user_id = ? AND _id=? ", new String[]{ forUserId + "", id + "" });
    }

    public int deleteRecommendations(long forUserId) {
        return getDb().delete("recommendation", "for_user_id = ?", new String[]{ forUserId + "" });
    }

    //endregion

    // region tracking

    public int selectClosetItemsCount(long userId) {
        // COUNT always returns exactly one row, so the isAfterLast fallback to 0 below is only
        // defensive. COUNT(_ID) counts rows whose _ID is not NULL.
        Cursor cc = getDb().rawQuery("SELECT COUNT(_ID) AS cc FROM " +
                                             "closet_item WHERE user_id = ?",
                                              new String[] { userId + "" });
        int answer = 0;
        cc.moveToFirst();
        answer = !cc.isAfterLast() ? cc.getInt(cc.getColumnIndex("cc")) : 0;
        cc.close();
        return answer;
    }

    public int selectWornOutfitsCount(long userId) {
        // Counts only outfits worn at least once; count_wearings holds the JSON wearings_count.
        Cursor cc = getDb().rawQuery("SELECT COUNT(_ID) AS cc FROM " +
                                             "outfit WHERE user_id = ? AND count_wearings > 0",
                                              new String[] { userId + "" });
        int answer = 0;
        cc.moveToFirst();
        answer = !cc.isAfterLast() ? cc.getInt(cc.getColumnIndex("cc")) : 0;
        cc.close();
        return answer;
    }

    public int selectClosetItemsWithPriceCount(long userId) {
        // Counts the complement of selectUnpricedClosetItems for the same user: every non-NULL
        // price casts to a number that is either > 0 or <= 0. The two results therefore add up to
        // selectClosetItemsCount.
        Cursor cc = getDb().rawQuery("SELECT COUNT(_ID) AS cc FROM " +
                "closet_item WHERE user_id = ? AND CAST(price AS number) > 0",
                new String[] { userId + "" });
        int answer = 0;
        cc.moveToFirst();
        answer = !cc.isAfterLast() ? cc.getInt(cc.getColumnIndex("cc")) : 0;
        cc.close();
        return answer;
    }

    /**
     * Finds the outfit whose set of linked closet items is exactly the given ids. Sorts the
     * caller's list in place. An empty or null list returns null without querying.
     */
    public OutfitModel selectOutfitByItemIds(ArrayList<Long> itemIds) {
        OutfitModel result = null;
        if (itemIds == null || itemIds.size() == 0) {
            return result;
        }
        Collections.sort(itemIds);
        long outfitId = 0;
        // Each outfit's item ids are concatenated in ascending order and compared as text with the
        // sorted input. For example, input [7,3] becomes "3,7" and matches an outfit linked to
        // items 3 and 7, but not one linked to 3, 7 and 9 ("3,7,9"). Repeated ids make the text
        // differ, so [3,3,7] matches neither.
        Cursor cc = getDb().rawQuery("SELECT outfit_id, GROUP_CONCAT(closet_item_id, ',') AS gc  FROM ( " +
                "SELECT outfit_id, closet_item_id FROM outfit_closet_items " +
                "ORDER BY closet_item_id " +
                ") " +
                "GROUP BY outfit_id " +
                "HAVING gc = ? " +
                "LIMIT 1",
                new String[]{ Utils.join(itemIds, ",") });
        cc.moveToFirst();
        outfitId = !cc.isAfterLast() ? cc.getInt(cc.getColumnIndex("outfit_id")) : 0;
        cc.close();
        if (outfitId > 0) {
            // The full outfit row is loaded only when a match was found, so the result is null
            // when no outfit has exactly these items.
            result = selectOutfit("_id= ?", new String[]{ outfitId + "" });
        }
        return result;
    }

    /**
     * The table name is concatenated into the SQL, so it must be a real table with an _ID column.
     * Returns the smallest _ID, read as an int.
     */
    public int selectMinId(String table) {
        Cursor cc = getDb().rawQuery("SELECT MIN(_ID) AS cc FROM " + table,
                                              new String[] { });
        int answer = 0;
        cc.moveToFirst();
        answer = !cc.isAfterLast() ? cc.getInt(cc.getColumnIndex("cc")) : 0;
        cc.close();
        return answer;
    }
    //endregion

    //region Brand
    public boolean saveBrand(BrandModel brandModel) {
        boolean result = false;
        try {
            if(brandModel != null){

                ContentValues cv = new ContentValues();
                cv.put("_id", brandModel.getId());
                cv.put("title", brandModel.getName());
                cv.put("retailer_id", brandModel.getRetailerId());
                cv.put("sync_date", Utils.dateToSqlDateTime(new Date()));

                getDb().insertWithOnConflict("brand", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                result = true;
            }
        }catch(Exception e){
            e.printStackTrace();
            return result;
        }
        return result;
    }
    //endregion

    //region Retailer
    public boolean saveRetailer(RetailerModel retailerModel) {
        boolean result = false;
        try{
            if(retailerModel != null){
                ContentValues cv = new ContentValues();
                cv.put("_id", retailerModel.getId());
                cv.put("title", retailerModel.getName());
                cv.put("sync_date", Utils.dateToSqlDateTime(new Date()));

                getDb().insertWithOnConflict("retailer", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                result = true;
            }
        }catch(Exception e){
            e.printStackTrace();
            return result;
        }
        return result;
    }
    //endregion

    // region Nomenclatures SYNC
    public CaseInsensitiveHashSet selectUserCustomOutfitTags(long userId) {
        CaseInsensitiveHashSet resu = new CaseInsensitiveHashSet();
        Cursor cc = getDb().query("outfit", new String[]{ "json_tags" }, "user_id = ?",
                                          new String[]{ userId + "" }, null, null, null, null);
        for (cc.moveToFirst(); !cc.isAfterLast(); cc.moveToNext()) {
            // The try sits inside the loop, so one outfit with malformed json_tags is skipped
            // while the rest are still read.
            try{
                String jsonTags = cc.getColumnIndex("json_tags") >= 0 ? cc.getString(cc.getColumnIndex("json_tags")) : "";
                if (!TextUtils.isEmpty(jsonTags)) {
                    JSONObject json = new JSONObject(jsonTags);
                    if (!json.isNull("custom_tags")) {
                        JSONArray custom_tags = json.getJSONArray("custom_tags");
                        if (custom_tags != null && custom_tags.length() > 0) {
                            for(int j = 0; j < custom_tags.length(); j++) {
                                if(!OutfitModel.isEmptyStr(custom_tags.getString(j))) {
                                    resu.add(custom_tags.getString(j));
                                }
                            }
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        cc.close();

        return resu;
    }

    /**
     * Loads only _id and json_tags for the user's outfits and removes the tag from each outfit
     * whose custom tags contain it. Each changed outfit's json_tags is rewritten with
     * tagsToJSONObject. Every update runs in one transaction, so any exception rolls back all of
     * them.
     */
    public void deleteUserCustomOutfitTag(long userId, String tag) {
        ArrayList<OutfitModel> outfits = new ArrayList<OutfitModel>();
        outfits = selectOutfits(new String[]{ "_id", "json_tags" }, "user_id = ?", new String[]{ userId + "" },
                                null, null, null, null);
        try {
            getDb().beginTransaction();

            CaseInsensitiveHashSet customTags = new CaseInsensitiveHashSet();
            for (OutfitModel oi : outfits) {
                // One set is reused across outfits, so it is cleared before each outfit's tags are
                // loaded. contains and remove use CaseInsensitiveHashSet's own matching.
                customTags.clear();
                customTags.addAll(oi.getCustomTags());
                if (customTags.contains(tag)) {
                    customTags.remove(tag);
                    oi.setCustomTags(new ArrayList<String>(customTags));
                    ContentValues cv = new ContentValues();
                    cv.put("json_tags", OutfitModel.tagsToJSONObject(oi).toString());
                    getDb().update("outfit", cv, "_id= ?", new String[] { oi.getId() + "" });
                }
            }
            getDb().setTransactionSuccessful();

        }catch(Exception e){
            e.printStackTrace();
            return;
        }
        finally {
            getDb().endTransaction();
        }
    }

    /**
     * update selects CONFLICT_REPLACE, which overwrites an existing row with the same key, while
     * false selects CONFLICT_IGNORE, which keeps the existing row. The id is written as text and
     * becomes "0" when null. sync_date is set to now, which deleteNomenclatures uses to decide
     * which rows to purge. The color, fabric, pattern, retailer and placement savers below follow
     * the same pattern.
     */
    public void saveStyle(JSONObject jsonObj, boolean update) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put("_id",                         !jsonObj.isNull("id") ? jsonObj.getString("id") : "0");
        cv.put("title",                       !jsonObj.isNull("name") ? jsonObj.getString("name") : "");
        cv.put("type_name",                   !jsonObj.isNull("style_type_name") ? jsonObj.getString("style_type_name") : "");
        cv.put("keywords",                     !jsonObj.isNull("keywords") ? jsonObj.getString("keywords") : "");
        cv.put("popular_male",                !jsonObj.isNull("popular_for_male") ? jsonObj.getInt("popular_for_male") : 0);
        cv.put("popular_female",              !jsonObj.isNull("popular_for_female") ? jsonObj.getInt("popular_for_female") : 0);
        cv.put("sync_date", Utils.dateToSqlDateTime(new Date()));
        getDb().insertWithOnConflict("style", null, cv, update ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void saveBrand(JSONObject jsonObj, boolean update) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put("_id",                         !jsonObj.isNull("id") ? jsonObj.getString("id") : "0");
        cv.put("title",                       !jsonObj.isNull("name") ? jsonObj.getString("name") : "");
        // associated_retailer_id becomes retailer_id, with "0" when it is null.
        cv.put("retailer_id",                 !jsonObj.isNull("associated_retailer_id") ? jsonObj.getString("associated_retailer_id") : "0");
        cv.put("sync_date", Utils.dateToSqlDateTime(new Date()));
        getDb().insertWithOnConflict("brand", null, cv, update ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void saveColor(JSONObject jsonObj, boolean update) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put("_id",                         !jsonObj.isNull("id") ? jsonObj.getString("id") : "0");
        // Colors keep their label in a name column and also store hex, unlike the title column of
        // the other lookup tables.
        cv.put("name",                        !jsonObj.isNull("name") ? jsonObj.getString("name") : "");
        cv.put("hex",                         !jsonObj.isNull("hex") ? jsonObj.getString("hex") : "");
        cv.put("keywords",                     !jsonObj.isNull("keywords") ? jsonObj.getString("keywords") : "");
        cv.put("sync_date", Utils.dateToSqlDateTime(new Date()));
        getDb().insertWithOnConflict("color", null, cv, update ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void saveFabric(JSONObject jsonObj, boolean update) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put("_id",                         !jsonObj.isNull("id") ? jsonObj.getString("id") : "0");
        cv.put("title",                       !jsonObj.isNull("name") ? jsonObj.getString("name") : "");
        cv.put("popular_male",                !jsonObj.isNull("popular_for_male") ? jsonObj.getInt("popular_for_male") : 0);
        cv.put("popular_female",              !jsonObj.isNull("popular_for_female") ? jsonObj.getInt("popular_for_female") : 0);
        cv.put("sync_date", Utils.dateToSqlDateTime(new Date()));
        getDb().insertWithOnConflict("fabric", null, cv, update ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void savePattern(JSONObject jsonObj, boolean update) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put("_id",                         !jsonObj.isNull("id") ? jsonObj.getString("id") : "0");
        cv.put("title",                       !jsonObj.isNull("name") ? jsonObj.getString("name") : "");
        cv.put("popular_male",                !jsonObj.isNull("popular_for_male") ? jsonObj.getInt("popular_for_male") : 0);
        cv.put("popular_female",              !jsonObj.isNull("popular_for_female") ? jsonObj.getInt("popular_for_female") : 0);
        cv.put("sync_date", Utils.dateToSqlDateTime(new Date()));
        getDb().insertWithOnConflict("pattern", null, cv, update ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void saveRetailer(JSONObject jsonObj, boolean update) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put("_id",                         !jsonObj.isNull("id") ? jsonObj.getString("id") : "0");
        cv.put("title",                       !jsonObj.isNull("name") ? jsonObj.getString("name") : "");
        cv.put("sync_date", Utils.dateToSqlDateTime(new Date()));
        getDb().insertWithOnConflict("retailer", null, cv, update ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void savePlacement(JSONObject jsonObj, boolean update) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put("_id",                         !jsonObj.isNull("id") ? jsonObj.getString("id") : "0");
        cv.put("title",                       !jsonObj.isNull("name") ? jsonObj.getString("name") : "");
        cv.put("sync_date", Utils.dateToSqlDateTime(new Date()));
        getDb().insertWithOnConflict("placement", null, cv, update ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Only the seven lookup tables listed are accepted; any other name does nothing. This also
     * keeps the name that is concatenated into the SQL below to those seven.
     */
    public void deleteNomenclatures(String table, int minutes) {
        if("style".equalsIgnoreCase(table) ||
           "color".equalsIgnoreCase(table) ||
           "brand".equalsIgnoreCase(table) ||
           "retailer".equalsIgnoreCase(table) ||
           "fabric".equalsIgnoreCase(table) ||
           "pattern".equalsIgnoreCase(table) ||
           "placement".equalsIgnoreCase(table)){
            // Each row's sync_date plus `minutes` minutes is converted to epoch seconds, and the
            // MAX over the table gives the threshold. Rows whose own sync_date is at or below that
            // threshold are deleted. For example, with minutes = -30 and the newest row synced at
            // 12:00, the threshold is 11:30, so a row from 11:20 goes and one from 11:45 stays.
            // Rows with a NULL sync_date compare as NULL and are never deleted.
            getDb().delete(table, "STRFTIME('%s', sync_date) <= ( SELECT MAX(" +
                         "STRFTIME('%s', sync_date," +
                         " '" + minutes + " minute'))" +
                         " FROM " + table +
                         " )", null);
        }
    }

    // endregion

}

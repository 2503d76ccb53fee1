/*
 * Holds one pattern row read from a database cursor and exposes its id and name through
 * INomenclature; fromCursor fills the fields directly, as there are no setters.
 */
package net.valvarex.android.stylitics.data.model;

import android.database.Cursor;

import java.util.Date;

import net.valvarex.android.stylitics.util.Utils;

/**
 * A pattern entry read from the database; it has no keywords, so getKeywords always returns "".
 */
public class PatternModel implements INomenclature {
    private int id;
    private String name = "";
    private Date syncDate;

    public PatternModel() {
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getKeywords() {
        return "";
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public static PatternModel fromCursor(Cursor cursor) {
        PatternModel item = new PatternModel();
        item.id = cursor.getColumnIndex("_id") >= 0 ? cursor.getInt(cursor.getColumnIndex("_id")) : 0;
        // The name is read from the "title" column, not "name"; a missing column leaves "" and a
        // missing "_id" leaves 0.
        item.name = cursor.getColumnIndex("title") >= 0 ? cursor.getString(cursor.getColumnIndex("title")) : "";
        // Without a sync_date column, an empty string goes to Utils.dateFromSqlDateTime.
        item.syncDate = Utils.dateFromSqlDateTime(cursor.getColumnIndex("sync_date") >= 0 ? cursor.getString(cursor.getColumnIndex("sync_date")) : "");
        return item;
    }
}

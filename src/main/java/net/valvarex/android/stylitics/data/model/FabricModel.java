/*
 * Holds one fabric entry, seen through INomenclature as an id and a display name, plus a sync
 * date. fromCursor loads it from a database row.
 */
package net.valvarex.android.stylitics.data.model;

import android.database.Cursor;

import java.util.Date;

import net.valvarex.android.stylitics.util.Utils;

public class FabricModel implements INomenclature {
    private int id;
    private String name;
    private Date syncDate;

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    public FabricModel(int id, String name, String code) {
        this.id = id;
        this.name = name;
    }

    /**
     * Always returns an empty string; fabrics carry no keywords.
     */
    @Override
    public String getKeywords() {
        return "";
    }

    public FabricModel() {
    }

    /**
     * Maps _id to id and title to name, using 0 or an empty string when a column is missing.
     * sync_date is parsed as a date-time string.
     */
    public static FabricModel fromCursor(Cursor cursor) {
        FabricModel item = new FabricModel();
        item.setId(cursor.getColumnIndex("_id") >= 0 ? cursor.getInt(cursor.getColumnIndex("_id")) : 0);
        item.setName(cursor.getColumnIndex("title") >= 0 ? cursor.getString(cursor.getColumnIndex("title")) : "");
        item.setSyncDate(Utils.dateFromSqlDateTime(cursor.getColumnIndex("sync_date") >= 0 ? cursor.getString(cursor.getColumnIndex("sync_date")) : ""));
        return item;
    }
}

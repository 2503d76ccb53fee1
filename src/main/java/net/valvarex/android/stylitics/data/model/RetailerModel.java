/*
 * Holds one retailer row read from a database cursor and exposes its id and name through
 * INomenclature; id and name also have public setters, which fromCursor uses.
 */
package net.valvarex.android.stylitics.data.model;

import android.database.Cursor;

import java.util.Date;

import net.valvarex.android.stylitics.util.Utils;

/**
 * A retailer entry read from the database; it has no keywords, so getKeywords always returns "".
 */
public class RetailerModel implements INomenclature {
    private int id;
    private String name = "";
    private Date syncDate;

    public RetailerModel() {
    }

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

    @Override
    public String getKeywords() {
        return "";
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public static RetailerModel fromCursor(Cursor cursor) {
        RetailerModel item = new RetailerModel();
        item.setId(cursor.getColumnIndex("_id") >= 0 ? cursor.getInt(cursor.getColumnIndex("_id")) : 0);
        // The name is read from the "title" column; a missing column gives "" and a missing "_id"
        // gives 0.
        item.setName(cursor.getColumnIndex("title") >= 0 ? cursor.getString(cursor.getColumnIndex("title")) : "");
        // The sync date has no setter and is assigned directly; a missing column passes an empty
        // string to Utils.dateFromSqlDateTime.
        item.syncDate = Utils.dateFromSqlDateTime(cursor.getColumnIndex("sync_date") >= 0 ? cursor.getString(cursor.getColumnIndex("sync_date")) : "");
        return item;
    }
}

/*
 * Holds a style entry (id, name, type name, keywords and sync date) as an INomenclature.
 * fromCursor builds one from the row a database Cursor is positioned on.
 */
package net.valvarex.android.stylitics.data.model;

import android.database.Cursor;

import java.util.Date;

import net.valvarex.android.stylitics.util.Utils;

public class StyleModel implements INomenclature {
    private int id = 0;
    private String name = "";
    private String typeName = "";
    private String keywords = "";
    private Date syncDate;

    public StyleModel() {}
    public StyleModel(int id, String name, String typeName) {
        this.id = id;
        this.name = name;
        this.typeName = typeName;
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

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public static StyleModel fromCursor(Cursor c) {
        StyleModel entry = new StyleModel();
        // Reads whichever row the cursor is currently on. getColumnIndex returns -1 for a column
        // the query did not select, so each field then falls back to 0 or an empty string. The
        // name is taken from the title column.
        entry.setId(c.getColumnIndex("_id") >= 0 ? c.getInt(c.getColumnIndex("_id")) : 0);
        entry.setName(c.getColumnIndex("title") >= 0 ? c.getString(c.getColumnIndex("title")) : "");
        entry.setTypeName(c.getColumnIndex("type_name") >= 0 ? c.getString(c.getColumnIndex("type_name")) : "");
        entry.setKeywords(c.getColumnIndex("keywords") >= 0 ? c.getString(c.getColumnIndex("keywords")) : "");
        // When sync_date is missing an empty string is passed on, and the Date stored is whatever
        // Utils.dateFromSqlDateTime returns for it.
        entry.setSyncDate(Utils.dateFromSqlDateTime(c.getColumnIndex("sync_date") >= 0 ? c.getString(c.getColumnIndex("sync_date")) : ""));
        return entry;
    }
}

/*
 * Holds a placement row (id, name, sync date) read from a database Cursor. fromCursor looks up
 * each column by name and falls back to 0 or an empty string when Cursor.getColumnIndex returns -1
 * for a column the query did not select.
 */
package net.valvarex.android.stylitics.data.model;

import android.database.Cursor;

import java.util.Date;

import net.valvarex.android.stylitics.util.Utils;

public class PlacementModel {
    private int id;
    private String name;
    private Date syncDate;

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

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    public static PlacementModel fromCursor(Cursor c) {
        PlacementModel entry = new PlacementModel();

        entry.setId(c.getColumnIndex("_id") >= 0 ? c.getInt(c.getColumnIndex("_id")) : 0);
        entry.setName(c.getColumnIndex("title") >= 0 ? c.getString(c.getColumnIndex("title")) : "");
        // Without a sync_date column, an empty string goes to Utils.dateFromSqlDateTime, so
        // whatever that helper returns for empty input becomes the sync date.
        entry.setSyncDate(Utils.dateFromSqlDateTime((c.getColumnIndex("sync_date") >= 0 ? c.getString(c.getColumnIndex("sync_date")) : "")));

        return entry;
    }
}

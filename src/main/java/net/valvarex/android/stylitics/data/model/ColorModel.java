package net.valvarex.android.stylitics.data.model;

import android.database.Cursor;

import java.util.Date;

import net.valvarex.android.stylitics.util.Utils;

/**
 * A color entry read from the database. The hex is kept as the server sends it, without a leading
 * '#'. Count and weight are not stored; they rank colors when matching a photo's dominant colors.
 */
public class ColorModel implements INomenclature {
    private int id;
    private String name = "";
    private String hex = "";
    private String keywords = "";
    private Date syncDate;
    private int count;
    private int weight;

    public ColorModel() {
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getHex() {
        return hex;
    }

    @Override
    public String getKeywords() {
        return keywords;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public static ColorModel fromCursor(Cursor cursor) {
        ColorModel item = new ColorModel();
        // Absent columns give 0 or "".
        item.id = cursor.getColumnIndex("_id") >= 0 ? cursor.getInt(cursor.getColumnIndex("_id")) : 0;
        item.name = cursor.getColumnIndex("name") >= 0 ? cursor.getString(cursor.getColumnIndex("name")) : "";
        item.hex = cursor.getColumnIndex("hex") >= 0 ? cursor.getString(cursor.getColumnIndex("hex")) : "";
        item.keywords = cursor.getColumnIndex("keywords") >= 0 ? cursor.getString(cursor.getColumnIndex("keywords")) : "";
        item.syncDate = Utils.dateFromSqlDateTime(cursor.getColumnIndex("sync_date") >= 0 ? cursor.getString(cursor.getColumnIndex("sync_date")) : "");
        return item;
    }
}

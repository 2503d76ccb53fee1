/*
 * Holds one brand as a nomenclature entry, built from a database row by fromCursor; suggested and
 * gender are never set there, so they keep their defaults unless a caller sets them.
 */
package net.valvarex.android.stylitics.data.model;

import android.database.Cursor;

import java.util.Date;

import net.valvarex.android.stylitics.util.Utils;

public class BrandModel implements INomenclature {

    private int id = 0;
    private String name = "";
    private boolean suggested = false;
    private String gender = "";
    private int retailerId = 0;

    private Date syncDate;

    public BrandModel() {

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

    public boolean isSuggested() {
	return suggested;
    }

    public void setSuggested(boolean suggested) {
	this.suggested = suggested;
    }

    public String getGender() {
	return gender;
    }

    public void setGender(String gender) {
	this.gender = gender;
    }

    public int getRetailerId() {
	return retailerId;
    }

    public void setRetailerId(int retailerId) {
	this.retailerId = retailerId;
    }

    public Date getSyncDate() {
	return syncDate;
    }

    public void setSyncDate(Date syncDate) {
	this.syncDate = syncDate;
    }

    /**
     * Brands carry no keywords, so the INomenclature contract is met with an empty string.
     */
    @Override
    public String getKeywords() {
	return "";
    }

    /**
     * Reads the cursor's current row without moving it, so the caller must position it first; past
     * the last row, the entry keeps id 0, an empty name and a null sync date.
     */
    public static BrandModel fromCursor(Cursor cursor) {
	BrandModel entry = new BrandModel();

	if (!cursor.isAfterLast()) {
	    // Each column is looked up by name and defaults to 0 or an empty string when absent, so a
	    // projection holding only some columns still works.
	    entry.setId(cursor.getColumnIndex("_id") >= 0 ? cursor.getInt(cursor.getColumnIndex("_id")) : 0);
	    entry.setName(cursor.getColumnIndex("title") >= 0 ? cursor.getString(cursor.getColumnIndex("title")) : "");
	    entry.setRetailerId(cursor.getColumnIndex("retailer_id") >= 0 ? cursor.getInt(cursor.getColumnIndex("retailer_id")) : 0);
	    entry.setSyncDate(Utils.dateFromSqlDateTime(
		    cursor.getColumnIndex("sync_date") >= 0 ? cursor.getString(cursor.getColumnIndex("sync_date")) : ""
	    ));
	}
	return entry;
    }
}

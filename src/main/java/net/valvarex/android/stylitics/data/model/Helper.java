package net.valvarex.android.stylitics.data.model;

import android.database.Cursor;

public class Helper {

    /**
     * Returns cursor data as string. If string is null return empty string
     *
     * @param c cursor
     * @param column column name
     */
    public static String getString(Cursor c, String column) {
        String val = "";
        int colIndex = c.getColumnIndex(column);
        // Both SQL NULL and the literal text "null" come back as "", so callers never get null
        // here.
        if (c.isNull(colIndex)) {
            val = "";
        } else {
            val = c.getString(colIndex);
            if ("null".equals(val)) val = "";
        }
        return val;
    }


    /**
     * Returns boolean value from 'cursor' for 'column'
     */
    public static boolean getBoolean(Cursor c, String column) {
        String val = c.getString(c.getColumnIndex(column));
        // Accepts "true" in any case or "1". Everything else, including NULL, is false.
        return Boolean.parseBoolean(val) || "1".equalsIgnoreCase(val);
    }
}

/*
 * A statistics table row holding a name, a displayed value, an int direction and an int color, all
 * set once by the constructor with no setters.
 */
package net.valvarex.android.stylitics.data.model;

public class StatTableRowForColor implements IStatTableRowData {
    private String name;
    private String value;
    private int direction;
    private int color;

    public StatTableRowForColor(String name, String value, int direction, int color) {
        this.name = name;
        this.value = value;
        this.direction = direction;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int getDirection() {
        return direction;
    }

    public int getColor() {
        return color;
    }
}

/*
 * A statistics table row holding a name, a displayed value and an int direction, all fixed at
 * construction; it matches the color row without a color.
 */
package net.valvarex.android.stylitics.data.model;

public class StatTableRowForItem implements IStatTableRowData {
    private String name;
    private String value;
    private int direction;

    public StatTableRowForItem(String name, String value, int direction) {
        this.name = name;
        this.value = value;
        this.direction = direction;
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
}

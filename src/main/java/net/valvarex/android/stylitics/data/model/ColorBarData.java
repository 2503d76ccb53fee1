package net.valvarex.android.stylitics.data.model;

/**
 * One segment of a ColorBarView: a color name, its color value and its share of the bar.
 */
public class ColorBarData {
    private String name;
    private int color;
    private float popularity;

    public ColorBarData(String name, int color, float popularity) {
        this.name = name;
        this.color = color;
        this.popularity = popularity;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public float getPopularity() {
        return popularity;
    }
}

/*
 * Describes one entry of a filter bar: the value it selects, a label, a tab label, and a normal
 * and an active drawable in two sizes. It is a plain holder, filled by its constructor and read
 * back through getters; nothing here chooses which drawable or label is shown.
 */
package net.valvarex.android.stylitics.data.model;

import android.graphics.drawable.Drawable;

public class FilterBarItemModel {
    private String text;
    private String textTab;
    /**
     * Untyped value; whatever reads it must cast it back to the type that was stored.
     */
    private Object value;
    private Drawable drawableNormal;
    private Drawable drawableActive;
    private Drawable drawableSmallNormal;
    private Drawable drawableSmallActive;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTextTab() {
        return textTab;
    }

    public void setTextTab(String textTab) {
        this.textTab = textTab;
    }

    public Drawable getDrawableNormal() {
        return drawableNormal;
    }

    public void setDrawableNormal(Drawable drawableNormal) {
        this.drawableNormal = drawableNormal;
    }

    public Drawable getDrawableActive() {
        return drawableActive;
    }

    public void setDrawableActive(Drawable drawableActive) {
        this.drawableActive = drawableActive;
    }

    public Drawable getDrawableSmallNormal() {
        return drawableSmallNormal;
    }

    public void setDrawableSmallNormal(Drawable drawableSmallNormal) {
        this.drawableSmallNormal = drawableSmallNormal;
    }

    public Drawable getDrawableSmallActive() {
        return drawableSmallActive;
    }

    public void setDrawableSmallActive(Drawable drawableSmallActive) {
        this.drawableSmallActive = drawableSmallActive;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Takes every field at once. No argument is checked, so null drawables or labels are stored as
     * given.
     */
    public FilterBarItemModel(Object value, String text, String textTab, Drawable drawableNormal, Drawable drawableActive, Drawable drawableSmallNormal, Drawable drawableSmallActive) {
        this.value = value;
        this.text = text;
        this.textTab = textTab;
        this.drawableNormal = drawableNormal;
        this.drawableActive = drawableActive;
        this.drawableSmallNormal = drawableSmallNormal;
        this.drawableSmallActive = drawableSmallActive;
    }

    /**
     * Returns the label, so code that renders items through toString shows the text. It returns
     * null when text was null.
     */
    @Override
    public String toString() {
        return text;
    }
}

/*
 * Pairs a tag's label and an arbitrary value with two drawables, one for the normal state and one
 * for the active state, so display code can pick between them.
 */
package net.valvarex.android.stylitics.data.model;

import android.graphics.drawable.Drawable;

public class TagDisplayModel {
    private String text;
    private Drawable drawableNormal;
    private Drawable drawableActive;
    /**
     * Typed as Object, so readers must cast it back to whatever type the creator stored.
     */
    private Object value;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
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

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * The argument order is value first, then text, then the normal drawable and the active
     * drawable.
     */
    public TagDisplayModel(Object value, String text, Drawable normal, Drawable active) {
        this.value = value;
        this.text = text;
        this.drawableNormal = normal;
        this.drawableActive = active;
    }
}

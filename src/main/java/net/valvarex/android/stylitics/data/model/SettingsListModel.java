/*
 * Holds a row's id, its kind, its label and a checked flag. Only the checked flag can change after
 * construction, and the three-argument constructor starts it unchecked. Screens can update that
 * one field in place and rebind the row.
 */
package net.valvarex.android.stylitics.data.model;

/**
 * One row of the settings and profile lists.
 */
public class SettingsListModel {

    /**
     * The ordinal is the row's view type in SettingsAdapter.
     */
    public enum SettingsType {
        /**
         * Since the ordinal is the view type, moving or inserting a constant changes the view type
         * of every row kind after it.
         */
        Link, Text, Checkbox
    }

    private int id;
    private SettingsType settingsType;
    private String text;
    private boolean checked;

    public SettingsListModel(int id, SettingsType settingsType, String text) {
        this(id, settingsType, text, false);
    }

    public SettingsListModel(int id, SettingsType settingsType, String text, boolean checked) {
        this.id = id;
        this.settingsType = settingsType;
        this.text = text;
        this.checked = checked;
    }

    public int getId() {
        return id;
    }

    public SettingsType getSettingsType() {
        return settingsType;
    }

    public String getText() {
        return text;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

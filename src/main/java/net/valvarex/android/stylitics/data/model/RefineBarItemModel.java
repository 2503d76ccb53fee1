package net.valvarex.android.stylitics.data.model;

/**
 * A refinement option of the RefineBar and whether it is checked.
 */
public class RefineBarItemModel {
    private String name;
    private boolean checked;

    public RefineBarItemModel(String name, boolean checked) {
        this.name = name;
        this.checked = checked;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

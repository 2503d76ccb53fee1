package net.valvarex.android.stylitics.data.model;

/**
 * One image of a CollageView: the closet item's id and its image URL.
 */
public class CollageViewEntryModel {
    private long id;
    private String url;

    public CollageViewEntryModel(long id, String url) {
        this.id = id;
        this.url = url;
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}

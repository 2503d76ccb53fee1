/*
 * Read-only contract giving an integer id, a name and keywords.
 */
package net.valvarex.android.stylitics.data.model;

public interface INomenclature {

    int getId();

    String getName();

    String getKeywords();

}

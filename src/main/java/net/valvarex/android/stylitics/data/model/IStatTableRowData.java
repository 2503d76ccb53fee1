/*
 * Table row contract giving a name, a string value and an integer direction.
 */
package net.valvarex.android.stylitics.data.model;

public interface IStatTableRowData {

    String getName();

    String getValue();

    int getDirection();

}

/*
 * Child-row contract for expandable lists; it adds a selectability flag and a getView that
 * receives the group and child positions and a last-child flag.
 */
package net.valvarex.android.stylitics.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface IComplexExpandableListChild extends IComplexListItem {
    public boolean isSelectable();

    public View getView(int groupPosition, int childPosition, View convertView, LayoutInflater inflater, ViewGroup parent, boolean isLastChild);
}

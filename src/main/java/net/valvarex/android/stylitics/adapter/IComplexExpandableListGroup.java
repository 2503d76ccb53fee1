/*
 * Group-row contract for expandable lists: a group exposes its children and builds its own header
 * view from its position and expanded state.
 */
package net.valvarex.android.stylitics.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public interface IComplexExpandableListGroup extends IComplexListItem {
    public ArrayList<IComplexExpandableListChild> getChildsList();

    public View getView(int groupPosition, boolean isExpanded, View convertView, LayoutInflater inflater, ViewGroup parent);
}

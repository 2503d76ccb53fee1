package net.valvarex.android.stylitics.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Item for Complex list adapters. Supports multiple item types
 */
public interface IComplexListItem {

    public long getId();

    /**
     * ComplexListAdapter recycles views by this type, so items sharing a type must accept each
     * other's views as convertView.
     */
    public int getViewType();

    public View getView(int position, View convertView, LayoutInflater inflater, ViewGroup parent);

    public void setChecked(boolean checked);

    public boolean getChecked();

}

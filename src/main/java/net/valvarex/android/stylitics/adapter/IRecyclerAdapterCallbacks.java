/*
 * Callback contract through which a RecyclerView adapter reports a click on the view of the item
 * at a given position.
 */
package net.valvarex.android.stylitics.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface IRecyclerAdapterCallbacks {

    public void onItemClicked(RecyclerView.Adapter adapter, View view, int position);

}

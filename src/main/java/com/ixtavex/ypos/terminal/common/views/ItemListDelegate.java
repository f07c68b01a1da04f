/*
 * Callback for an item list view, told when a row at an adapter position is picked and when an
 * option's data changes.
 */
package com.ixtavex.ypos.terminal.common.views;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.common.misc.TitledOption;

public interface ItemListDelegate
{
    void onItemSelected(RecyclerView parent, int position);
    void onDataChanged(TitledOption option);
}

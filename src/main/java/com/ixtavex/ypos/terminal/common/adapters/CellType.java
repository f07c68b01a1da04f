/*
 * Lists the row kinds of the table-cell list, pairing each with the row layout to inflate and a
 * reference to the constructor of the holder that binds it. Several kinds share one holder class
 * and differ only in layout.
 */
package com.ixtavex.ypos.terminal.common.adapters;

import android.view.View;

import com.ixtavex.ypos.terminal.R;

import rx.functions.Func1;

public enum CellType {

    HEADER(R.layout.common_li_header, TableCellViewHolder.Header::new),
    SIMPLE(R.layout.common_li_simple, TableCellViewHolder.Simple::new),
    SIMPLE_SUBTITLE(R.layout.common_li_simple_subtitle, TableCellViewHolder.Simple::new),
    SWITCH(R.layout.common_li_switch, TableCellViewHolder.Switch::new),
    SWITCH_SUBTITLE(R.layout.common_li_switch_subtitle, TableCellViewHolder.Switch::new),
    SECTION_DIVIDER(R.layout.common_li_section_divider, TableCellViewHolder.Divider::new),
    CELL_DIVIDER(R.layout.common_li_cell_divider, TableCellViewHolder.Divider::new),
    INFO(R.layout.common_li_info, TableCellViewHolder.Info::new);

    /**
     * Cached once because values() builds a new array on each call; each index equals that
     * constant's ordinal.
     */
    private static CellType[] cachedValues = CellType.values();

    // The id is the ordinal used as the adapter's view type
    public static CellType getById(int id) {
        // An id outside 0 to 7 throws ArrayIndexOutOfBoundsException.
        return cachedValues[id];
    }

    public int layoutId;
    public Func1<View, TableCellViewHolder> createViewHolder;

    CellType(int layoutId, Func1<View, TableCellViewHolder> createViewHolder) {
        this.layoutId = layoutId;
        this.createViewHolder = createViewHolder;
    }
}

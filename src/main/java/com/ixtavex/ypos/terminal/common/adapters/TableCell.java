/*
 * Describes one row of the table-cell list: its CellType, title and optional subtitle, plus
 * callbacks the view holders use when binding or tapping. Subtitle and switch state can come from
 * suppliers read at bind time, so rebinding a row, for instance through
 * TableCellAdapter.notifyCellChanged, shows current values without building a new cell. The
 * constructors and static factories differ only in which fields they set; any field left out stays
 * null.
 */
package com.ixtavex.ypos.terminal.common.adapters;

import android.widget.CompoundButton;

import rx.functions.Action0;
import rx.functions.Func0;

public class TableCell {

    public CellType type;

    /**
     * In holders that show a subtitle, subtitle takes precedence over subtitleSupplier.
     */
    public String title, subtitle;

    /**
     * Called with no arguments on a row tap by the Simple and Info holders; Info leaves the row
     * without a click handler when this is null.
     */
    public Action0 clickListener;
    public CompoundButton.OnCheckedChangeListener checkedListener;
    /**
     * Read by the Switch holder on every bind to set the switch before checkedListener is
     * attached.
     */
    public Func0<Boolean> checkedSupplier;
    public Func0<String> subtitleSupplier;

    public TableCell(CellType type, String title, Action0 clickListener) {
        this.type = type;
        this.clickListener = clickListener;
        this.title = title;
    }

    public TableCell(CellType type) {
        this.type = type;
    }

    public TableCell(CellType type, String title) {
        this.type = type;
        this.title = title;
    }

    public TableCell(CellType type, String title, CompoundButton.OnCheckedChangeListener listener,
                     Func0<Boolean> checkedSupplier) {
        this.type = type;
        this.title = title;
        this.checkedListener = listener;
        this.checkedSupplier = checkedSupplier;
    }

    public TableCell(CellType type, String title, String subtitle, CompoundButton.OnCheckedChangeListener listener,
                     Func0<Boolean> checkedSupplier) {
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
        this.checkedListener = listener;
        this.checkedSupplier = checkedSupplier;
    }

    public TableCell(CellType type, String title, Func0<String> subtitleSupplier, Action0 clickListener) {
        this.type = type;
        this.clickListener = clickListener;
        this.title = title;
        this.subtitleSupplier = subtitleSupplier;
    }

    /**
     * Same result as the four-argument constructor called with SIMPLE_SUBTITLE.
     */
    public static TableCell simpleSubtitleCell(String title, Func0<String> subtitleSupplier, Action0 listener) {
        TableCell tableCell = new TableCell(CellType.SIMPLE_SUBTITLE);
        tableCell.clickListener = listener;
        tableCell.title = title;
        tableCell.subtitleSupplier = subtitleSupplier;
        return tableCell;
    }

    public static TableCell switchCell(String title, CompoundButton.OnCheckedChangeListener listener, Func0<Boolean> checkedSupplier) {
        TableCell tableCell = new TableCell(CellType.SWITCH);
        tableCell.title = title;
        tableCell.checkedListener = listener;
        tableCell.checkedSupplier = checkedSupplier;
        return tableCell;
    }

    public static TableCell simpleCell(String title, Action0 clickListener) {
        TableCell tableCell = new TableCell(CellType.SIMPLE);
        tableCell.title = title;
        tableCell.clickListener = clickListener;
        return tableCell;
    }

    public static TableCell dividerCell() {
        return new TableCell(CellType.CELL_DIVIDER);
    }
}

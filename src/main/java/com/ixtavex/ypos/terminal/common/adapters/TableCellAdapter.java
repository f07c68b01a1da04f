/*
 * Drives a RecyclerView from a list of TableCell rows, using each cell's CellType ordinal as the
 * view type so onCreateViewHolder can look the type back up and inflate its layout and holder.
 * setCells replaces the whole list; notifyCellChanged rebinds one row in place.
 */
package com.ixtavex.ypos.terminal.common.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TableCellAdapter extends RecyclerView.Adapter<TableCellViewHolder> {

    private List<TableCell> cells = new ArrayList<>();
    private RecyclerView recyclerView;

    @Override
    public TableCellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        CellType type = CellType.getById(viewType);
        View v = inflater.inflate(type.layoutId, parent, false);
        // The holder comes from the type's stored constructor, so no switch over types is needed
        // here.
        return type.createViewHolder.call(v);
    }

    @Override
    public void onBindViewHolder(TableCellViewHolder holder, int position) {
        holder.bind(cells.get(position));
    }

    @Override
    public int getItemCount() {
        return cells.size();
    }

    @Override
    public int getItemViewType(int position) {
        TableCell cell = cells.get(position);
        return cell.type.ordinal();
    }

    public void setCells(List<TableCell> cells) {
        // Copies into the adapter's own list, so later adds or removes in the caller's list do not
        // reach the adapter.
        this.cells.clear();
        this.cells.addAll(cells);
        this.notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    public void notifyCellChanged(TableCell which) {
        // TableCell keeps Object's equals, so this finds only the very instance passed to
        // setCells.
        int pos = cells.indexOf(which);
        if (pos != -1) {
            this.notifyItemChanged(pos);
        }
    }
}

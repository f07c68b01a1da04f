/*
 * Holders for the rows of the table-cell list, one subclass per kind of row, picked through
 * CellType. Each bind first stores the cell and runs view binding on itemView again, then the
 * subclass fills its views from the cell: title, switch state read from checkedSupplier, and a
 * subtitle taken from subtitle or else from subtitleSupplier. Views for optional subtitles are
 * looked up on the first bind of a subtitle type and kept for later binds.
 */
package com.ixtavex.ypos.terminal.common.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;

public abstract class TableCellViewHolder extends RecyclerView.ViewHolder {

    private TableCell model;

    public TableCellViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(TableCell model) {
        this.model = model;
        // Runs on every bind, not once per holder, so the annotated fields are looked up anew each
        // time.
        ButterKnife.bind(this, itemView);
    }

    public static class Switch extends TableCellViewHolder {

        @BindView(R.id.common_li_label)
        TextView label;

        @BindView(R.id.common_li_switch)
        SwitchCompat switchView;

        TextView subtitleView;

        public Switch(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(TableCell model) {
            super.bind(model);
            // The old listener is removed before setChecked so applying the stored state does not
            // fire the callback of whichever cell this holder showed before.
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(model.checkedSupplier.call());
            switchView.setOnCheckedChangeListener(model.checkedListener);
            label.setText(model.title);

            // Looked up once and cached; for the plain SWITCH layout it stays null and no subtitle
            // is shown.
            if (subtitleView == null && model.type == CellType.SWITCH_SUBTITLE) {
                subtitleView = itemView.findViewById(R.id.common_li_value);
            }

            if (subtitleView != null) {
                if (model.subtitle != null) {
                    // A fixed subtitle wins over the supplier; if both are null the text from the
                    // previous bind stays.
                    subtitleView.setText(model.subtitle);
                } else if (model.subtitleSupplier != null) {
                    subtitleView.setText(model.subtitleSupplier.call());
                }
            }
        }
    }

    public static class Simple extends TableCellViewHolder {

        @BindView(R.id.common_li_label)
        TextView label;

        private TextView subtitleView;

        public Simple(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(TableCell model) {
            super.bind(model);
            // A fresh listener per bind captures this cell, so a recycled row runs the action of
            // the cell it shows now.
            itemView.setOnClickListener(view -> onItemClick(model, view));
            label.setText(model.title);

            if (subtitleView == null && model.type == CellType.SIMPLE_SUBTITLE) {
                subtitleView = itemView.findViewById(R.id.common_li_value);
            }

            if (subtitleView != null) {
                if (model.subtitle != null) {
                    subtitleView.setText(model.subtitle);
                } else if (model.subtitleSupplier != null) {
                    subtitleView.setText(model.subtitleSupplier.call());
                }
            }
        }

        private static void onItemClick(TableCell model, View view) {
            model.clickListener.call();
        }
    }

    public static class Info extends TableCellViewHolder {

        @BindView(R.id.common_li_label)
        TextView label;

        public Info(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(TableCell model) {
            super.bind(model);
            label.setText(model.title);
            // Without a click listener the row's handler from any previous bind is cleared.
            if (model.clickListener != null) {
                itemView.setOnClickListener(v -> onItemClick(model, v));
            } else {
                itemView.setOnClickListener(null);
            }
        }

        private static void onItemClick(TableCell model, View view) {
            model.clickListener.call();
        }
    }

    public static class Header extends TableCellViewHolder {

        @BindView(R.id.common_header)
        TextView headerView;

        public Header(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(TableCell model) {
            super.bind(model);
            headerView.setText(model.title);
        }
    }

    /**
     * Dividers show no data, so the base bind, which only stores the cell and binds views, is all
     * they need.
     */
    public static class Divider extends TableCellViewHolder {
        public Divider(View v) {
            super(v);
        }
    }
}

package com.ixtavex.ypos.terminal.common.misc;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.R;

/**
 * Keeps a chooser row's selection and shows it: the row's selection mark (inflated from its
 * selection_decorator_stub the first time) is visible while the row is selected and selectable.
 * A selection asked for while the row is not selectable stays pending.
 */
public class SelectionHelper {

    private final Selectable selectable;
    private View root;
    public final ImageView icon;
    public final TextView title;
    public final TextView details;
    public final View button;
    private View decorator;
    private boolean selected;
    private boolean enabled = true;

    public SelectionHelper(View root, Selectable selectable) {
        this.selectable = selectable;
        this.root = root;
        icon = root.findViewById(R.id.icon);
        title = root.findViewById(R.id.title);
        details = root.findViewById(R.id.details);
        button = root;
    }

    /** For a row holder; its views are found through its item view when it is a RecyclerView holder. */
    public SelectionHelper(Selectable selectable) {
        this.selectable = selectable;
        icon = null;
        title = null;
        details = null;
        button = null;
    }

    private View root() {
        if (root == null && selectable instanceof RecyclerView.ViewHolder) {
            root = ((RecyclerView.ViewHolder) selectable).itemView;
        }
        return root;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        refresh();
    }

    public boolean isSelected() {
        return selected && enabled && selectable.isSelectable();
    }

    public boolean isSelectionPending() {
        return selected && !selectable.isSelectable();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        View view = root();
        if (view != null) {
            view.setEnabled(enabled);
        }
        refresh();
    }

    public void reset() {
        selected = false;
        refresh();
    }

    public void update() {
        refresh();
    }

    public void refreshSelection() {
        refresh();
    }

    public void refresh() {
        View view = root();
        if (view == null) {
            return;
        }
        boolean show = isSelected();
        if (decorator == null && show) {
            View stub = view.findViewById(R.id.selection_decorator_stub);
            if (stub instanceof ViewStub) {
                decorator = ((ViewStub) stub).inflate();
            }
        }
        if (decorator != null) {
            decorator.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        view.setActivated(show);
    }
}

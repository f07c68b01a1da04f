package com.ixtavex.ypos.terminal.common.util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import butterknife.ButterKnife;

/**
 * Lays item rows out as plain child views of a container (no RecyclerView), from a given child
 * index on. Rows are kept per view type in a pool and reused on the next bind.
 */
public class ItemsGridHelper {

    /** Supplies the row types, layouts and holders. */
    public interface Adapter {
        int getViewType(Object item);

        Context getContext();

        ViewHolder createViewHolder(View itemView, int viewType);

        FrameLayout.LayoutParams createLayoutParams(ViewHolder holder);

        void onViewRecycled(ViewHolder holder);

        int getLayoutId(int viewType);
    }

    /** One row; its bound views come from the row's layout. */
    public static class ViewHolder {
        public final View itemView;
        public final int viewType;

        public ViewHolder(View itemView, int viewType) {
            this.itemView = itemView;
            this.viewType = viewType;
            ButterKnife.bind(this, itemView);
        }

        public void bind(Object item) {
        }
    }

    private final Adapter adapter;
    private final SparseArray<List<ViewHolder>> pool = new SparseArray<>();
    private final Map<View, ViewHolder> holders = new IdentityHashMap<>();

    public ItemsGridHelper(Adapter adapter) {
        this.adapter = adapter;
    }

    /** Binds the items to the container's children from index start on; extra children go back to the pool. */
    public void bindItems(ViewGroup container, int start, List<?> items) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            int type = adapter.getViewType(item);
            int index = start + i;
            ViewHolder holder = index < container.getChildCount() ? holders.get(container.getChildAt(index)) : null;
            if (holder == null || holder.viewType != type) {
                if (index < container.getChildCount()) {
                    recycle(container, index);
                }
                holder = obtain(type, container);
                container.addView(holder.itemView, index, adapter.createLayoutParams(holder));
            }
            holder.bind(item);
        }
        while (container.getChildCount() > start + items.size()) {
            recycle(container, container.getChildCount() - 1);
        }
    }

    /** Leaves no rows from index start on. */
    public void bindEmpty(ViewGroup container, int start) {
        bindItems(container, start, Collections.emptyList());
    }

    /** Fills or trims the pool of the view type to count rows. */
    public void setCount(int count, int viewType) {
        List<ViewHolder> list = pooled(viewType);
        while (list.size() > count) {
            list.remove(list.size() - 1);
        }
        while (list.size() < count) {
            list.add(create(viewType, null));
        }
    }

    public boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }

    private ViewHolder obtain(int viewType, ViewGroup parent) {
        List<ViewHolder> list = pooled(viewType);
        return list.isEmpty() ? create(viewType, parent) : list.remove(list.size() - 1);
    }

    private ViewHolder create(int viewType, ViewGroup parent) {
        View view = LayoutInflater.from(adapter.getContext()).inflate(adapter.getLayoutId(viewType), parent, false);
        ViewHolder holder = adapter.createViewHolder(view, viewType);
        holders.put(view, holder);
        return holder;
    }

    private void recycle(ViewGroup container, int index) {
        View view = container.getChildAt(index);
        container.removeViewAt(index);
        ViewHolder holder = holders.get(view);
        if (holder != null) {
            adapter.onViewRecycled(holder);
            pooled(holder.viewType).add(holder);
        }
    }

    private List<ViewHolder> pooled(int viewType) {
        List<ViewHolder> list = pool.get(viewType);
        if (list == null) {
            list = new ArrayList<>();
            pool.put(viewType, list);
        }
        return list;
    }
}

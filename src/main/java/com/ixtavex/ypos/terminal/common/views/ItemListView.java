/*
 * List component that exposes its root view, reports to a delegate and takes a fresh item list.
 */
package com.ixtavex.ypos.terminal.common.views;

import android.view.View;

import java.util.List;

public interface ItemListView
{
    View getView();

    void setDelegate(ItemListDelegate delegate);

    void setNewItems(List items);
}

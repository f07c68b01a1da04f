/*
 * Backs a tablet modifier picker list. setItems turns cart ListItems into picker rows, keeping
 * only modifier items. It remembers the last section label it sees and hands that to the host
 * fragment as the group name. An optional NEXT row can lead the list, and setNextVisible rebuilds
 * the list to add or drop it. View types are ListPickerItemType ordinals, and onCreateViewHolder
 * maps each ordinal back to a type that supplies the layout and the holder.
 */
package com.ixtavex.ypos.terminal.store.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.BaseListViewHolder;
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ItemType;
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ListPickerItem;
import com.ixtavex.ypos.terminal.store.adapters.vh.modifier.ListPickerItemType;
import com.ixtavex.ypos.terminal.store.cart.ListItem;
import com.ixtavex.ypos.terminal.store.fragments.ModifiersTabletFragment;

import java.util.ArrayList;
import java.util.List;

public class ModifierListAdapter extends RecyclerView.Adapter<BaseListViewHolder> {
    public final ModifiersTabletFragment fragment;
    public final int columnCount;
    /**
     * Replaced as a whole by setItems and setNextVisible, never edited in place, and each
     * replacement is followed by notifyDataSetChanged.
     */
    private List<ListPickerItem> items = new ArrayList<>();

    public ModifierListAdapter(ModifiersTabletFragment host) {
        this.columnCount = host.getColumnCount();
        this.fragment = host;
    }

    @NonNull
    @Override
    public BaseListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType as an ordinal, so getByIndex has to map ordinals
        // back to the same enum constants.
        ListPickerItemType type = ListPickerItemType.Companion.getByIndex(viewType);
        View root = LayoutInflater.from(parent.getContext()).inflate(type.getLayoutRes(), parent, false);
        return type.getViewHolder(root, this);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseListViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public long getItemId(int position) {
        ListPickerItem item = items.get(position);
        // NEXT rows are built with a null phoneLi, so they get the fixed id -1 instead; other rows
        // use their modifiersId hash, so equal ids share one item id.
        return item.type == ListPickerItemType.NEXT ? -1 : item.phoneLi.modifiersId.hashCode();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<ListItem> inItems, boolean refresh) {
        List<ListPickerItem> pickerItems = new ArrayList<>();
        // Stays at its initial value when no section row is present; with several sections the
        // last one seen wins.
        String groupTitle = "";
        if (refresh){
            pickerItems.add(new ListPickerItem(ListPickerItemType.NEXT, null));
        }
        for (ListItem li : inItems){
            // Rows that are neither modifiers nor sections are dropped.
            if (li.isModifier()){
                ListPickerItem item = new ListPickerItem(ListPickerItemType.MODIFIER, li);
                pickerItems.add(item);
            } else if (li.type == ItemType.ITEM_SECTION){
                groupTitle = li.sectionLabel;
                continue;
            }
        }

        fragment.setGroupName(groupTitle);
        items = pickerItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.ordinal();
    }

    public void setNextVisible(boolean visible) {
        List<ListPickerItem> pickerItems = new ArrayList<>();
        if (visible){
            pickerItems.add(new ListPickerItem(ListPickerItemType.NEXT, null));
        }
        // Existing NEXT rows are filtered out, so repeated calls never stack more than one; the
        // other rows keep their order.
        for (ListPickerItem li : items){
            if (li.type != ListPickerItemType.NEXT){
                pickerItems.add(li);
            }
        }
        items = pickerItems;
        notifyDataSetChanged();
    }

}

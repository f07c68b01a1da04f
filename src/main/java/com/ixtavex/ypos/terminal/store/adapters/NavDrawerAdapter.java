/*
 * Fills the navigation drawer's RecyclerView with a list of entries: a header row first, then an
 * optional alcohol-scan action, then the menu categories that build flags, app settings and the
 * employee's features allow. refreshEntries rebuilds the whole list when the adapter is
 * constructed and whenever a HEADER_INFO or REFRESH notification arrives. HEADER_INFO also
 * replaces the cached header info first. Each entry carries a ViewType whose id serves as the
 * RecyclerView view type, and that type chooses the layout and the holder class. Selection is kept
 * as a tag string and pushed straight to the visible item holders, without notifying the adapter.
 */
package com.ixtavex.ypos.terminal.store.adapters;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.address.NavDrawerItem;
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.models.FrontEndFeature;
import com.ixtavex.ypos.terminal.core.models.sup.NavHeaderInfo;
import com.ixtavex.ypos.terminal.store.misc.EgaisIdScanDialog;
import com.ixtavex.ypos.terminal.store.model.StoreHeader;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class supporting the side drawer navigation menu.
 */
public class NavDrawerAdapter extends RecyclerView.Adapter implements NotificationCenter.NotificationObserver {
    /**
     * Replaced as a whole on each refresh, never changed in place. The index equals the adapter
     * position.
     */
    private List<NavEntry> entries;
    /**
     * Employee, store and terminal data shown in the header and used for permission checks. It is
     * null until a session or a HEADER_INFO notification supplies it.
     */
    private NavHeaderInfo headerInfo;
    /**
     * Passed into the header entry. HeaderViewHolder ignores that entry and reads headerInfo
     * instead.
     */
    private StoreHeader header;
    private DrawerActivity viewModel;
    /**
     * Tag of the chosen category. ItemViewHolder.updateSelection compares each row's tag with it.
     */
    private String selectedTag;
    /**
     * Set only while the adapter is attached. setSelectedTag uses it to reach the visible holders.
     */
    private RecyclerView recyclerView;

    /**
     * Registers for notifications before the first build. It also takes header info from the
     * current session, if one exists, so the first list already reflects the employee's features.
     */
    public NavDrawerAdapter(DrawerActivity shellActivity) {
        viewModel = shellActivity;
        viewModel.observe(this, NotificationCenter.HEADER_INFO, NotificationCenter.REFRESH);

        PosSession posSession = PosAccount.getSession();
        if (posSession != null) {
            headerInfo = posSession.getKitchenModule().getHeaderInfo();
        }

        refreshEntries();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createNavViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder made by createNavViewHolder is a NavViewHolder, so this cast holds.
        bindNavViewHolder((NavViewHolder) holder, position);
    }

    private List<NavEntry> buildEntries(List<NavDrawerItem> categories) {
        List<NavEntry> result = new ArrayList<>();
        // The header is always at position 0, ahead of any action or category.
        result.add(NavEntry.ofHeader(this.header));
        BuildFlags.isBetaEnabled();
        if (AppSettings.isEgaisEnabled()) {
            // The scan action needs EGAIS enabled, a device scanner and a non-kiosk build, all
            // three.
            if (DeviceUtils.hasScanner() && !BuildFlags.isKiosk()) {
                // The DialogOptions callback is openAlcoholDialog, which ActionDialogViewHolder
                // calls when the row is clicked.
                result.add(NavEntry.ofActionDialog(new DialogOptions(DeviceUtils.getString(R.string.open_alcohol_short), null, R.drawable.ic_nav_open_bottle, this::openAlcoholDialog)));
            }
        }
        for (NavDrawerItem cat : categories) {
            result.add(NavEntry.ofItem(cat));
        }
        return result;
    }

    private void openAlcoholDialog(DialogInterface dialogInterface) {
        (new EgaisIdScanDialog(viewModel.getActiveFragment())).show();
        viewModel.initViews();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    public NavViewHolder createNavViewHolder(ViewGroup parent, int viewType) {
        // getById returns null for an unknown id, so vt.layoutId would then throw. The ids come
        // from getItemViewType, so they match a constant.
        ViewType vt = ViewType.getById(viewType);
        View view = LayoutInflater.from(viewModel).inflate(vt.layoutId, parent, false);
        return vt.getViewHolder(view, this);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the enum's counter id, not its ordinal or its layout id.
        return entries.get(position).type.id;
    }

    public void bindNavViewHolder(NavViewHolder holder, int position) {
        holder.bind(entries.get(position));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public void refreshEntries() {
        // Categories are worked out again on every call, so changes in settings or permissions
        // take effect. notifyDataSetChanged then rebinds every row.
        entries = buildEntries(buildCategories());
        notifyDataSetChanged();
    }

    /**
     * Example: in a non-kiosk, non-Aqua build with waiter mode off, delivery allowed, inventory
     * off and no header info yet, the result is ACTIVE_ORDERS, CLOSED_ORDERS, DELIVERY,
     * CASH_DRAWER, REPORTS, SETTINGS_BLOCKED.
     */
    public List<NavDrawerItem> buildCategories() {
        List<NavDrawerItem> categories = new ArrayList<>();
        // Kiosk builds return early with only reports, closed orders and one settings entry.
        if (BuildFlags.isKiosk()) {
            categories.add(NavDrawerItem.REPORTS);
            categories.add(NavDrawerItem.CLOSED_ORDERS);
            addSettingsIfAllowed(categories);
            return categories;
        }

        categories.add(NavDrawerItem.ACTIVE_ORDERS);
        // Waiter mode leaves out closed orders, delivery and the cash drawer, but keeps active
        // orders.
        if (!AppSettings.isWaiterMode()) {
            categories.add(NavDrawerItem.CLOSED_ORDERS);
            if (AppSettings.isDeliveryAllowed()) {
                categories.add(NavDrawerItem.DELIVERY);
            }
            addCashDrawerIfAllowed(categories);
        }
        if (AppSettings.isInventoryEnabled()) {
            categories.add(NavDrawerItem.INVENTORY);
        }
        if (BuildFlags.isAqua()) {
            categories.add(NavDrawerItem.CHECK_IN);
        }

        categories.add(NavDrawerItem.REPORTS);
        addSettingsIfAllowed(categories);
        return categories;
    }

    private void addCashDrawerIfAllowed(List<NavDrawerItem> categories) {
        // With no header info yet, the cash drawer is shown. Otherwise the employee needs the
        // CashRegisterAccess feature.
        if (headerInfo == null || headerInfo.employee.hasFeature(FrontEndFeature.CashRegisterAccess)) {
            categories.add(NavDrawerItem.CASH_DRAWER);
        }
    }

    private void addSettingsIfAllowed(List<NavDrawerItem> categories) {
        // Settings need known header info, an employee and the TerminalSettings feature. Otherwise
        // a blocked settings entry takes its place, so each call adds exactly one settings item.
        if (headerInfo != null && headerInfo.employee != null && headerInfo.employee.hasFeature(FrontEndFeature.TerminalSettings)) {
            categories.add(NavDrawerItem.SETTINGS);
        } else {
            categories.add(NavDrawerItem.SETTINGS_BLOCKED);
        }
    }

    public void onCategorySelected(NavDrawerItem selected) {
        setSelectedTag(selected.tag);
    }

    @Override
    public void didReceivedNotification(int nid, Object... args) {
        if (nid == NotificationCenter.HEADER_INFO) {
            // The first argument is taken as the new NavHeaderInfo. It replaces the cached one
            // before the rebuild, so the header text and the permission checks both use it.
            headerInfo = ((NavHeaderInfo) args[0]);
            refreshEntries();
        } else if (nid == NotificationCenter.REFRESH) {
            refreshEntries();
        }
    }

    /**
     * Only the currently visible children are updated here. Holders that are off screen pick up
     * the new tag through updateSelection on their next bind.
     */
    public void setSelectedTag(String tag) {
        selectedTag = tag;
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (viewHolder instanceof ItemViewHolder) {
                    ((ItemViewHolder) viewHolder).updateSelection();
                }
            }
        }
    }

    /**
     * One row of the drawer. Only the field that matches its type is set, and the others stay
     * null.
     */
    private static class NavEntry {
        ViewType type;
        StoreHeader header;
        DialogOptions actionDialogElement;
        NavDrawerItem category;

        public static NavEntry ofItem(NavDrawerItem category) {
            NavEntry navEntry = new NavEntry();
            navEntry.category = category;
            navEntry.type = ViewType.ITEM;
            return navEntry;
        }

        public static NavEntry ofHeader(StoreHeader header) {
            NavEntry navEntry = new NavEntry();
            navEntry.header = header;
            navEntry.type = ViewType.HEADER;
            return navEntry;
        }

        public static NavEntry ofActionDialog(DialogOptions actionDialogElement) {
            NavEntry navEntry = new NavEntry();
            navEntry.actionDialogElement = actionDialogElement;
            navEntry.type = ViewType.ACTION_DIALOG_ELEMENT;
            return navEntry;
        }
    }

    /**
     * Each constant names a layout and builds its own holder. ITEM and ACTION_DIALOG_ELEMENT share
     * a layout but still get separate ids, so each keeps its own holder class. buildEntries never
     * adds FOOTER.
     */
    private enum ViewType {
        HEADER(R.layout.navdrawer_header) {
            @Override
            public NavViewHolder getViewHolder(View v, NavDrawerAdapter adapter) {
                return new HeaderViewHolder(v, adapter);
            }
        },

        ITEM(R.layout.navdrawer_li) {
            @Override
            public NavViewHolder getViewHolder(View v, NavDrawerAdapter adapter) {
                return new ItemViewHolder(v, adapter);
            }
        },

        ACTION_DIALOG_ELEMENT(R.layout.navdrawer_li) {
            @Override
            public NavViewHolder getViewHolder(View v, NavDrawerAdapter adapter) {
                return new ActionDialogViewHolder(v, adapter);
            }
        },

        FOOTER(R.layout.navdrawer_li_logout) {
            @Override
            public NavViewHolder getViewHolder(View v, NavDrawerAdapter adapter) {
                return new FooterViewHolder(v, adapter);
            }
        };

        // Hands out consecutive view type ids to the constants.
        private static class IdCounter {
            /**
             * An enum constructor cannot read the enum's own static fields, so the counter lives
             * in a nested class. The constants get ids 0, 1, 2 and 3 in declaration order.
             */
            public static int nextId = 0;
        }

        private final int layoutId;
        public int id;

        ViewType(int layout) {
            this.layoutId = layout;
            this.id = IdCounter.nextId++;
        }

        /**
         * Linear search over the constants, returning null when no id matches.
         */
        static ViewType getById(int id) {
            for (ViewType t : values()) {
                if (id == t.id) {
                    return t;
                }
            }
            return null;
        }

        abstract NavViewHolder getViewHolder(View v, NavDrawerAdapter adapter);
    }

    public static abstract class NavViewHolder extends BaseViewHolder {
        protected final NavDrawerAdapter adapter;

        public NavViewHolder(View view, NavDrawerAdapter navDrawerAdapter) {
            super(view);
            adapter = navDrawerAdapter;
        }

        /**
         * Receives the entry at the holder's position each time RecyclerView binds it.
         */
        abstract void bind(NavEntry entry);
    }

    public static class ItemViewHolder extends NavViewHolder {
        TextView label;
        ImageView icon;
        private NavEntry entry;

        public ItemViewHolder(View view, NavDrawerAdapter navDrawerAdapter) {
            super(view, navDrawerAdapter);
        }

        @Override
        protected void onInit() {
            label = (TextView) findView(R.id.item_label);
            icon = (ImageView) findView(R.id.icon);
            itemView.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View v) {
            // Marks this category as selected in the visible rows, then asks the activity to open
            // its fragment.
            adapter.setSelectedTag(entry.category.tag);
            adapter.viewModel.openFragment(entry.category, true, false);
        }

        @Override
        void bind(NavEntry entry) {
            this.entry = entry;
            label.setText(entry.category.labelStringId);
            icon.setImageResource(entry.category.drawableId);
            updateSelection();
        }

        private void updateSelection() {
            // A null selectedTag matches no row. setSelected runs only when the state actually
            // changes.
            boolean selected = entry.category.tag.equals(adapter.selectedTag);
            if (itemView.isSelected() != selected) {
                itemView.setSelected(selected);
            }
        }
    }

    public static class FooterViewHolder extends NavViewHolder {
        public FooterViewHolder(View view, NavDrawerAdapter navDrawerAdapter) {
            super(view, navDrawerAdapter);
            // The click listener is set here because onInit and bind are empty. A click only
            // forwards to onDrawerDismissed on the activity.
            view.setOnClickListener(view1 -> onLogoutClick(navDrawerAdapter, view1));
        }

        private static void onLogoutClick(NavDrawerAdapter adapter, View v) {
            adapter.viewModel.onDrawerDismissed();
        }

        @Override
        protected void onInit() {
        }


        @Override
        void bind(NavEntry entry) {
        }
    }

    public static class ActionDialogViewHolder extends NavViewHolder {
        TextView label;
        ImageView icon;
        private NavEntry entry;

        public ActionDialogViewHolder(View view, NavDrawerAdapter navDrawerAdapter) {
            super(view, navDrawerAdapter);
        }

        @Override
        protected void onInit() {
            label = (TextView) findView(R.id.item_label);
            icon = (ImageView) findView(R.id.icon);
            itemView.setOnClickListener(this::onActionClick);
        }

        @Override
        void bind(NavEntry entry) {
            this.entry = entry;
            label.setText(entry.actionDialogElement.title);
            icon.setImageResource(entry.actionDialogElement.buttonRes);
        }

        private void onActionClick(View v) {
            // Passes null to the callback, and openAlcoholDialog does not use its argument.
            entry.actionDialogElement.onClick.call(null);
        }
    }

    public static class HeaderViewHolder extends NavViewHolder {

        @BindView(R.id.store_name) TextView storeName;
        @BindView(R.id.terminal_name) TextView terminalName;
        @BindView(R.id.employee_name) TextView employeeName;
        @BindView(R.id.drawer_logo) ImageView drawerLogo;

        public HeaderViewHolder(View view, NavDrawerAdapter adapter) {
            super(view, adapter);
            // ButterKnife fills the four annotated views through the generated HeaderViewHolder
            // binding.
            ButterKnife.bind(this, view);
            // Epos builds hide the logo once, when the holder is created, and bind never shows it
            // again.
            if (BuildFlags.isEpos()) {
                drawerLogo.setVisibility(View.GONE);
            }
        }

        @Override
        void bind(NavEntry entry) {
            // Ignores the entry and reads the adapter's header info. Without that info it shows
            // loading text and blanks the other two fields, so a reused holder does not keep old
            // names.
            if (adapter.headerInfo != null) {
                storeName.setText(adapter.headerInfo.store.getNameSafe());
                terminalName.setText(adapter.headerInfo.terminal.getNameSafe());
                employeeName.setText(adapter.headerInfo.employee.getFullNameSafe());
            } else {
                storeName.setText(R.string.loading);
                terminalName.setText("");
                employeeName.setText("");
            }
        }

        @Override
        protected void onInit() {
        }

    }
}

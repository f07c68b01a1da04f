/*
 * Builds a RecyclerView list from menu items, optionally preceded by one seats row on non-tablet
 * devices. setMenuItems rebuilds the ListEntry list, and EntryType maps each row's view type to a
 * layout and a holder class. A tap on an item row adds it to the order through the store. A long
 * press asks the store for authorization, then flips the stopped flag and re-renders the visible
 * row through updateMenuItem. Notifications observed through the fragment refresh the seats row or
 * remove a deleted item; items stays null until setMenuItems runs, and getItemCount reads it.
 */
package com.ixtavex.ypos.terminal.store.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder;
import com.ixtavex.ypos.terminal.common.misc.RoundedCornersTransformation;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.ImageLoader;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ObserversManager;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.kiosk.images.ImageLoaderProvider;
import com.ixtavex.ypos.terminal.store.OrderMakerContract;
import com.ixtavex.ypos.terminal.store.fragments.MenuItemsFragment;
import com.ixtavex.ypos.terminal.store.misc.SeatsViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MenuItemAdapter extends RecyclerView.Adapter
        implements NotificationCenter.NotificationObserver{

    private final MenuItemsFragment fragment;
    Activity activity;
    private OrderMakerContract store;
    private RecyclerView recyclerView;
    private List<ListEntry> items;
    private final boolean seatsEnabled;



    public MenuItemAdapter(Activity activity, OrderMakerContract store,
                           MenuItemsFragment fragment){
        this.activity = activity;
        this.store = store;
        // Fixed at construction from isPrintEnabled and later passed to getNameAndUom when
        // building each item label.
        this.seatsEnabled = this.store.isPrintEnabled();
        this.fragment = fragment;

        // Seat changes are observed only on non-tablets, matching setMenuItems, which adds the
        // SEATS row only there.
        if (!DeviceUtils.isTablet()) {
            fragment.observe(this,  NotificationCenter.SEATS_CHANGED);
        }

        fragment.observe(this, NotificationCenter.MENU_ITEM_REMOVED);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((EntryViewHolder) holder, position);
    }

    public void bindItem(EntryViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the enum ordinal, and createHolder turns it back with
        // EntryType.getById, so the declaration order of EntryType defines this mapping.
        return items.get(position).type.ordinal();
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public EntryViewHolder createHolder(ViewGroup parent, int viewType){
        // Views are created per type rather than per position, so the layout choice depends only
        // on the build and the device.
        EntryType type = EntryType.getById(viewType);
        int layout;
        if (type == EntryType.MENU_ITEM) {
            if (BuildFlags.isKiosk()) {
                layout = R.layout.store_li_menu_item_tablet_padding;
            } else {
                layout = R.layout.store_li_menu_item_tablet;
            }
            // This check runs after the kiosk choice, so on a phone the phone layout wins even in
            // a kiosk build.
            if (!DeviceUtils.isTablet())
                layout = R.layout.store_li_menu_item;
        } else {
            // MENU_ITEM is handled above, so its layoutRes of 0 is never inflated; only SEATS
            // reaches this branch.
            layout = type.layoutRes;
        }
        return type.getViewHolder(LayoutInflater.from(activity).inflate(layout, parent, false), this);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    @Override
    public long getItemId(int position) {
        // Item rows get an id from the hash of menuItemId; rows without a menu item use the hash
        // of their enum constant.
        ListEntry entry = items.get(position);
        if (entry.menuItem != null) {
            return entry.menuItem.menuItemId.hashCode();
        } else {
            return entry.type.hashCode();
        }
    }


    /**
     * Replaces the whole list. With no scale connected, an item whose
     * shouldDisplayBasedOnAvailableAmount is false is dropped; with a scale connected, every item
     * is kept. The list then scrolls back to the top.
     */
    public void setMenuItems(List<MenuItem> menuItems) {
        items = new ArrayList<>();
        if (!DeviceUtils.isTablet()) {
            items.add(new ListEntry(EntryType.SEATS));
        }
        boolean scaleConnected = store.isScaleConnected();
        for (int i=0; i<menuItems.size(); i++ ) {
            MenuItem item = menuItems.get(i);
            if (!scaleConnected) {
                if (item.shouldDisplayBasedOnAvailableAmount()) {
                    items.add(new ListEntry(item));
                }
            }
            else
                items.add(new ListEntry(item));
        }
        notifyDataSetChanged();
        if (recyclerView != null)
            recyclerView.scrollToPosition(0);
    }

    /**
     * Walks only the children currently attached to the RecyclerView and stops at the first holder
     * whose menuItemId matches. A row that is off screen is not touched, and the entry in items is
     * not replaced.
     */
    public void updateMenuItem(MenuItem menuItem) {
        if (recyclerView == null)
            return;
        int count = recyclerView.getChildCount();
        View child;
        RecyclerView.ViewHolder holder;
        for (int i=0; i<count; i++) {
            child = recyclerView.getChildAt(i);
            holder = recyclerView.getChildViewHolder(child);
            if (holder instanceof MenuItemHolder) {
                MenuItemHolder h = ((MenuItemHolder) holder);
                if (h.menuItem.menuItemId.equals(menuItem.menuItemId)) {
                    // Set before render so the stopped label fades instead of switching at once;
                    // render clears the flag again.
                    h.animateChanges = true;
                    h.menuItem = menuItem;
                    h.render();

                    return;
                }
            }
        }
    }

    /**
     * Notifies only the first row of the given type; setMenuItems adds at most one SEATS row.
     */
    private void refreshType(EntryType type) {
        for (int i=0; i<items.size(); i++) {
            if (items.get(i).type == type) {
                notifyItemChangedAt(i);
                break;
            }
        }
    }

    private void notifyItemChangedAt(final int i) {
        notifyItemChanged(i);
    }

    @Override
    public void didReceivedNotification(int id, Object... args){
        // Compares by reference, so only seat changes raised for this adapter's own store refresh
        // the seats row.
        if (id == NotificationCenter.SEATS_CHANGED && args[0] == store) {
            refreshType(EntryType.SEATS);
        }
        else if (id == NotificationCenter.MENU_ITEM_REMOVED) {
            // Removes the first entry with a matching id and reports its position, so the rows
            // after it shift down with an animation instead of a full rebind.
            MenuItem menuItem = (MenuItem)args[0];
            for (int i=0; i<items.size(); i++) {
                ListEntry entry = items.get(i);
                if (entry.menuItem != null && entry.menuItem.menuItemId.equals(menuItem.menuItemId)) {
                    items.remove(i);
                    notifyItemRemoved(i);
                    return;
                }
            }
        }
    }

    /**
     * Each constant supplies its own holder through getViewHolder; layoutRes is used only for
     * types other than MENU_ITEM.
     */
    enum EntryType {
        MENU_ITEM(0) {
            @Override
            EntryViewHolder getViewHolder(View v, MenuItemAdapter adapter) {
                return new MenuItemHolder(v, adapter);
            }
        },
        SEATS(R.layout.ordermaker_li_seats_holder) {
            @Override
            EntryViewHolder getViewHolder(View v, MenuItemAdapter adapter) {
                return new SeatsEntryHolder(v, adapter);
            }
        };

        private final int layoutRes;

        EntryType(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        abstract EntryViewHolder getViewHolder(View v, MenuItemAdapter adapter);

        /**
         * values() is cached once, so getById does not allocate on every holder creation; an id
         * outside the constants' ordinals throws.
         */
        private static EntryType[] entryTypes = values();

        public static EntryType getById(int id) {
            return entryTypes[id];
        }
    }


    /**
     * One row of the list; menuItem stays null for the SEATS row.
     */
    public class ListEntry {
        public EntryType type;
        public MenuItem menuItem;

        public ListEntry(EntryType type) {
            this.type = type;
        }

        public ListEntry(MenuItem menuItem) {
            this.type = EntryType.MENU_ITEM;
            this.menuItem = menuItem;
        }
    }

    /**
     * Base holder that keeps the owning adapter and the entry most recently bound.
     */
    abstract static class EntryViewHolder extends BaseViewHolder {
        protected final MenuItemAdapter adapter;
        protected ListEntry entry;

        EntryViewHolder(View itemView, MenuItemAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
        }

        public void bind(ListEntry entry) {
            this.entry = entry;
        }
    }

    /**
     * Caches its views in onInit. Some layouts lack the order, info, promo price or description
     * views, which is why those are null-checked before use.
     */
    public static class MenuItemHolder extends EntryViewHolder {

        ImageButton infoButton;

        TextView promoPriceView;
        TextView priceView;
        TextView labelView;
        TextView placeholderView;
        MenuItem menuItem;
        ImageView imageView;
        ImageButton orderButton;
        View itemLayout;

        private TextView descriptionView;
        View descriptionLayout;
        View stopLabel;
        private final MenuItemAdapter adapter3;

        public boolean animateChanges;

        public MenuItemHolder (View itemView,  MenuItemAdapter adapter) {
            super(itemView, adapter);
            this.adapter3 = adapter;
        }

        @Override
        protected void onInit() {
            infoButton = (ImageButton) findView(R.id.info_button);
            labelView = (TextView) findView(R.id.item_label);
            placeholderView = (TextView) findView(R.id.item_placeholder);
            priceView = (TextView) findView(R.id.item_price);
            promoPriceView = (TextView) findView(R.id.item_priceWithPromo);
            imageView = (ImageView) findView(R.id.item_image);
            orderButton = (ImageButton) findView(R.id.item_orderButton);
            itemLayout = findView(R.id.itemLayout);
            descriptionLayout = findView(R.id.item_descriptionLayout);
            descriptionView = (TextView)findView(R.id.item_description);
            stopLabel = findView(R.id.stop_label);
            // The same click and long-click listeners go on both the whole row and the order
            // button, so either one adds the item or toggles its stopped state.
            View.OnLongClickListener listener = (v) -> {
                return onItemLongClicked(v);
            };
            View.OnClickListener clickListener = (v) -> {
                onItemClicked(v);
            };
            if (orderButton != null) {
                orderButton.setOnLongClickListener(listener);
                orderButton.setOnClickListener(clickListener);
            }
            itemView.setOnClickListener(clickListener);

            itemView.setOnLongClickListener(listener);

            if (infoButton != null) {
                infoButton.setOnClickListener((v) -> {
                    onInfoClicked(v);
                });
            }
        }

        private boolean onItemLongClicked(View v) {
            // toggle stop item state
            return toggleStopped();
        }

        /**
         * When the host activity supplies a kiosk image loader, the item's image is loaded first,
         * using the placeholder letter as fallback text. Then one unit is added to the order; the
         * emitted Boolean is ignored and errors are logged.
         */
        private void onItemClicked(View v) {
            com.ixtavex.ypos.terminal.kiosk.images.ImageLoader imageLoader = getKioskHost();
            if (imageLoader != null) {
                imageLoader.loadImage(menuItem.image, this.imageView, String.valueOf(this.placeholderView.getText()));
            }

            adapter3.store.addItemWithQuantity(menuItem, 1)
                    .subscribe(MenuItemHolder::discardFlag, AppLogger::logException);
        }

        /**
         * Same image step as a tap, but the item goes through addMenuItem instead of the fixed
         * quantity of one.
         */
        private void onInfoClicked(View v) {
            com.ixtavex.ypos.terminal.kiosk.images.ImageLoader imageLoader = getKioskHost();
            if (imageLoader != null) {
                imageLoader.loadImage(menuItem.image, this.imageView, String.valueOf(this.placeholderView.getText()));
            }

            adapter3.store.addMenuItem(menuItem);
        }

        /**
         * Returns null unless the fragment's activity implements ImageLoaderProvider; both callers
         * skip image loading in that case.
         */
        private com.ixtavex.ypos.terminal.kiosk.images.ImageLoader getKioskHost() {
            FragmentActivity activity = adapter3.fragment.getActivity();
            if (activity instanceof ImageLoaderProvider) {
                return ((ImageLoaderProvider) activity).getImageLoader();
            } else {
                return null;
            }
        }

        /**
         * The stopped flag, id and item are captured before the asynchronous request. The callback
         * then acts on the item pressed, even if this holder has since been rebound to another
         * row. Returning true consumes the long click.
         */
        private boolean toggleStopped() {
            final boolean wasStopped = menuItem.isStopped;
            final String itemId = menuItem.menuItemId;
            final MenuItem item = menuItem;
            adapter3.store.requestAuthorization(wasStopped, itemId,
                    (status) -> { onStopToggled(item, wasStopped, status);
            });
            return  true;
        }

        /**
         * The response is not inspected: the flag is flipped, the visible row re-rendered and the
         * change stored in the menu repository under the current store's id.
         */
        private void onStopToggled(MenuItem item, boolean wasStopped, BaseResponse status) {
            item.isStopped = !wasStopped;
            adapter3.updateMenuItem(item);
            adapter3.store.getMenuRepository().updateMenuItem(item, adapter3.store.getStore().id);
        }

        @Override
        public void bind(ListEntry entry) {
            super.bind(entry);
            menuItem = entry.menuItem;
            render();
        }

        /**
         * The placeholder shows the first character of the label. The price text is either the
         * open-price string or the formatted price, and a "+" is appended when the item has
         * modifiers, so a formatted price P becomes P+.
         */
        private void render() {
            String label = menuItem.getNameAndUom(adapter3.seatsEnabled);
            labelView.setText(label);
            placeholderView.setText(label.substring(0, 1));
            String priceString;
            if (promoPriceView != null) {
                // The promo price view is hidden on every render.
                promoPriceView.setVisibility(View.GONE);
            }
            if (menuItem.isOpenPrice) {
                priceString = itemView.getContext().getString(R.string.open_price);
            } else {
                priceString = Formatter.formatAmount(menuItem.price);
            }
            if (menuItem.hasModifiers())
                priceString = priceString + "+";
            priceView.setText(priceString);


            if (descriptionView != null) {
                // Builds a line such as the SKU label followed by the sku value, then a space,
                // then the UPC label and the upc value. When both are empty the view is hidden.
                // When descriptions are off, the view is left as it was.
                if (DeviceUtils.showDescriptions()) {
                    String description = "";
                    if (!Utilities.isEmptyText(menuItem.sku))
                        description = DeviceUtils.getString(R.string.sku) + " " + menuItem.sku;
                    if (!Utilities.isEmptyText(menuItem.upc)) {
                        if (!description.isEmpty())
                            description += " ";
                        description += DeviceUtils.getString(R.string.upc) + " " + menuItem.upc;
                    }
                    if (description.isEmpty())
                        descriptionView.setVisibility(View.GONE);
                    else {
                        descriptionView.setVisibility(View.VISIBLE);
                        descriptionView.setText(description);
                    }
                }
            }

            if (menuItem.image != null && menuItem.image.imageId != null) {
                // Before layout the measured width is 0, so a fixed width of 120 is requested and
                // the third argument becomes true. Kiosk builds round the corners by 10, and other
                // builds by 0.
                boolean setWidth = imageView.getMeasuredWidth() > 0;
                int corners = BuildFlags.isKiosk() ? 10 : 0;
                ImageLoader.getCroppedImage(menuItem.image.imageId,
                                setWidth ? imageView.getMeasuredWidth() : 120,
                                !setWidth)
                        .placeholder(R.color.transparent)
                        .transform(new RoundedCornersTransformation(corners))
                        .error(R.color.transparent)
                        .into(imageView);
            } else {
                // Items without an image id get a rounded placeholder drawable so a recycled view
                // does not keep another item's picture.
                ImageLoader.getPicasso().load(R.drawable.rounded_background_placeholder_10)
                        .placeholder(R.color.transparent)
                        .into(imageView);
            }

            // The label is touched only when its current visibility differs from the stopped flag,
            // so repeated renders don't restart animations.
            int vis = menuItem.isStopped ? View.VISIBLE : View.GONE;

            if (vis != stopLabel.getVisibility()) {
                if (animateChanges) {
                    if (vis == View.GONE) {
                        stopLabel.setVisibility(View.VISIBLE);
                        // Hiding fades alpha to 0 and sets GONE only when the fade ends; showing
                        // makes the view visible first so the fade to 1 can be seen.
                        stopLabel.animate().alpha(0f)
                                .withEndAction(() -> {
                                    hideStopLabel();
                                })
                                .start();
                    } else {
                        stopLabel.setVisibility(View.VISIBLE);
                        stopLabel.animate().alpha(1f).start();
                    }
                } else {
                    // Alpha is reset because an earlier animated hide leaves it at 0, which would
                    // keep a shown label invisible.
                    stopLabel.setAlpha(1f);
                    stopLabel.setVisibility(vis);
                }

                // The order button icon switches only inside this change check, together with the
                // label.
                if (orderButton != null) {
                    orderButton.setImageResource(menuItem.isStopped
                            ? R.drawable.ic_stopped_item : R.drawable.ic_add_to_cart);
                }
            }
            // Only the render started by updateMenuItem animates; binds from scrolling switch
            // instantly.
            animateChanges = false;
        }

        private void hideStopLabel() {
            stopLabel.setVisibility(View.GONE);
        }

        /**
         * Used as the success callback so the result of addItemWithQuantity is ignored.
         */
        private static void discardFlag(Boolean b){}
    }

    /**
     * Hosts the seats view, inflated lazily from a ViewStub. It supplies that view with the
     * fragment's observers manager and the adapter's store through SeatsHost.
     */
    public static class SeatsEntryHolder extends EntryViewHolder implements SeatsViewHolder.SeatsHost{

        ViewStub seatsStub;
        private SeatsViewHolder seatsHolder;

        SeatsEntryHolder(View itemView, MenuItemAdapter adapter) {
            super(itemView, adapter);
        }

        @Override
        protected void onInit() {
            super.onInit();
            seatsStub = (ViewStub) findView(R.id.seats_stub);
        }

        @Override
        public void bind(ListEntry entry) {
            // The seats row has no menu item, so binding just syncs the seats view with the
            // store's takeaway state.
            updateSeats();
        }


        private void updateSeats() {
            // Seats are shown only when the store reports takeaway.
            boolean showSeats = adapter.store.isTakeaway();
            // the seats view is only inflated once it has to be shown
            if (!showSeats && seatsHolder == null) {
                return;
            }
            if (seatsHolder == null) {
                seatsHolder = new SeatsViewHolder(seatsStub.inflate(), this);
                seatsHolder.resetTopMargin();
            }
            // Show or hide only on a real change of visibility. If the seats are already visible
            // and should stay so, their contents are refreshed instead; if they are hidden and
            // should stay hidden, nothing happens.
            boolean shouldHide = !showSeats && (seatsHolder.getVisibility() != View.GONE);
            boolean shouldShow = showSeats && (seatsHolder.getVisibility() == View.GONE);
            if (shouldShow || shouldHide) {
                if (shouldHide) {
                    seatsHolder.hide();
                } else {
                    seatsHolder.show();
                }
            } else if (showSeats) {
                seatsHolder.scheduleRefresh();
            }
        }

        @Override
        public ObserversManager getObserversManager() {
            return adapter.fragment.getObserversManager();
        }

        @Override
        public OrderMakerContract getOrderMaker() {
            return adapter.store;
        }
    }

}

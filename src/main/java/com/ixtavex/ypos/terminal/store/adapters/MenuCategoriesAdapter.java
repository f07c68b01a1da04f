/*
 * Feeds the order maker's category list. It shows the menu categories and, on non-tablet devices,
 * a row each for seats, customer, notes, and optionally store and table, placed ahead of them. An
 * optional back item comes after the categories. setCategories rebuilds the item list,
 * getItemViewType turns each item into its ItemType ordinal, and createItemHolder turns that id
 * back into a layout and a holder subclass. Every holder reads and writes the order presenter
 * taken from the fragment. Change notifications for that presenter re-bind only the matching
 * chooser row.
 */
package com.ixtavex.ypos.terminal.store.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.RequestCreator;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder;
import com.ixtavex.ypos.terminal.common.misc.RoundedCornersTransformation;
import com.ixtavex.ypos.terminal.common.misc.ListItemViews;
import com.ixtavex.ypos.terminal.common.misc.SelectionHelper;
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder;
import com.ixtavex.ypos.terminal.common.text.TypefaceCache;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.CollectionUtils;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.ImageLoader;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ObserversManager;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.common.views.SquareFrameByWidthLayout;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.MenuCategory;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.store.OrderMakerContract;
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity;
import com.ixtavex.ypos.terminal.store.fragments.MenuCategoriesFragment;
import com.ixtavex.ypos.terminal.store.misc.SeatsViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Raw RecyclerView.Adapter that also observes NotificationCenter; every holder it creates extends
 * ItemViewHolder, so binding can cast without checking.
 */
public class MenuCategoriesAdapter extends RecyclerView.Adapter implements NotificationCenter.NotificationObserver {
    /**
     * Taken from the fragment once, in the constructor, and used to inflate every item layout.
     */
    Context context;
    private final MenuCategoriesFragment fragment;
    /**
     * Order is significant: chooser rows first, then one entry per category, then the optional
     * back item; span sizes and notifyTypeChanged both index into this list.
     */
    private List<AdapterItem> items;
    /**
     * Presenter shared with every holder through ItemViewHolder.order; notifications are matched
     * against it by identity.
     */
    private OrderMakerContract order;
    /**
     * Non-null only between attach and detach; createItemHolder and columnWidth dereference it,
     * while refreshSelection and refreshSeats do nothing when it is null.
     */
    private RecyclerView recyclerView;
    /**
     * Read only in the CategoryViewHolder constructor, so changing it affects only holders created
     * afterwards.
     */
    private boolean squareItems;
    /**
     * Written by StoreViewHolder on each bind from order.canSelectStore().
     */
    private boolean enabled;
    /**
     * Fixed at construction; a back item is added only when this is true and the presenter reports
     * a parent category.
     */
    private final boolean showBack;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemHolder returns ItemType.getViewHolder results, all of
        // which are ItemViewHolder subclasses.
        bindItem((ItemViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * Observers are registered only on non-tablet devices, because only there does setCategories
     * add the chooser rows those notifications refresh.
     */
    public MenuCategoriesAdapter(MenuCategoriesFragment fragment, boolean showBack) {
        this.fragment = fragment;
        this.showBack = showBack;
        items = new ArrayList<>();
        context = fragment.getContext();
        order = OrderMakerActivity.presenterOf(fragment);
        if (!DeviceUtils.isTablet()) {
            fragment.observe(this, NotificationCenter.customerChanged,
                    NotificationCenter.generalNotesChanged, NotificationCenter.paymentNotesChanged,
                    NotificationCenter.storeChanged, NotificationCenter.storeSelectionChanged,
                    NotificationCenter.seatsChanged,
                    NotificationCenter.tableChanged);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // With a grid, each category takes one column and every other row spans the full width;
        // for example, with span count 3, categories fill three per row while seats, customer or
        // back each take a whole row.
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    final AdapterItem item = items.get(position);
                    return  item.type == ItemType.CATEGORY ? 1 : gridLayoutManager.getSpanCount();
                }
            });
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    @Override
    public int getItemCount() {
        // items is always assigned a list here, so the null branch only guards against an empty
        // adapter.
        return items == null ? 0 : items.size();
    }


    public void bindItem(ItemViewHolder holder, int position) {
        holder.setItem(items.get(position));
    }

    public ItemViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the ordinal produced by getItemViewType, so getById maps it back to the same
        // constant.
        final ItemType type = ItemType.getById(viewType);

        int layoutId;
        // Category layout choice: grid on a tablet with span count 1 keeps the match_parent
        // (kiosk) or 172 layout; grid on a tablet with more columns uses the 105 square layout
        // (rounded in kiosk); grid on a phone uses store_li_menu_category; a non-grid manager uses
        // the 105 variant. CATEGORY's own layoutRes is never used.
        if (type == ItemType.CATEGORY) {
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                layoutId = BuildFlags.isKiosk() ? R.layout.store_li_menu_category_tablet_match_parent : R.layout.store_li_menu_category_tablet_172;
                final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                final int spanCount = gridLayoutManager.getSpanCount();
                final int layoutIdSquare = BuildFlags.isKiosk() ? R.layout.store_li_menu_category_tablet_rounded_105 : R.layout.store_li_menu_category_tablet_105;
                if (DeviceUtils.isTablet()) {
                    if (spanCount != 1) {
                        layoutId = layoutIdSquare;
                    }
                } else {
                    layoutId = R.layout.store_li_menu_category;
                }
            } else {
                layoutId = BuildFlags.isKiosk() ? R.layout.store_li_menu_category_tablet_rounded_105 : R.layout.store_li_menu_category_tablet_105;
            }
        } else {
            layoutId = type.layoutRes;
        }

        // Inflated without attaching to the parent; RecyclerView adds the view itself when it lays
        // out the holder.
        return type.getViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false), this);
    }


    /**
     * Matches the category layouts above: 172 dp for a single-column grid, otherwise 105 dp,
     * converted to pixels; BackViewHolder uses it so the back tile is the same width as a category
     * tile.
     */
    private int columnWidth() {
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        final float size = layoutManager instanceof GridLayoutManager && ((GridLayoutManager) layoutManager).getSpanCount() == 1 ? 172 : 105;
        return DeviceUtils.dpToPx(size);
    }

    @Override
    public int getItemViewType(int position) {
        // Ordinals serve as view type ids, which stay consistent because getById indexes the same
        // values() order.
        return items.get(position).type.ordinal();
    }

    /**
     * Updates the border of on-screen category holders in place instead of re-binding them, so
     * setItem does not reload their images; holders bound later pick up the selection through
     * setItem.
     */
    public void refreshSelection() {
        if (recyclerView != null) {
            final int childCount = recyclerView.getChildCount();
            for (int index = 0; index < childCount; ++index) {
                final View view = recyclerView.getChildAt(index);
                final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                if (holder instanceof CategoryViewHolder) {
                    ((CategoryViewHolder) holder).updateSelection();
                }
            }
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // Every case except seatsChanged checks that the first argument is this adapter's
        // presenter, so events from other orders are ignored; both notes events refresh the single
        // NOTES row.
        if (id == NotificationCenter.customerChanged && args[0] == order) {
            notifyTypeChanged(ItemType.CUSTOMER);
        } else if (id == NotificationCenter.seatsChanged) {
            notifyTypeChanged(ItemType.SEATS);
        } else if (id == NotificationCenter.generalNotesChanged && args[0] == order) {
            notifyTypeChanged(ItemType.NOTES);
        } else if (id == NotificationCenter.paymentNotesChanged && args[0] == order) {
            notifyTypeChanged(ItemType.NOTES);
        } else if ((id == NotificationCenter.storeChanged || id == NotificationCenter.storeSelectionChanged) && args[0] == order) {
            notifyTypeChanged(ItemType.STORE);
        } else if (id == NotificationCenter.tableChanged && args[0] == order) {
            notifyTypeChanged(ItemType.TABLE);
        }
    }

    /**
     * Refreshes only the first item of the given type; setCategories adds each chooser type at
     * most once, and when the type is absent (tablet, or table disabled) nothing is notified.
     */
    private void notifyTypeChanged(ItemType type) {
        for (int index = 0; index < items.size(); ++index) {
            if (items.get(index).type == type) {
                notifyItemAt(index);
                break;
            }
        }
    }

    private void notifyItemAt(int index) {
        notifyItemChanged(index);
    }

    /**
     * Calls updateSeats directly on visible seats holders without notifying the adapter, so the
     * seats panel is refreshed without a re-bind.
     */
    public void refreshSeats() {
        if (recyclerView != null) {
            final int childCount = recyclerView.getChildCount();
            for (int index = 0; index < childCount; ++index) {
                final View view = recyclerView.getChildAt(index);
                final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                if (holder instanceof SeatsItemViewHolder) {
                    ((SeatsItemViewHolder) holder).updateSeats();
                }
            }
        }
    }

    /**
     * Seats are refreshed in place while the table row is re-bound through the adapter.
     */
    public void refreshAll() {
        refreshSeats();
        notifyTypeChanged(ItemType.TABLE);
    }

    /**
     * Must be set before category holders are created to take effect.
     */
    public void setSquareItems(boolean squareItems) {
        this.squareItems = squareItems;
    }

    /**
     * Example on a phone with multi-store off, tables on, three categories and a parent available
     * with showBack: seats, customer, notes, table, the three categories, back, for eight items.
     */
    public void setCategories(List<MenuCategory> categories) {
        // A new list replaces the old one instead of being cleared, then notifyDataSetChanged
        // makes RecyclerView re-read it.
        items = new ArrayList<>();
        final boolean isTablet = DeviceUtils.isTablet();
        if (!isTablet) {
            items.add(new AdapterItem(ItemType.SEATS));
            items.add(new AdapterItem(ItemType.CUSTOMER));
            if (AppSettings.isMultiStoreEnabled()) {
                items.add(new AdapterItem(ItemType.STORE));
            }
            items.add(new AdapterItem(ItemType.NOTES));
            if (order.isTableEnabled()) {
                items.add(new AdapterItem(ItemType.TABLE));
            }
        }
        for (MenuCategory category : categories) {
            items.add(new AdapterItem(category));
        }
        // On a tablet the first category is selected automatically when nothing is selected yet;
        // an empty list selects nothing.
        if (isTablet && !CollectionUtils.isEmpty(categories) && order.getSelectedCategory() == null) {
            order.selectCategory(categories.get(0));
        }
        // The back item is always appended after the categories, so it is the last item when
        // present.
        if (showBack && order.hasParentCategory(categories)) {
            items.add(new AdapterItem(ItemType.CATEGORY_BACK));
        }
        notifyDataSetChanged();
        AppLogger.debug("MenuCategoriesAdapter", "setItems, newSize=" + getItemCount());
    }

    /**
     * Each constant pairs a default layout with the holder class that binds it; the chooser types
     * share one vertical chooser layout.
     */
    enum ItemType {
        CATEGORY(R.layout.ordermaker_li_order_item) {
            @Override
            ItemViewHolder getViewHolder(View view, MenuCategoriesAdapter adapter) {
                return new CategoryViewHolder(view, adapter);
            }
        },
        CATEGORY_BACK(R.layout.ordermaker_li_back) {
            @Override
            ItemViewHolder getViewHolder(View view, MenuCategoriesAdapter adapter) {
                return new BackViewHolder(view, adapter);
            }
        },
        STORE(R.layout.order_li_chooser_vertical) {
            @Override
            ItemViewHolder getViewHolder(View view, MenuCategoriesAdapter adapter) {
                return new StoreViewHolder(view, adapter);
            }
        },
        CUSTOMER(R.layout.order_li_chooser_vertical) {
            @Override
            ItemViewHolder getViewHolder(View view, MenuCategoriesAdapter adapter) {
                return new CustomerViewHolder(view, adapter);
            }
        },
        NOTES(R.layout.order_li_chooser_vertical) {
            @Override
            ItemViewHolder getViewHolder(View view, MenuCategoriesAdapter adapter) {
                return new NotesViewHolder(view, adapter);
            }
        },
        TABLE(R.layout.order_li_chooser_vertical) {
            @Override
            ItemViewHolder getViewHolder(View view, MenuCategoriesAdapter adapter) {
                return new TableViewHolder(view, adapter);
            }
        },
        SEATS(R.layout.ordermaker_li_seats_holder) {
            @Override
            ItemViewHolder getViewHolder(View view, MenuCategoriesAdapter adapter) {
                return new SeatsItemViewHolder(view, adapter);
            }
        };
        private final int layoutRes;
        /**
         * Cached so getById does not copy the values array on every holder creation.
         */
        private static ItemType cValues[] = ItemType.values();

        /**
         * No bounds check: an id outside the constants' ordinals throws
         * ArrayIndexOutOfBoundsException.
         */
        public static ItemType getById(int id) {
            return cValues[id];
        }

        ItemType(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        abstract ItemViewHolder getViewHolder(View view, MenuCategoriesAdapter adapter);
    }

    /**
     * category is set only for CATEGORY items and stays null for every other type.
     */
    public class AdapterItem {
        public ItemType type;
        public MenuCategory category;

        public AdapterItem(MenuCategory category) {
            this.type = ItemType.CATEGORY;
            this.category = category;
        }

        public AdapterItem(ItemType type) {
            this.type = type;
        }
    }

    /**
     * Base holder giving each subclass the adapter and its presenter; subclasses override setItem
     * to fill their views from the presenter.
     */
    public static abstract class ItemViewHolder extends BaseViewHolder {

        protected final MenuCategoriesAdapter adapter;
        protected final OrderMakerContract order;
        protected AdapterItem item;

        public ItemViewHolder(View view, MenuCategoriesAdapter adapter) {
            super(view);
            this.adapter = adapter;
            this.order = adapter.order;
        }

        /**
         * Only TableViewHolder and BackViewHolder call this from their overrides, so item is
         * stored only in those holders.
         */
        public void setItem(AdapterItem item) {
            this.item = item;
        }
    }

    public static class CategoryViewHolder extends ItemViewHolder {
        ImageView image;
        TextView label;
        TextView placeholderText;
        View selectedBorder;
        private MenuCategory category;

        public CategoryViewHolder(View view, MenuCategoriesAdapter adapter) {
            super(view, adapter);
            // Square mode turns off the square-by-width frame and sets the height to half the
            // laid-out width, for example a width of 210 px gives a height of 105 px.
            if (adapter.squareItems) {
                if (view instanceof SquareFrameByWidthLayout) {
                    ((SquareFrameByWidthLayout) view).setPreventSquare(true);
                }
                final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = layoutParams.width / 2;
                view.setLayoutParams(layoutParams);
            }
            view.setOnClickListener(v -> onItemClicked(v));
        }

        /**
         * Selects the category from the most recent bind, so a recycled holder always selects what
         * it currently shows.
         */
        private void onItemClicked(View v) {
            order.selectCategory(category);
        }


        @Override
        protected void onInit() {
            label = (TextView) findView(R.id.category_Label);
            image = (ImageView) findView(R.id.category_Image);
            placeholderText = (TextView) findView(R.id.category_placeholderText);
            selectedBorder = findView(R.id.selected_border);
        }

        @Override
        public void setItem(AdapterItem item) {
            category = item.category;
            label.setText(category.name);
            // Shows the first character of the name as placeholder text, which requires a
            // non-null, non-empty name.
            placeholderText.setText(category.name.substring(0, 1));
            if (category.image != null && category.image.imageId != null) {
                // Uses the measured image width once the view has been laid out, otherwise 120 px
                // on a tablet or 180 px on a phone; the last argument is true exactly when that
                // fallback is used.
                final boolean hasMeasuredWidth = image.getMeasuredWidth() > 0;
                final RequestCreator request = ImageLoader.getCroppedImage(category.image.imageId, hasMeasuredWidth ? image.getMeasuredWidth() : DeviceUtils.isTablet() ? 120 : 180, !hasMeasuredWidth).placeholder(R.color.transparent);
                // In kiosk builds the loaded image gets rounded corners.
                if (BuildFlags.isKiosk()) {
                    request.transform(new RoundedCornersTransformation(10));
                }
                // Load errors leave a transparent image so the placeholder text stays visible.
                request.error(R.color.transparent).into(image);
            } else {
                // Without an image, a placeholder is still loaded into the view, which replaces
                // any pending Picasso request left by the holder's previous category.
                final int placeholderResource = BuildFlags.isKiosk() ? R.drawable.rounded_background_placeholder_10 : R.color.transparent;
                ImageLoader.getPicasso().load(placeholderResource).placeholder(R.color.transparent).into(image);
            }
            updateSelection();
        }

        /**
         * Returns early when no border view was found, so layouts without a selected_border simply
         * show no selection.
         */
        private void updateSelection() {
            if (selectedBorder == null) {
                return;
            }
            if (order.isCategorySelected(category)) {
                selectedBorder.setVisibility(View.VISIBLE);
            } else {
                selectedBorder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hosts the seats panel, which is inflated lazily from a ViewStub the first time it is needed.
     */
    public static class SeatsItemViewHolder extends ItemViewHolder implements SeatsViewHolder.SeatsHost {
        ViewStub seatsStub;

        private SeatsViewHolder seatsHolder;

        public SeatsItemViewHolder(View view, MenuCategoriesAdapter adapter) {
            super(view, adapter);
        }

        @Override
        protected void onInit() {
            super.onInit();
            seatsStub = (ViewStub) findView(R.id.seats_stub);
        }

        @Override
        public void setItem(AdapterItem item) {
            updateSeats();
        }

        /**
         * Cases: not takeaway and never inflated does nothing; takeaway the first time inflates,
         * then shows; later, visibility is switched when the takeaway state changes; takeaway
         * while already visible schedules a refresh.
         */
        private void updateSeats() {
            final boolean deliveryOrTakeaway = adapter.fragment.getOrderMaker().isTakeaway();
            if (!deliveryOrTakeaway && seatsHolder == null) {
                return;
            }
            if (seatsHolder == null) {
                // Inflating only while seatsHolder is null keeps the stub from being inflated
                // twice, which ViewStub does not allow.
                seatsHolder = new SeatsViewHolder(seatsStub.inflate(), this);
                seatsHolder.resetTopMargin();
            }
            final boolean show = deliveryOrTakeaway && seatsHolder.getVisibility() == View.GONE;
            final boolean hide = !deliveryOrTakeaway && seatsHolder.getVisibility() != View.GONE;
            if (show || hide) {
                if (hide) {
                    seatsHolder.hide();
                } else {
                    seatsHolder.show();
                }
            } else if (deliveryOrTakeaway) {
                seatsHolder.scheduleRefresh();
            }
        }

        /**
         * SeatsHost callbacks let the seats panel reach the fragment's order maker and observers
         * manager.
         */
        @Override
        public OrderMakerContract getOrderMaker() {
            return adapter.fragment.getOrderMaker();
        }

        @Override
        public ObserversManager getObserversManager() {
            return adapter.fragment.getObserversManager();
        }
    }

    /**
     * Chooser row for the table, always highlighted while tables are enabled.
     */
    public static class TableViewHolder extends ChooserViewHolder {
        public TableViewHolder(View view, MenuCategoriesAdapter adapter) {
            super(view, adapter);
            icon.setImageResource(DeviceUtils.isTablet() ? R.drawable.ic_table_24 : R.drawable.ic_table_18);
            title.setText(R.string.table);
            view.setOnClickListener(v -> onTableClicked(v));
        }

        private void onTableClicked(View v) {
            order.selectTable();
        }

        @Override
        public void setItem(AdapterItem item) {
            super.setItem(item);
            // Hides the row when tables are turned off after the list was built, since the TABLE
            // item stays in the list until setCategories runs again.
            if (!order.isTableEnabled()) {
                itemView.setVisibility(View.GONE);
            } else {
                itemView.setVisibility(View.VISIBLE);
                setHighlighted(true);

                final FloorTable table = order.getFloorTable();
                if (table != null) {
                    // With a table chosen its description is shown; otherwise the text depends on
                    // the highlight state just set.
                    details.setText(Formatter.describeTable(table, itemView.getResources()));
                } else {
                    details.setText(isHighlighted() ? R.string.select_table : R.string.no_table);
                }
            }
        }
    }

    /**
     * Chooser row for order-level notes, showing general and payment notes together.
     */
    public static class NotesViewHolder extends ChooserViewHolder {
        public NotesViewHolder(View view, MenuCategoriesAdapter adapter) {
            super(view, adapter);
            icon.setImageResource(DeviceUtils.isTablet() ? R.drawable.ic_comment_24 : R.drawable.ic_notes_18);
            title.setText(R.string.notes);
            itemView.setOnClickListener(v -> openNotes(adapter, v));
            setHighlighted(true);
        }

        private static void openNotes(MenuCategoriesAdapter adapter, View v) {
            // Passing null edits the order-level note rather than an item's note, matching the
            // null lookups in setItem.
            adapter.order.editNote(null);
        }

        @Override
        public void setItem(AdapterItem item) {
            // The casts select the OrderItem overloads; null asks for order-level notes.
            final String generalNotes = order.getPrivateNote((OrderItem) null);
            final String paymentNotes = order.getNote((OrderItem) null);
            // Highlighted when the order is editable or has any note; for example, a read-only
            // order with no notes is not highlighted and shows no_notes.
            setHighlighted(!order.isReadOnly() || !CollectionUtils.isEmptyText(generalNotes) || !CollectionUtils.isEmptyText(paymentNotes));
            final boolean hasNotes = !TextUtils.isEmpty(generalNotes) || !TextUtils.isEmpty(paymentNotes);
            if (hasNotes) {
                // Two lines when both notes exist, otherwise one.
                details.setMaxLines(TextUtils.isEmpty(generalNotes) || TextUtils.isEmpty(paymentNotes) ? 1 : 2);
                SpannableTextBuilder text = new SpannableTextBuilder();
                if (!CollectionUtils.isEmptyText(generalNotes)) {
                    // General notes are drawn in black and followed by a newline, then payment
                    // notes in the markup_fill colour; each span is pushed and popped around its
                    // own text.
                    text = text.pushSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(), "sans-serif-medium", Typeface.NORMAL, R.color.text_black));
                    text = text.append(generalNotes);
                    text = text.popSpan();
                    text = text.append("\n");
                }
                if (!CollectionUtils.isEmptyText(paymentNotes)) {
                    text = text.pushSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(), "sans-serif-medium", Typeface.NORMAL, R.color.markup_fill));
                    text = text.append(paymentNotes);
                    text = text.popSpan();
                }
                details.setText(text.build());
            } else {
                details.setText(isHighlighted() ? R.string.notes_hint : R.string.no_notes);
            }
            // On tablets the icon turns red when any note exists.
            if (DeviceUtils.isTablet()) {
                icon.setImageResource(hasNotes ? R.drawable.ic_comment_red_24 : R.drawable.ic_comment_24);
            }
        }


    }

    /**
     * Chooser row for the customer, always highlighted from construction.
     */
    public static class CustomerViewHolder extends ChooserViewHolder {
        public CustomerViewHolder(View view, MenuCategoriesAdapter adapter) {
            super(view, adapter);
            icon.setImageResource(DeviceUtils.isTablet() ? R.drawable.ic_customer_24 : R.drawable.ic_customer_18);
            title.setText(R.string.customer);
            itemView.setOnClickListener(v -> openCustomer(adapter, v));
            setHighlighted(true);
        }

        private static void openCustomer(MenuCategoriesAdapter adapter, View v) {
            adapter.order.chooseCustomer();
        }

        @Override
        public void setItem(AdapterItem item) {
            final Customer customer = order.getCustomer();
            final boolean hasCustomer = customer != null;
            if (hasCustomer) {
                // Shows the customer's full name or phone as provided by getFullNameOrPhoneSafe.
                details.setText(customer.getFullNameOrPhoneSafe());
            } else {
                details.setText(isHighlighted() ? R.string.select_customer : R.string.no_customer);
            }
        }
    }

    /**
     * Chooser row for the store, present only when multi-store is enabled.
     */
    public static class StoreViewHolder extends ChooserViewHolder {
        public StoreViewHolder(View view, MenuCategoriesAdapter adapter) {
            super(view, adapter);
            icon.setImageResource(R.drawable.ic_store_18);
            title.setText(R.string.store);
            itemView.setOnClickListener(v -> openStore(adapter, v));
        }

        private static void openStore(MenuCategoriesAdapter adapter, View v) {
            adapter.order.selectStore();
        }


        @Override
        public void setItem(AdapterItem item) {
            final Store store = order.getStore();
            // Records in the adapter whether the store can be changed, and highlights the row on
            // the same condition.
            adapter.enabled = order.canSelectStore();
            setHighlighted(adapter.enabled);
            if (store != null) {
                details.setText(store.getNameSafe());
            } else {
                details.setText(R.string.select_store);
            }
        }
    }

    /**
     * Shared base for the chooser rows; it exposes its views through ListItemViews so
     * SelectionHelper can draw the highlight.
     */
    public static class ChooserViewHolder extends ItemViewHolder implements ListItemViews {

        private final SelectionHelper selectionHelper;

        public ImageView icon;
        public TextView title;
        public TextView details;
        public ViewStub selectionStub;

        public ChooserViewHolder(View view, MenuCategoriesAdapter adapter) {
            super(view, adapter);
            selectionHelper = new SelectionHelper(this);
        }

        @Override
        protected void onInit() {
            icon = (ImageView) findView(R.id.icon);
            title = (TextView) findView(R.id.title);
            details = (TextView) findView(R.id.details);
            selectionStub = (ViewStub) findView(R.id.selection_decorator_stub);
        }

        /**
         * Highlighting is delegated to SelectionHelper, and isHighlighted reads the state back
         * from it.
         */
        protected void setHighlighted(boolean highlighted) {
            selectionHelper.setSelected(highlighted);
        }

        protected boolean isHighlighted() {
            return selectionHelper.isSelected();
        }

        @Override
        public ImageView getIcon() {
            return icon;
        }

        @Override
        public TextView getTitleView() {
            return title;
        }


        @Override
        public TextView getSubtitleView() {
            return details;
        }

        @Override
        public ViewStub getStub() {
            return selectionStub;
        }

        @Override
        public View getContentView() {
            return itemView;
        }


        /**
         * Chooser rows always use the normal, non-inverted style.
         */
        @Override
        public boolean isInverted() {
            return false;
        }
    }

    /**
     * Back tile sized as a square of the category column width, calling the presenter to open the
     * parent category.
     */
    public static class BackViewHolder extends ItemViewHolder {
        private boolean clicked;

        public BackViewHolder(View view, MenuCategoriesAdapter adapter) {
            super(view, adapter);
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = adapter.columnWidth();
            layoutParams.height = layoutParams.width;
            view.setOnClickListener(v -> onBackClicked(v));
        }

        private void onBackClicked(View v) {
            // ignore repeated taps until the item is bound again
            if (clicked) {
                return;
            }
            // The flag is set before the call, so a second tap that arrives during
            // openParentCategory is ignored.
            clicked = true;
            order.openParentCategory();
        }

        @Override
        public void setItem(AdapterItem item) {
            super.setItem(item);
            // A rebind, such as after setCategories notifies the data set change, clears the flag
            // so the tile can be tapped again.
            clicked = false;
        }
    }

}

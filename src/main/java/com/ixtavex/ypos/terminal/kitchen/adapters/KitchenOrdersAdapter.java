/*
 * Feeds a RecyclerView with kitchen orders, one OrderRow per visible order, each drawn as a plain
 * row or as a card with an item grid. setOrders replaces the whole list and mergeOrders updates or
 * prepends rows by orderId, and both end in a full notify. Item-level changes rebind an on-screen
 * holder directly and fall back to notifyItemChanged. Holders read blinkPhase, which a
 * self-rescheduling timer flips every 1500 ms, and they call back into the adapter and the
 * fragment for selection, details, completion and removal. markDestroyed stops the timer, and
 * onDetachedFromRecyclerView stops every walk over on-screen children.
 */
package com.ixtavex.ypos.terminal.kitchen.adapters;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.ItemsGridHelper;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder;
import com.ixtavex.ypos.terminal.common.text.TypefaceCache;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.models.KitchenOrder;
import com.ixtavex.ypos.terminal.core.models.KitchenOrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.ReadyStatus;
import com.ixtavex.ypos.terminal.kitchen.fragments.KitchenOrderListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

import rx.functions.Func2;

public class KitchenOrdersAdapter extends RecyclerView.Adapter {

    private final KitchenOrderListFragment fragment;
    private final KitchenOrderItemsGridAdapter itemsAdapter;
    private final ItemsGridHelper itemsHelper;
    /**
     * Holds only visible orders; setOrders clears and refills this same list instead of replacing
     * it.
     */
    private List<OrderRow> rows = new ArrayList<>(0);
    /**
     * Set by markDestroyed; once true, toggleBlink stops rescheduling itself.
     */
    private boolean detached;
    /**
     * Flipped on each timer tick. Highlighted holders show their plain background when true and
     * the highlight when false, so a highlight blinks with a 3 s period.
     */
    private boolean blinkPhase;
    private RecyclerView recyclerView;
    private final boolean useCardLayout;
    /**
     * Counts card holders created by this adapter; the card constructor increments it and nothing
     * here decreases it.
     */
    private int cardCount;

    public KitchenOrdersAdapter(KitchenOrderListFragment fragment) {
        // Decides both the row type and whether a grid helper exists; see rowType().
        this.useCardLayout = BuildFlags.isUnsetState();
        this.fragment = fragment;
        this.recyclerView = fragment.getRecyclerView();
        setHasStableIds(true);
        itemsAdapter = new KitchenOrderItemsGridAdapter(this);
        // The helper exists exactly when rowType() yields ORDER_CARD, the only holder that uses
        // it, so card holders call it without a null check.
        itemsHelper = !useCardLayout ? new ItemsGridHelper(itemsAdapter) : null;
        // Starts the blink loop at construction. It keeps running until markDestroyed, even while
        // no RecyclerView is attached.
        toggleBlink();
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Repaints blink state and selection each time a holder comes back on screen, since either
        // may have changed while it was off screen without a rebind.
        refreshHolder((OrderRowHolder) holder);
    }

    private void toggleBlink() {
        // Returning before postDelayed is what ends the loop.
        if (detached) return;
        if (recyclerView != null) {
            blinkPhase = !blinkPhase;
            // Only attached holders are repainted; holders off screen catch up in
            // onViewAttachedToWindow.
            for (int i = 0, count = recyclerView.getChildCount(); i < count; i++) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (holder instanceof OrderViewHolder) {
                    ((OrderViewHolder) holder).updateBackground();
                }
            }
        }
        // Reschedules whether or not a RecyclerView was present on this tick.
        ThreadUtils.postDelayed(() -> toggleBlink(), 1500);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);

    }

    public OrderRowHolder inflateHolder(ViewGroup parent, int viewType) {
        // viewType is the OrderRowType id from getItemViewType, so 0 maps back to ORDER and 1 to
        // ORDER_CARD.
        OrderRowType rowType = OrderRowType.findById(viewType);
        // Inflated with attachToRoot false because RecyclerView adds the view itself; the row
        // type's factory picks the holder class.
        return rowType.funcCreate.call(LayoutInflater.from(parent.getContext()).inflate(rowType.layout, parent, false), this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((OrderRowHolder) holder, position);
    }

    public void bindHolder(OrderRowHolder holder, int position) {
        holder.bindRow(rows.get(position));
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Clearing this turns the child walks in toggleBlink, refreshSelection and rebindRow into
        // no-ops.
        this.recyclerView = null;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type.id;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public long getItemId(int position) {
        // Stable ids let RecyclerView keep the same holder for the same order across full
        // notifies; see OrderRow.stableId.
        return rows.get(position).stableId();
    }

    /** Returns the number of hidden orders */
    public int setOrders(List<KitchenOrder> orders) {
        // Replaces the visible rows and returns how many orders were skipped as hidden; for
        // example, orders [A, B(hidden), C] give rows [A, C] and return 1.
        rows.clear();
        String selectedId = fragment.getSelectedOrderId();
        // Stays true until the selected order turns up among the visible ones. If it survives the
        // loop, the fragment's selection is cleared with openOrder(null).
        boolean resetSelection = selectedId != null;
        int hiddenCount = 0;
        List<KitchenOrder> rightToLeft = new ArrayList<>();
        // Reverses the incoming orders when all three conditions hold: prepending each element
        // turns [1, 2, 3] into [3, 2, 1] in a new list.
        if (AppSettings.isKitchenLeftToRight() && !BuildFlags.isUnsetState() && DeviceUtils.isRightToLeft()) {
            for (KitchenOrder order : orders) rightToLeft.add(0, order);
            orders = rightToLeft;
        }
        for (int i = 0, count = orders.size(); i < count; i++) {
            KitchenOrder order = orders.get(i);
            // Hidden orders get no row, so a selected order that is hidden also triggers the
            // selection reset below.
            if (order.isHidden) {
                hiddenCount++;
                continue;
            }
            rows.add(new OrderRow(rowType(), order));
            if (resetSelection && selectedId.equals(order.orderId)) {
                resetSelection = false;
            }
        }
        if (resetSelection) {
            fragment.openOrder(null);
        }
        // Sized from the full list, hidden orders included, not just the rows that were kept.
        itemsAdapter.sizeGrid(orders);
        refresh();
        return hiddenCount;
    }

    public void refreshHolder(OrderRowHolder holder) {
        if (holder instanceof OrderViewHolder) {
            OrderViewHolder orderHolder = (OrderViewHolder) holder;
            orderHolder.updateBackground();
            orderHolder.updateSelection();
        }
    }

    public void refreshSelection() {
        // Only attached holders are updated; the others refresh when they reattach.
        if (recyclerView != null) {
            for (int i = 0, count = recyclerView.getChildCount(); i < count; i++) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (holder instanceof OrderViewHolder) {
                    ((OrderViewHolder) holder).updateSelection();
                }
            }
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void mergeOrders(List<KitchenOrder> orders) {
        // Upserts by orderId. A matching row gets the new KitchenOrder object in place; otherwise
        // a row is prepended. Each new order goes to index 0, so new orders [X, Y] end up as Y, X
        // at the top before any sort.
        for (int i = 0; i < orders.size(); i++) {
            KitchenOrder order = orders.get(i);
            boolean add = true;
            for (int j = 0; j < rows.size(); j++) {
                OrderRow row = rows.get(j);
                if (row.order != null && row.order.orderId.equals(order.orderId)) {
                    row.order = order;
                    add = false;
                    break;
                }
            }
            // Unlike setOrders, nothing here skips hidden orders or checks the selection.
            if (add) {
                rows.add(0, new OrderRow(rowType(), order));
            }
        }
        // Sorting happens only when useCardLayout is true, through compareRows.
        if (useCardLayout) {
            Collections.sort(rows, (r1, r2) -> compareRows(r1, r2));
        }
        notifyDataSetChanged();
    }

    private static int compareRows(OrderRow r1, OrderRow r2) {
        // Rows without an order compare as equal, so the stable list sort keeps their relative
        // place.
        if (r1.order != null && r2.order != null) return KitchenOrder.COMPARATOR_SMART.compare(r1.order, r2.order);
        return 0;
    }

    private OrderRowType rowType() {
        // When useCardLayout is true, rows use the plain ORDER layout; otherwise they use
        // ORDER_CARD, whose holders rely on itemsHelper.
        return useCardLayout ? OrderRowType.ORDER : OrderRowType.ORDER_CARD;
    }

    public void markDestroyed() {
        detached = true;
    }

    public KitchenOrderListFragment getFragment() {
        return fragment;
    }

    public ItemsGridHelper getItemsHelper() {
        return itemsHelper;
    }

    public boolean isCardLayout() {
        return useCardLayout;
    }

    public void hideItem(KitchenOrderItem orderItem) {
        // The item is flagged first, so the rebind below already sees it as hidden.
        orderItem.setHidden();
        OrderRow row = null;
        int position = 0;
        for (int i = 0, count = rows.size(); i < count; i++) {
            row = rows.get(i);
            // Matches the item's transientOrder by reference, not by orderId. A row whose order
            // object was swapped by mergeOrders is therefore not found, and nothing is redrawn.
            if (row.order == orderItem.transientOrder) {
                position = i;
                break;
            }
            // Reset so that row is null after the loop when nothing matched.
            row = null;
        }
        if (row == null) return;
        // An on-screen holder is rebound directly; the notify covers a row that is not currently
        // attached.
        if (rebindRow(row)) return;
        notifyItemChanged(position);
    }

    private boolean rebindRow(OrderRow row) {
        if (recyclerView != null) {
            for (int i = 0, count = recyclerView.getChildCount(); i < count; i++) {
                // The cast holds because every holder this adapter creates extends OrderRowHolder;
                // rows are compared by reference.
                OrderRowHolder holder = (OrderRowHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (holder.row == row) {
                    holder.bindRow(row);
                    return true;
                }
            }
        }
        return false;
    }

    public void removeOrder(KitchenOrder order) {
        OrderRow row = null;
        for (int i = 0, count = rows.size(); i < count; i++) {
            row = rows.get(i);
            // Matches the given order object by reference.
            if (row.order == order) {
                break;
            }
            row = null;
        }
        if (row == null) return;
        int index = rows.indexOf(row);
        if (index != -1) {
            rows.remove(index);
            notifyItemRemoved(index);
        }
        // After the row is removed, the order is handed to the fragment's addOrder.
        fragment.addOrder(row.order);
    }

    /**
     * Reached from a void order's OK tap. The fragment's removeOrder is called even if the row was
     * already gone from rows.
     */
    private void dismissRow(OrderRow row) {
        int index = rows.indexOf(row);
        if (index != -1) {
            rows.remove(index);
            notifyItemRemoved(index);
        }
        fragment.removeOrder(row.order);
    }

    private void hideRow(OrderRow row) {
        // Only flags the order; no notify is sent here, so the row stays on screen until later
        // data is applied.
        row.order.setHidden();
    }

    private void showHiddenRow(OrderRow row) {
        // The order is updated first so that the rebind, or the notify, redraws the card from the
        // updated order.
        row.order.showHiddenItems();
        if (rebindRow(row)) return;
        int index = rows.indexOf(row);
        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    public static abstract class OrderRowHolder extends BaseViewHolder {
        /**
         * Set by bindRow; null until the first bind.
         */
        protected OrderRow row;
        protected final KitchenOrdersAdapter adapter;

        public OrderRowHolder(View itemView, KitchenOrdersAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            // Binding runs before subclass field initializers, so @BindView fields must have no
            // initializer, or it would overwrite the bound view.
            ButterKnife.bind(this, itemView);
        }

        public void bindRow(OrderRow row) {
            this.row = row;
        }
    }

    public static class OrderViewHolder extends OrderRowHolder {
        /**
         * Shared span instances sized relative to the surrounding text: the type line uses 0.85 on
         * cards and 0.80 on plain rows, and long creation times use 0.85.
         */
        public static final RelativeSizeSpan typeSpan = new RelativeSizeSpan(0.85f);
        public static final RelativeSizeSpan smallTypeSpan = new RelativeSizeSpan(0.80f);
        public static final RelativeSizeSpan dateSpan = new RelativeSizeSpan(0.85f);
        public static final RelativeSizeSpan numberSpan = new RelativeSizeSpan(0.85f);
        /**
         * Inflated from voidStub on the first void order and reused afterwards, since a ViewStub
         * can inflate only once.
         */
        ViewGroup voidContainer;
        @BindView(R.id.order_number_label)
        TextView orderNumberLabel;
        @BindView(R.id.icon)
        ImageView icon;
        @BindView(R.id.ready_label)
        TextView readyLabel;
        @BindView(R.id.date_label)
        TextView dateLabel;
        @BindView(R.id.void_stub)
        ViewStub voidStub;
        /**
         * Drawable ids that updateBackground swaps between; currentBackground remembers which one
         * is applied so the non-highlighted path can skip redundant work.
         */
        public int selectedBackground = R.drawable.selectable_transparent_with_selected_state;
        public int newOrderBackground = R.drawable.new_order_background;
        public int oldOrderBackground = R.drawable.old_order_background;
        public int currentBackground = selectedBackground;

        public OrderViewHolder(View itemView, KitchenOrdersAdapter adapter) {
            super(itemView, adapter);
            // Plain rows open the order on tap; the card subclass replaces this listener with its
            // own.
            itemView.setOnClickListener(v -> onOrderClick(adapter, v));
        }

        private void onOrderClick(KitchenOrdersAdapter adapter, View v) {
            adapter.fragment.openOrder(row.order);
        }

        @Override
        public void bindRow(OrderRow row) {
            super.bindRow(row);
            // Runs before the labels are filled so selection matches the new row; it is called
            // again at the end.
            updateSelection();
            Resources r = itemView.getResources();
            KitchenOrder order = row.order;
            orderNumberLabel.setText(r.getString(R.string.number_template, Integer.toString(order.number)));

            icon.setImageResource(getReadyIcon(order));
            if (readyLabel != null) {
                // Shows ready over total, for example 3 / 5, on a background coloured by the
                // order's ready status.
                readyLabel.setText(order.readyItems + " / " + order.totalItems);
                readyLabel.setBackgroundColor(readyLabel.getResources().getColor(order.readyStatus.colorResId));
            }
            SpannableTextBuilder builder = new SpannableTextBuilder();
            DateTime readyTime = order.expected;
            DateTime createdTime = order.created;
            boolean hasReadyTime = readyTime != null;

            String orderTimeLabel = Formatter.formatDateTime(createdTime, true, false, true);
            // The date label gets the delivery-time background only when an expected time exists.
            dateLabel.setBackgroundResource(hasReadyTime ? R.color.delivery_time_bg : R.color.transparent);
            // Without an expected time, the second line shows the short ASAP string.
            String readyTimeLabel = itemView.getContext().getString(R.string.asap_short);
            if (readyTime != null) {
                readyTimeLabel = Formatter.formatDateTime(readyTime, true, false, true);
            }
            // Creation times longer than 10 characters are drawn at 0.85 size, while shorter ones
            // keep full size. The ready time line is always regular sans-serif in black.
            if (orderTimeLabel.length() > 10) {
                builder.pushSpan(this instanceof OrderCardViewHolder ? numberSpan : dateSpan).
                        appendText(orderTimeLabel + "\n").
                        popSpan().
                        pushSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(), "sans-serif", Typeface.NORMAL, R.color.text_black)).
                        appendText(readyTimeLabel + "\n").
                        popSpan();
            } else {
                builder.appendText(orderTimeLabel + "\n").
                        pushSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(), "sans-serif", Typeface.NORMAL, R.color.text_black)).
                        appendText(readyTimeLabel + "\n").
                        popSpan();
            }
            // The third line is bold and reduced. Dine-in orders show the floor plan name, or the
            // on-table string, followed by the table number, with ? when no number is set. Other
            // types show their name resource.
            if (order.type != null) {
                builder.pushSpan(this instanceof OrderCardViewHolder ? typeSpan : smallTypeSpan).
                        pushSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(), "sans-serif", Typeface.BOLD, R.color.text_black));
                if (order.type == OrderType.DINE_IN) {
                    String pl = !Utilities.isEmptyText(order.floorPlanName) ? order.floorPlanName + " " : r.getString(R.string.on_table) + " ";
                    pl += r.getString(R.string.number_template, order.tableNumber != null ? order.tableNumber : "?");
                    builder.appendText(pl);
                }
                else {
                    builder.appendText(r.getString(order.type.nameRes));
                }
            }
            dateLabel.setText(builder.build());

            updateSelection();

            // The void overlay is inflated when first needed and afterwards only shown or hidden.
            if (order.isVoid) {
                if (voidContainer != null) {
                    voidContainer.setVisibility(View.VISIBLE);
                } else {
                    voidContainer = (ViewGroup) voidStub.inflate();
                    voidContainer.findViewById(R.id.void_ok).setOnClickListener(v -> onVoidOkClick(v));
                    // On plain rows the overlay is made non-clickable so it does not consume taps
                    // meant for the row; its OK button keeps its own listener.
                    if (!(this instanceof OrderCardViewHolder)) {
                        voidContainer.setClickable(false);
                        voidContainer.setFocusable(false);
                    }
                }
            } else {
                ViewUtils.hide(voidContainer);
            }
        }

        private void onVoidOkClick(View v) {
            // Acknowledging a void order removes its row through the adapter.
            onRowTapped();
        }

        protected int getReadyIcon(KitchenOrder order) {
            return order.readyStatus.icon30ResId;
        }

        public void updateSelection() {
            if (row == null || row.order == null) {
                itemView.setSelected(false);
                return;
            }
            // Selection compares this row's orderId with the fragment's current id. A selected row
            // repaints at once, because isHighlighted is false while selected, which drops any
            // blink colour.
            boolean sel = Utilities.equalsSafe((Object) row.order.orderId, (Object) adapter.fragment.getSelectedOrderId());
            itemView.setSelected(sel);
            if (sel) updateBackground();
        }

        public void updateBackground() {
            // Highlighted rows alternate between the plain selectable drawable (when blinkPhase is
            // true) and the new-order or old-order drawable; shouldHighlight picks new over old.
            if (isHighlighted()) {
                int newColor = row.order.shouldHighlight ? newOrderBackground : oldOrderBackground;
                currentBackground = adapter.blinkPhase ? selectedBackground : newColor;
                itemView.setBackgroundResource(currentBackground);
            }
            else if (currentBackground != selectedBackground) {
                // Restores the plain drawable only once, on leaving the highlight; a selected row
                // then has its selected flag toggled off and on after the swap.
                currentBackground = selectedBackground;
                itemView.setBackgroundResource(currentBackground);
                if (itemView.isSelected()) {
                    itemView.setSelected(false);
                    itemView.setSelected(true);
                }
            }
        }

        private void onRowTapped() {
            adapter.dismissRow(row);
        }

        protected boolean isHighlighted() {
            // Selected rows never blink; an unselected row blinks when its order is new
            // (shouldHighlight) or old (isOld).
            return !itemView.isSelected() && row != null && row.order != null && (row.order.shouldHighlight || row.order.isOld);
        }
    }

    public static class OrderCardViewHolder extends OrderViewHolder {
        /**
         * Colour values resolved once for all cards; oldOrderColor still being 0 marks them as not
         * yet loaded.
         */
        private static int transparentColor, newOrderColor, oldOrderColor;
        private final CardView cardView;
        @BindView(R.id.header_container)
        ViewGroup headerContainer;
        @BindView(R.id.items_container)
        LinearLayout itemsContainer;
        @BindView(R.id.bottom_space)
        View bottomSpace;
        @BindView(R.id.done_button)
        View doneButton;
        @BindView(R.id.print_button)
        View printButton;
        @BindView(R.id.hide_button)
        View hideButton;
        @BindView(R.id.comment_stub)
        ViewStub commentStub;
        @BindView(R.id.show_hidden_stub)
        ViewStub showHiddenStub;
        private ViewGroup noteContainer;
        private TextView notesLabel;
        private int currentColor;
        private long lastClickTime;
        private View showHiddenView;

        public OrderCardViewHolder(View itemView, KitchenOrdersAdapter adapter) {
            super(itemView, adapter);
            // Counts every card holder this adapter creates.
            adapter.cardCount++;
            // The card layout's root view must be a CardView, or this cast fails.
            cardView = (CardView) itemView;
            if (oldOrderColor == 0) {
                transparentColor = itemView.getResources().getColor(R.color.transparent);
                newOrderColor = itemView.getResources().getColor(R.color.new_order_background);
                oldOrderColor = itemView.getResources().getColor(R.color.old_order_background);
            }
            currentColor = transparentColor;
            // Replaces the open-order listener set by the parent constructor, so tapping a card
            // only acknowledges a new order.
            itemView.setOnClickListener(v -> onCardClick(v));
            doneButton.setOnClickListener(v -> onDoneClick(adapter, v));
        }

        private void onCardClick(View v) {
            // Clears the new-order flag and repaints at once; an order that is also isOld keeps
            // its old-order highlight.
            if (row.order.shouldHighlight) {
                row.order.shouldHighlight = false;
                updateBackground();
            }
        }

        private void onDoneClick(KitchenOrdersAdapter adapter, View view) {
            if (row.order.shouldHighlight) {
                row.order.shouldHighlight = false;
                updateBackground();
            }
            // Completion goes to the kitchen fragment, which calls back with the edited order; the
            // callback rebinds this holder's current row rather than using the edited object.
            adapter.fragment.getKitchenFragment().markOrderDone(row.order, edited -> onOrderChanged(edited));
            // Recorded after the request so that onHideClick can ignore a tap that follows too
            // soon.
            lastClickTime = SystemClock.elapsedRealtime();
        }

        private void onOrderChanged(KitchenOrder edited) {
            // Rebinds whatever row the holder has when the callback fires.
            bindRow(row);
        }

        @Override
        public void bindRow(OrderRow row) {
            super.bindRow(row);

            // Notes use a container that is inflated on first need and then hidden, not removed,
            // when the note is empty.
            String note = row.order.note;
            if (Utilities.isEmptyText(note)) {
                if (noteContainer != null) {
                    noteContainer.setVisibility(View.GONE);
                }
            } else {
                if (noteContainer == null) {
                    noteContainer = (ViewGroup) commentStub.inflate();
                    notesLabel = noteContainer.findViewById(R.id.notes);
                } else {
                    noteContainer.setVisibility(View.VISIBLE);
                }
                notesLabel.setText(note);
            }

            // A done order offers print and hide; any other status offers only done.
            if (row.order.readyStatus == ReadyStatus.DONE) {
                printButton.setVisibility(View.VISIBLE);
                hideButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.GONE);
            } else {
                printButton.setVisibility(View.GONE);
                hideButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);
            }
            // Compared with orderItems below: a shorter display list means some items are held
            // back, which brings up the show-hidden button.
            List<KitchenOrderItem> items = row.order.getOrderItemsToDisplay();
            if (items.size() == 0) {
                // An empty order still gets a placeholder row, and a container that was already
                // measured is asked to lay out again.
                adapter.itemsHelper.bindEmpty(itemsContainer, 1);
                if (itemsContainer.getMeasuredHeight() != 0) {
                    itemsContainer.requestLayout();
                }
            } else {
                List displayList;
                // With courses on for dine-in orders, items are sorted by course in place and an
                // Integer header is inserted before each course. Courses [1, 1, 2] on items a, b,
                // c give [1, a, b, 2, c].
                if (AppSettings.isCoursesEnabled() && row.order.type == OrderType.DINE_IN) {
                    // course numbers are inserted as header rows before their items
                    List<Object> coursedItemList = new ArrayList<>();
                    Collections.sort(items, KitchenOrderItem.COURSE_COMPARATOR);
                    // items has at least one entry in this branch, so the first item's course
                    // becomes the first header.
                    int lastCourse = items.get(0).getCourseSafe();
                    coursedItemList.add(lastCourse);
                    for (int i = 0; i < items.size(); i++) {
                        KitchenOrderItem item = items.get(i);
                        int course = item.getCourseSafe();
                        if (course != lastCourse) {
                            lastCourse = course;
                            coursedItemList.add(lastCourse);
                        }
                        coursedItemList.add(item);
                    }
                    displayList = coursedItemList;
                } else {
                    displayList = items;
                }
                // The last child after binding is taken to be the last display entry. If its
                // bottom does not reach the container's measured height (e.g. 400 - 300 - 80 =
                // 20), it requests a new layout.
                int lastRowIndex = displayList.size() - 1;
                adapter.itemsHelper.bindItems(itemsContainer, 1, displayList);
                View view = itemsContainer.getChildAt(lastRowIndex);
                if (itemsContainer.getMeasuredHeight() - view.getY() - view.getMeasuredHeight() != 0) {
                    view.requestLayout();
                }
            }

            // Any difference between the displayed and total item counts is treated as hidden
            // items.
            boolean hasHidden = items.size() != row.order.orderItems.size();
            if (hasHidden) {
                if (showHiddenView == null) {
                    showHiddenView = showHiddenStub.inflate();
                    showHiddenView.setOnClickListener(v -> onShowHiddenClick(v));
                }
                setShowHiddenVisible(true);
            } else if (showHiddenView != null) {
                setShowHiddenVisible(false);
            }
        }

        private void onShowHiddenClick(View v) {
            adapter.showHiddenRow(row);
        }

        /**
         * With the button visible, 56 dp of bottom space and margin leave room for it; otherwise
         * both are 6 dp.
         */
        private void setShowHiddenVisible(boolean visible) {
            showHiddenView.setVisibility(visible ? View.VISIBLE : View.GONE);
            ViewUtils.setHeight(bottomSpace, DeviceUtils.dpToPx(visible ? 56 : 6));
            ViewUtils.setBottomMargin(itemsContainer, DeviceUtils.dpToPx(visible ? 56 : 6));
        }

        @OnClick
        public void onPrintButtonClick() {
            // The print button does not print here; it asks the fragment to show the order's
            // details.
            adapter.fragment.showOrderDetails(row.order);
        }

        @OnClick
        public void onHideClick() {
            // Ignores taps within 800 ms of a Done tap: if done is tapped at 10,000 ms, a hide tap
            // at 10,500 is dropped and one at 10,900 goes through.
            if (SystemClock.elapsedRealtime() - lastClickTime < 800L) return;
            adapter.hideRow(row);
        }

        @Override
        protected int getReadyIcon(KitchenOrder order) {
            return order.readyStatus.icon24ResId;
        }

        /**
         * Left empty, so cards never take the selected state from here, and the selection calls in
         * the base bindRow do nothing for them.
         */
        @Override
        public void updateSelection() {
        }

        @SuppressLint("ResourceType")
        @Override
        public void updateBackground() {
            // Only the header and bottom strip blink, between transparent and the new-order or
            // old-order colour, rather than the whole card.
            if (isHighlighted()) {
                int newColor = row.order.shouldHighlight ? newOrderColor : oldOrderColor;
                currentColor = adapter.blinkPhase ? transparentColor : newColor;
                bottomSpace.setBackgroundColor(currentColor);
                headerContainer.setBackgroundColor(currentColor);
            }
            else if (currentColor != transparentColor) {
                // Resets to transparent once after a highlight ends; the calls are skipped when
                // the strips are already transparent.
                currentColor = transparentColor;
                bottomSpace.setBackgroundColor(currentColor);
                headerContainer.setBackgroundColor(currentColor);
            }
        }
    }

    public static class OrderRow {
        public final OrderRowType type;
        /**
         * Mutable so mergeOrders can swap in a newer object for the same orderId.
         */
        private KitchenOrder order;

        public OrderRow(OrderRowType type, KitchenOrder order) {
            this.type = type;
            this.order = order;
        }

        public long stableId() {
            // The id follows orderId, so a row keeps its id when mergeOrders replaces the order
            // object; a row with no order falls back to its type's hash.
            return order != null ? order.orderId.hashCode() : type.hashCode();
        }
    }

    public enum OrderRowType {
        ORDER(R.layout.kitchen_li_order, (view, adapter) -> new OrderViewHolder(view, adapter)),
        ORDER_CARD(R.layout.kitchen_li_order_card, (view, adapter) -> new OrderCardViewHolder(view, adapter));

        public final int layout;
        public final Func2<View, KitchenOrdersAdapter, OrderRowHolder> funcCreate;
        public final int id;

        OrderRowType(int layout, Func2<View, KitchenOrdersAdapter, OrderRowHolder> funcCreate) {
            this.layout = layout;
            this.funcCreate = funcCreate;
            // Ids follow declaration order, giving ORDER 0 and ORDER_CARD 1. The counter sits in a
            // nested class because an enum constructor may not read the enum's own static fields.
            this.id = IdCounter.nextId++;
        }

        private static class IdCounter {
            public static int nextId = 0;
        }

        /**
         * values() returns a new array on every call, so it is cached once for findById.
         */
        private static OrderRowType[] cValues = values();

        /**
         * Linear scan that returns null for an id no constant has.
         */
        public static OrderRowType findById(int id) {
            for (OrderRowType t : cValues) {
                if (t.id == id) return t;
            }
            return null;
        }
    }
}

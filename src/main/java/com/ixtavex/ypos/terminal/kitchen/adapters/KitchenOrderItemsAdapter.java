/*
 * Turns a kitchen order's items into RecyclerView rows of three kinds: item rows, course headers
 * and a trailing "show hidden" row. setItems rebuilds the whole row list and refreshes it,
 * grouping dine-in items under course headers when courses are enabled. hideRow and removeRow
 * change single rows and notify only the affected positions. Each ViewType carries its layout and
 * holder constructor, so a view-type id maps back to both. Status button taps in item rows go to
 * the kitchen fragment, which reports back to the tapped holder through OrderItemStatusListener.
 */
package com.ixtavex.ypos.terminal.kitchen.adapters;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder;
import com.ixtavex.ypos.terminal.common.text.TypefaceCache;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.ImageLoader;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.KitchenOrder;
import com.ixtavex.ypos.terminal.core.models.KitchenOrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.ReadyStatus;
import com.ixtavex.ypos.terminal.kitchen.callbacks.OrderItemStatusListener;
import com.ixtavex.ypos.terminal.kitchen.fragments.KitchenOrderFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.functions.Func2;

/**
 * RecyclerView adapter for the items of a kitchen order
 */
public class KitchenOrderItemsAdapter extends RecyclerView.Adapter<KitchenOrderItemsAdapter.BaseViewHolder> {

    private final KitchenOrderFragment fragment;
    /**
     * Nulled when the adapter is detached, which is why scrollToTop reads it into a local and
     * checks for null.
     */
    private RecyclerView recyclerView;
    private List<ListRow> rows = new ArrayList<>(0);

    public KitchenOrderItemsAdapter(KitchenOrderFragment fragment) {
        this.fragment = fragment;
        this.recyclerView = fragment.getRecyclerView();
        // Stable ids let RecyclerView match rows to holders across notifyDataSetChanged, so
        // getItemId must return the same id for the same logical row.
        setHasStableIds(true);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewType vt = ViewType.findById(viewType);

        // Inflated with attachToRoot false because RecyclerView attaches the row view itself. The
        // adapter is passed so the holder can call back into it.
        return vt.funcCreate.call(LayoutInflater.from(parent.getContext()).inflate(vt.layout, parent, false), this);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(rows.get(position));
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Dropping the reference makes a pending delayed scroll a no-op once the list is gone.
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
        return rows.get(position).stableId();
    }

    /**
     * Rebuilds every row from scratch. When course grouping applies, the caller's list is sorted
     * in place, so its order changes. showHidden appends the "show hidden" row last, and
     * skipScroll false scrolls to the top shortly after the refresh.
     */
    public void setItems(List<KitchenOrderItem> items, boolean skipScroll, boolean showHidden, KitchenOrder order) {
        rows.clear();

        // Headers appear only for dine-in orders with courses enabled. The empty check is required
        // because items.get(0) is read next.
        if(AppSettings.isCoursesEnabled() && !items.isEmpty() && order != null && order.type == OrderType.DINE_IN) {
            Collections.sort(items, KitchenOrderItem.COURSE_COMPARATOR);
            int oldCourse;

            // The first header is added before the loop for the first item's course. The loop then
            // adds a header each time the course changes. For courses 1, 1, 2 the rows are: header
            // 1, item, item, header 2, item.
            rows.add(ListRow.forCourse(oldCourse = items.get(0).getCourseSafe()));

            for (KitchenOrderItem item: items) {
                int newCourse = item.getCourseSafe();
                if (newCourse != oldCourse) {
                    rows.add(ListRow.forCourse(oldCourse = newCourse));
                }
                rows.add(new ListRow(ViewType.ORDER_ITEM, item));
            }
        } else {
            for (KitchenOrderItem item: items) {
                rows.add(new ListRow(ViewType.ORDER_ITEM, item));
            }
        }
        if(showHidden) {
            rows.add(new ListRow(ViewType.SHOW_HIDDEN));
        }

        refresh();

        if(!skipScroll) {
            // Posting with a 16 ms delay lets the refresh lay out before the smooth scroll starts.
            ThreadUtils.postDelayed(this::scrollToTop, 16);
        }
    }

    /** Scrolls to the top of the list */
    private void scrollToTop() {
        RecyclerView rv = recyclerView;
        if (rv != null) {
            rv.smoothScrollToPosition(0);
        }
    }

    /** Refreshes the whole list */
    private void refresh() {
        notifyDataSetChanged();
    }

    /** Hides the row's item and makes sure the "show hidden" row is present */
    private void hideRow(ListRow row) {
        row.item.setHidden();

        // ListRow does not override equals, so indexOf finds the exact object the holder was bound
        // to. If it is already gone, only the hidden flag is set.
        int rowPos = rows.indexOf(row);
        if(rowPos != -1) {
            rows.remove(rowPos);
            notifyItemRemoved(rowPos);
        }

        // This scan keeps at most one "show hidden" row. If none exists, one is appended at the
        // end.
        for(int i = 0, sz = rows.size(); i < sz; i++) {
            ListRow existingRow = rows.get(i);
            if(existingRow.type == ViewType.SHOW_HIDDEN) {
                return;
            }
        }

        rows.add(new ListRow(ViewType.SHOW_HIDDEN));
        notifyItemInserted(rows.size() - 1);
    }

    private void removeRow(ListRow row) {
        int rowPos = rows.indexOf(row);
        if(rowPos != -1) {
            rows.remove(rowPos);
            notifyItemRemoved(rowPos);
        }

        // The fragment is told to remove the item even when the row was not found in the list.
        fragment.removeItem(row.item);
    }

    public static class ListRow {
        public final ViewType type;
        /**
         * Meaningful only for COURSE rows, where forCourse sets it.
         */
        public int course;
        private final KitchenOrderItem item;

        public ListRow(ViewType type) {
            this.type = type;
            item = null;
        }

        public ListRow(ViewType type, KitchenOrderItem item) {
            this.type = type;
            this.item = item;
        }

        public static ListRow forCourse(int course) {
            ListRow listRow = new ListRow(ViewType.COURSE);
            listRow.course = course;
            return listRow;
        }

        /**
         * Item rows take their id from the order item id; course headers from their view type and
         * course; other rows without an item from their view type.
         */
        public long stableId() {
            if(item != null) {
                return item.orderItemId.hashCode();
            } else if(type == ViewType.COURSE) {
                // The enum's hashCode is its identity hash, which is fixed for the running
                // process, so course ids stay stable across setItems calls. For example, course 2
                // gives 31 * hash + 2.
                return 31L * type.hashCode() + course;
            } else {
                return type.hashCode();
            }
        }
    }

    public static abstract class BaseViewHolder extends com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder {
        protected final KitchenOrderItemsAdapter adapter;
        protected ListRow row;

        public BaseViewHolder(View itemView, KitchenOrderItemsAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            // Binding here fills the subclass's @BindView fields before the subclass constructor
            // body runs. That is why OrderViewHolder can use its buttons in its own constructor.
            ButterKnife.bind(this, itemView);
        }

        public void bind(ListRow row) {
            this.row = row;
        }
    }

    public static class CourseViewHolder extends BaseViewHolder {

        private final TextView courseLabel;

        public CourseViewHolder(View itemView, KitchenOrderItemsAdapter adapter) {
            super(itemView, adapter);

            // The course row layout's root view is itself the TextView.
            courseLabel = (TextView) itemView;
        }

        @Override
        public void bind(ListRow row) {
            // The course number is inserted into the course_template string. Nothing else from the
            // row is used.
            courseLabel.setText(adapter.fragment.getString(R.string.course_template, Integer.toString(row.course)));
        }
    }

    public static class OrderViewHolder extends BaseViewHolder implements OrderItemStatusListener {

        private ImageSpan commentIcon;

        @BindView(R.id.image)
        ImageView image;

        @BindView(R.id.name_label)
        TextView nameLabel;

        @BindView(R.id.qty_label)
        TextView qtyLabel;

        @BindView(R.id.modifiers_label)
        TextView modifiersLabel;

        @BindView(R.id.new_button)
        TextView newButton;
        @BindView(R.id.in_progress_button)
        TextView inProgressButton;
        @BindView(R.id.done_button)
        TextView doneButton;

        @BindView(R.id.hide_order_item)
        ImageView hideOrderItem;

        @BindView(R.id.void_stub)
        ViewStub voidStub;
        ViewGroup voidPanel;

        public OrderViewHolder(View itemView, KitchenOrderItemsAdapter adapter) {
            super(itemView, adapter);

            // One listener serves all three buttons. onStatusButtonClick tells them apart by
            // comparing view identity.
            View.OnClickListener onClickListener = (v) -> onStatusButtonClick(adapter, v);
            newButton.setOnClickListener(onClickListener);
            inProgressButton.setOnClickListener(onClickListener);
            doneButton.setOnClickListener(onClickListener);
        }

        private void onStatusButtonClick(KitchenOrderItemsAdapter adapter, View v) {
            // Void items ignore status taps. Their only action is the OK button on the void panel.
            if(row.item.isVoid) {
                return;
            }

            // Defaults to NEW, which is what newButton maps to.
            ReadyStatus status = ReadyStatus.NEW;
            if (v == inProgressButton) {
                status = ReadyStatus.IN_PROGRESS;
            } else if (v == doneButton) {
                status = ReadyStatus.DONE;
            }

            KitchenOrderItem orderItem = row.item;
            KitchenOrder order = adapter.fragment.getOrder();
            // This holder is passed as the listener, so the fragment's result comes back to
            // onStatusChanged or onStatusCancelled here.
            adapter.fragment.getKitchenFragment().changeItemStatus(order, orderItem, status, this);
        }

        @Override
        public void bind(ListRow row) {
            super.bind(row);

            Resources res = itemView.getResources();
            KitchenOrderItem item = row.item;

            nameLabel.setText(item.getNameSafe());
            // A quantity of 1 or less hides the label. A quantity of 3 shows "x3".
            if(item.quantity <= 1) {
                qtyLabel.setVisibility(View.GONE);
            } else {
                qtyLabel.setVisibility(View.VISIBLE);
                qtyLabel.setText("x" + item.quantity);
            }

            String modifierText = item.getModifiersAsString();
            SpannableTextBuilder stb = new SpannableTextBuilder().appendText(modifierText);

            if(!Utilities.isEmptyText(item.note)) {
                // The note starts on its own line only when modifier text comes before it.
                if(!modifierText.isEmpty()) {
                    stb.appendText("\n");
                }
                // The comment icon span is built once per holder and reused across binds.
                // setBounds is needed so the ImageSpan knows the drawable's size.
                if(commentIcon == null) {
                    Drawable d = res.getDrawable(R.drawable.ic_comment_red_16);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    commentIcon = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                }
                // The icon span covers a single placeholder character, followed by two spaces and
                // then the note in a light comment-coloured typeface.
                stb.pushSpan(commentIcon).appendText("i").popSpan();
                stb.appendText("  ");

                stb.pushSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(), "sans-serif-light", Typeface.NORMAL, R.color.text_comment));
                stb.appendText(item.note);
            }

            SpannableStringBuilder ssb = stb.build();
            if(Utilities.isEmptyText(ssb)) {
                modifiersLabel.setText("");
            } else {
                modifiersLabel.setText(ssb);
            }

            // With an image id, a cropped image is loaded at the view's layout height. Without
            // one, any in-flight request for this recycled ImageView is cancelled so an earlier
            // item's image cannot arrive later, and the placeholder is shown.
            if(!Utilities.isEmptyText(item.imageId)) {
                ImageLoader.getCroppedImage(item.imageId, image.getLayoutParams().height, false)
                        .placeholder(R.drawable.simple_placeholder)
                        .error(R.drawable.simple_placeholder)
                        .into(image);
            } else {
                ImageLoader.getPicasso().cancelRequest(image);
                image.setImageResource(R.drawable.simple_placeholder);
            }

            updateStatusButtons();

            // The void panel is inflated from the ViewStub on the first void bind only, because a
            // ViewStub can inflate once. Later binds just toggle the kept panel's visibility.
            if(item.isVoid) {
                ViewGroup vp = voidPanel;
                if(vp != null) {
                    vp.setVisibility(View.VISIBLE);
                } else {
                    voidPanel = (ViewGroup) voidStub.inflate();
                    // Confirming a void removes the row and tells the fragment to drop the item.
                    voidPanel.findViewById(R.id.void_ok).setOnClickListener((v) -> onVoidOkClick(v));
                }
            } else {
                ViewGroup vp = voidPanel;
                if (vp != null) {
                    vp.setVisibility(View.GONE);
                }
            }
        }

        private void onVoidOkClick(View v) {
            removeRow();
        }

        private void removeRow() {
            adapter.removeRow(row);
        }

        /** Updates the button colors in case they've changed */
        private void updateStatusButtons() {
            KitchenOrderItem item = row.item;

            // The hide icon is offered only for items whose status is DONE.
            hideOrderItem.setVisibility(item.orderItemStatus == ReadyStatus.DONE ? View.VISIBLE : View.GONE);

            // Exactly one button gets its status colour: the one matching the item's current
            // status. The other two use the inactive background.
            newButton.setBackgroundResource(
                    item.orderItemStatus == ReadyStatus.NEW
                            ? R.drawable.kitchen_order_item_new : R.drawable.kitchen_order_item_inactive);
            inProgressButton.setBackgroundResource(
                    item.orderItemStatus == ReadyStatus.IN_PROGRESS
                            ? R.drawable.kitchen_order_item_in_progress : R.drawable.kitchen_order_item_inactive);
            doneButton.setBackgroundResource(
                    item.orderItemStatus == ReadyStatus.DONE
                            ? R.drawable.kitchen_order_item_done : R.drawable.kitchen_order_item_inactive);
        }

        @Override
        public void onStatusChanged(KitchenOrder order, KitchenOrderItem item, ReadyStatus status) {
            // The buttons are redrawn from the item's stored status, and then the fragment
            // receives the updated order.
            updateStatusButtons();

            adapter.fragment.setPendingOrder(order);
            adapter.fragment.onOrderUpdated(order);
        }

        /**
         * Nothing is done on cancel, so the buttons keep showing the previous status.
         */
        @Override
        public void onStatusCancelled(KitchenOrder order, KitchenOrderItem item, ReadyStatus expectedStatus) {

        }

        @OnClick(R.id.hide_order_item)
        public void onHideClick() {
            adapter.hideRow(row);
        }
    }

    public static class ShowHiddenViewHolder extends BaseViewHolder implements View.OnClickListener {

        public ShowHiddenViewHolder(View itemView, KitchenOrderItemsAdapter adapter) {
            super(itemView, adapter);
            itemView.setOnClickListener(this);
        }

        @Override
        public void bind(ListRow row) {
            super.bind(row);
        }

        @Override
        public void onClick(View v) {
            // Tapping the "show hidden" row leaves it to the fragment to bring the hidden items
            // back.
            adapter.fragment.showHiddenItems();
        }
    }

    public enum ViewType {
        ORDER_ITEM(R.layout.kitchen_li_order_item, OrderViewHolder::new),
        COURSE(R.layout.ordermaker_li_course, CourseViewHolder::new),
        SHOW_HIDDEN(R.layout.kitchen_li_show_hidden, ShowHiddenViewHolder::new);

        public final int id;
        public final int layout;
        public final Func2<View, KitchenOrderItemsAdapter, KitchenOrderItemsAdapter.BaseViewHolder> funcCreate;

        ViewType(int layout, Func2<View, KitchenOrderItemsAdapter, KitchenOrderItemsAdapter.BaseViewHolder> funcCreate) {
            this.layout = layout;
            this.funcCreate = funcCreate;
            // Ids come from the counter in declaration order: ORDER_ITEM 0, COURSE 1, SHOW_HIDDEN
            // 2. The counter lives in a nested class because an enum constructor cannot read the
            // enum's own non-constant static fields.
            this.id = IdCounter.nextId++;
        }

        private static class IdCounter {
            public static int nextId = 0;
        }

        /**
         * Linear search over the three constants. It returns null for an id that no constant has.
         */
        public static ViewType findById(int id) {
            for (ViewType vt : values()) {
                if (vt.id == id) {
                    return vt;
                }
            }
            return null;
        }
    }
}

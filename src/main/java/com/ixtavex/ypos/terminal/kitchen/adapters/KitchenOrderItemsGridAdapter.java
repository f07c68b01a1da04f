/*
 * Supplies ItemsGridHelper with two kinds of row for kitchen orders: Integer items become course
 * headers (view type 1), and any other item is treated as a KitchenOrderItem (view type 0). The
 * item holder shows the name, the quantity, the modifiers and any note, and it styles the row by
 * ready status. Tapping a row asks KitchenFragment to toggle the status and passes the holder as
 * the listener; onStatusChanged then restyles the row. The hide button hands the item to the
 * orders adapter, and sizeGrid presets the helper's counts once, before rows are built.
 */
package com.ixtavex.ypos.terminal.kitchen.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder;
import com.ixtavex.ypos.terminal.common.text.TypefaceCache;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.ItemsGridHelper;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.models.KitchenOrder;
import com.ixtavex.ypos.terminal.core.models.KitchenOrderItem;
import com.ixtavex.ypos.terminal.core.models.ReadyStatus;
import com.ixtavex.ypos.terminal.hardware.models.KitchenPrinterPosition;
import com.ixtavex.ypos.terminal.kitchen.callbacks.OrderItemStatusListener;
import com.ixtavex.ypos.terminal.kitchen.fragments.KitchenFragment;

import java.util.Iterator;
import java.util.List;

public class KitchenOrderItemsGridAdapter implements ItemsGridHelper.Adapter {
    private final KitchenOrdersAdapter ordersAdapter;
    /**
     * Set on the first qualifying call, so sizeGrid does its counting at most once per adapter
     * instance.
     */
    private boolean sized;

    public KitchenOrderItemsGridAdapter(KitchenOrdersAdapter ordersAdapter) {
        this.ordersAdapter = ordersAdapter;
    }

    @Override
    public int getViewType(Object item) {
        // Course numbers arrive as Integer values mixed in with order items; anything else is
        // later cast to KitchenOrderItem in bind, so it must be one.
        if (item instanceof Integer) {
            return 1; // course
        } else {
            return 0; // kitchen order item
        }
    }

    @Override
    public Context getContext() {
        return ordersAdapter.getFragment().getActivity();
    }

    @Override
    public ItemsGridHelper.ViewHolder createViewHolder(View itemView, int viewType) {
        if(viewType == 1) {
            return new CourseViewHolder(itemView, viewType);
        } else {
            return new OrderItemGridViewHolder(itemView, viewType);
        }
    }

    @Override
    public FrameLayout.LayoutParams createLayoutParams(ItemsGridHelper.ViewHolder holder) {
        // Every row fills the cell width and takes the height of its content.
        return LayoutParamsFactory.create(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onViewRecycled(ItemsGridHelper.ViewHolder holder) {
        if (ordersAdapter.getItemsHelper().hasFlag(holder.viewType, 4)) {
            ordersAdapter.getItemsHelper().setCount(3, holder.viewType);
        }
    }

    public void sizeGrid(List<KitchenOrder> orders) {
        // Runs only on tablets, outside card layout, and only once; later calls change nothing,
        // even if the order list has grown.
        if(!ordersAdapter.isCardLayout() && DeviceUtils.isTablet() && !sized) {

            sized = true;
            int count = 0;
            for(int i = 0; i < orders.size(); ++i) {
                KitchenOrder order = orders.get(i);
                // An order whose orderItems is null counts as zero items.
                count += order.orderItems != null ? order.orderItems.size() : 0;
            }

            // Example: 40 items across all orders sets 60 for view type 0; 80 items would give
            // 120, which is capped at 100.
            ordersAdapter.getItemsHelper().setCount((int) Math.min(100.0f, count * 1.5f), 0);

            if(AppSettings.isCoursesEnabled()) {
                // Course headers (view type 1) get a fixed count of 20, only when courses are
                // enabled.
                ordersAdapter.getItemsHelper().setCount(20, 1);
            }
        }
    }

    @Override
    public int getLayoutId(int viewType) {
        if(viewType == 1) {
            return R.layout.ordermaker_li_course;
        } else {
            return R.layout.kitchen_li_order_item_grid;
        }
    }

    public static class CourseViewHolder extends ItemsGridHelper.ViewHolder {
        private final TextView label;

        public CourseViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            // The course layout's root view is itself the TextView, so itemView is cast directly.
            this.label = (TextView) itemView;
        }

        @Override
        public void bind(Object item) {
            // Example: the item 2 fills course_template with "2".
            label.setText(itemView.getResources().getString(R.string.course_template, Integer.toString((Integer) item)));
        }
    }

    /**
     * Not static, so the holder can reach ordersAdapter for the fragment and for hiding.
     */
    public class OrderItemGridViewHolder extends ItemsGridHelper.ViewHolder implements OrderItemStatusListener {

        /**
         * Set in each bind; row taps, the hide button and restyling all act on whichever item was
         * bound last.
         */
        private KitchenOrderItem item;

        @BindView(R.id.void_placeholder) TextView voidPlaceholder;
        @BindView(R.id.name_label) TextView nameLabel;
        @BindView(R.id.qty_label) TextView qtyLabel;
        @BindView(R.id.modifiers_label) TextView modifiersLabel;
        @BindView(R.id.check_icon) ImageView checkIcon;
        @BindView(R.id.hide_button) ImageView hideButton;

        /**
         * Built lazily on the first note and reused in later binds of this holder.
         */
        private ImageSpan noteSpan;

        public OrderItemGridViewHolder(View itemView, int viewType) {
            super(itemView, viewType);

            itemView.setOnClickListener(v -> onRowClick(v));
        }

        private void onRowClick(View v) {
            KitchenFragment fragment = ordersAdapter.getFragment().getKitchenFragment();
            // Toggles DONE back to NEW; any other status goes to DONE. The holder is passed so the
            // fragment can call it back with the outcome.
            fragment.changeItemStatus(item.transientOrder, item,
                    item.orderItemStatus == ReadyStatus.DONE ? ReadyStatus.NEW: ReadyStatus.DONE, this);
        }

        @Override
        public void bind(Object data) {
            super.bind(data);
            this.item = (KitchenOrderItem) data;

            Resources res = itemView.getResources();
            nameLabel.setText(item.getNameSafe());

            // A quantity of 1 or less hides the label and removes the name's indent. A quantity of
            // 3 shows "x3" and indents the name by 34dp to clear the label.
            if(item.quantity <= 1) {
                qtyLabel.setVisibility(View.GONE);
                nameLabel.setPadding(0, 0, 0, 0);
            } else {
                qtyLabel.setVisibility(View.VISIBLE);
                qtyLabel.setText("x" + item.quantity);
                nameLabel.setPadding(DeviceUtils.dpToPx(34.0f), 0, 0, 0);
            }

            String info;

            // With the flag on, printer positions are listed as 1-based ordinals: ordinals 0 and 2
            // give "1 3 ", then a newline, then the modifiers. That newline means info is never
            // empty in this branch.
            if(BuildFlags.enabled) {
                info = "";

                Iterator<KitchenPrinterPosition> it = item.getKitchenPrinters().iterator();
                while (it.hasNext()) {
                    info += Integer.toString(it.next().ordinal() + 1) + " ";
                }

                info += "\n" + item.getModifiersAsString();
            } else {
                info = item.getModifiersAsString();
            }

            SpannableTextBuilder builder = new SpannableTextBuilder();
            builder.appendText(info);

            if(!Utilities.isEmptyText(item.note)) {
                // The newline only separates the note from earlier text; with no modifiers, the
                // note starts on the first line.
                if(!info.isEmpty()) {
                    builder.appendText("\n");
                }

                if(noteSpan == null) {
                    Drawable drawable = res.getDrawable(R.drawable.ic_comment_red_16);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    noteSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                }

                // The "i" is a placeholder character that the image span draws as the comment
                // icon. Two spaces follow, then the note, inside a span from TypefaceCache
                // requested with sans-serif-light and the comment colour.
                builder.pushSpan(noteSpan)
                        .appendText("i")
                        .popSpan()
                        .appendText("  ")
                        .pushSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(),
                                "sans-serif-light", Typeface.NORMAL, R.color.text_comment))
                        .appendText(item.note);
            }

            SpannableStringBuilder textSpan = builder.build();
            boolean isEmpty = Utilities.isEmptyText(textSpan);

            if(isEmpty) {
                modifiersLabel.setText("");
            } else {
                modifiersLabel.setText(textSpan);
            }

            // On phones, an empty modifiers label is narrowed to 6dp instead of wrapping its
            // content; tablets keep the layout's width.
            if(!DeviceUtils.isTablet()) {
                ViewUtils.setLayoutWidth(modifiersLabel,
                        isEmpty ? DeviceUtils.dpToPx(6.0f) : ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            applyStatusStyle();

            // The void marker appears only when this item is void but its order is not.
            voidPlaceholder.setVisibility(item.isVoid && !item.transientOrder.isVoid ? View.VISIBLE : View.GONE);
        }

        /**
         * Reads the status from the bound item rather than from any callback argument, so it shows
         * whatever status the item holds at the time of the call. DONE shows the hide button and a
         * green check, fades the text to 30% and uses a light grey background; otherwise the
         * button is gone, the check is grey, the text is opaque and the background is transparent.
         */
        private void applyStatusStyle() {
            boolean done = item.orderItemStatus == ReadyStatus.DONE;

            if(done) {
                hideButton.setVisibility(View.VISIBLE);
                checkIcon.setImageResource(R.drawable.ic_check_green_44);

                nameLabel.setAlpha(0.3f);
                qtyLabel.setAlpha(0.3f);
                modifiersLabel.setAlpha(0.3f);

                itemView.setBackgroundColor(0xFFF2F2F2);
            } else {
                hideButton.setVisibility(View.GONE);
                checkIcon.setImageResource(R.drawable.ic_check_grey_44);

                nameLabel.setAlpha(1f);
                qtyLabel.setAlpha(1f);
                modifiersLabel.setAlpha(1f);

                itemView.setBackgroundColor(0x00000000);
            }
        }

        @OnClick(R.id.hide_button)
        public void onHideClick() {
            // Reached through the debounced listener that the view binding installs on
            // hide_button.
            ordersAdapter.hideItem(item);
        }

        @Override
        public void onStatusChanged(KitchenOrder order, KitchenOrderItem changedItem, ReadyStatus status) {
           // The order, item and status arguments are ignored; the style is rebuilt from the bound
           // item.
           applyStatusStyle();
        }

        @Override
        public void onStatusCancelled(KitchenOrder order, KitchenOrderItem item, ReadyStatus status) {

        }
    }

}

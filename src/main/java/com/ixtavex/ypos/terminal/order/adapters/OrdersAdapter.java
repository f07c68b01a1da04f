/*
 * Lists the orders from one table as coloured seat tiles in a RecyclerView. setOrders wraps each
 * order with a background colour and then redraws every tile. Orders whose payment status is other
 * than NOT_PAID_NOT_REFUNDED are grey, and the rest take a palette colour by position. A tile
 * shows the order number, plus a bordered ripple when the OrderActionListener's canSelect accepts
 * the order. Tapping a tile calls onOrderSelected.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.ColorPalette;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.PaymentStatus;

import java.util.ArrayList;
import java.util.List;

public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.BaseOrderViewHolder> {
  private final OrderActionListener delegate;
  private List<OrderItem2> items = new ArrayList<>();

  public OrdersAdapter(OrderActionListener delegate) {
    this.delegate = delegate;
    // The delegate must be non-null, because getClass is called on it here.
    AppLogger.logDebug("OrdersAdapter", "Created OrdersAdapter, with delegate " + delegate.getClass());
  }

  /**
   * One layout, order_li_seat, serves every tile; viewType is ignored.
   */
  public BaseOrderViewHolder createOrderViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_li_seat, parent, false);
    return new OrdersAdapter.OrderViewHolder(v, this);
  }

  public void bindOrderViewHolder(BaseOrderViewHolder holder, int position) {
    holder.bind(items.get(position));
  }

  @NonNull
  @Override
  public BaseOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createOrderViewHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(@NonNull BaseOrderViewHolder holder, int position) {
    bindOrderViewHolder(holder, position);
  }

  @Override
  public long getItemId(int position) {
    // The id is the hashCode of orderId, which must be non-null; distinct orders can still produce
    // the same id.
    return items.get(position).order.orderId.hashCode();
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public void setOrders(List<Order.OrderFromSameTable> orders) {
    // The existing list is cleared in place before it is rebuilt from the new orders.
    this.items.clear();
    for (int i = 0; i < orders.size(); i++) {
      Order.OrderFromSameTable order = orders.get(i);
      int color;
      // orders that are already paid or refunded are shown in grey
      if (order.paymentStatus != PaymentStatus.NOT_PAID_NOT_REFUNDED) {
        color = 0xffe4e4e4;
      } else {
        // The colour depends on the position and not on the order. For example, the order at index
        // 2 gets colorAt(2, false), so an order can change colour when the list is reordered.
        color = ColorPalette.colorAt(i, false);
      }
      items.add(new OrderItem2(order, color));
    }
    // Every tile is rebound, because the colours of all positions may have shifted.
    this.notifyDataSetChanged();
  }

  /**
   * Pairs an order with the background colour chosen for it in setOrders.
   */
  private static class OrderItem2 {
    private final Order.OrderFromSameTable order;
    public int color;

    public OrderItem2(Order.OrderFromSameTable order, int color) {
      this.order = order;
      this.color = color;
    }
  }

  public abstract static class BaseOrderViewHolder extends RecyclerView.ViewHolder {
    protected OrderItem2 item;

    public BaseOrderViewHolder(View itemView) {
      super(itemView);
      // ButterKnife fills the subclass's @BindView fields, such as numberLabel, here in the base
      // constructor.
      ButterKnife.bind(this, itemView);
    }

    public void bind(OrderItem2 item) {
      this.item = item;
    }
  }

  public static class OrderViewHolder extends BaseOrderViewHolder {
    @BindView(R.id.number) public TextView numberLabel;
    private final OrdersAdapter adapter;

    public OrderViewHolder(View itemView, OrdersAdapter adapter) {
      super(itemView);
      this.adapter = adapter;

      itemView.setOnClickListener(v -> onItemClicked(adapter, v));
    }

    private void onItemClicked(OrdersAdapter adapter, View v) {
      // Uses the item from the last bind, so tapping a tile before it is bound fails.
      adapter.delegate.onOrderSelected(item.order);
    }

    @Override
    public void bind(OrderItem2 item) {
      super.bind(item);
      String num = Integer.toString(item.order.orderNumber);
      // Offline orders get a trailing star; for example, offline order 42 shows as 42*.
      if (item.order.isOffline) {
        num += "*";
      }
      // The background uses the colour stored for this item. The foreground ripple is chosen by
      // asking the delegate's canSelect at bind time, so a change in selectability only shows
      // after the tile is rebound.
      numberLabel.setText(num);
      //noinspection ResourceAsColor
      itemView.setBackgroundColor(item.color);
      ((FrameLayout) itemView).setForeground(itemView.getContext().getDrawable(adapter.delegate.canSelect(item.order) ? R.drawable.seat_ripple_border : R.drawable.seat_ripple));
    }
  }
}

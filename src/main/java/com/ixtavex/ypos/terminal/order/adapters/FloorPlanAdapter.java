/*
 * Shows each floor plan as a preview card in a RecyclerView, with its name, its table count and a
 * NiceFloorPlanView in preview mode. A tap on a card calls
 * ActiveOrdersFloorplanFragment.selectFloorPlan. Each view holder serves as the FloorTableContract
 * for its floor plan view: order grouping is answered by the fragment, and the highlighted table
 * by the adapter's orderGroupId. updateOrder, removeOrder and refresh push changes straight into
 * the views that are currently laid out, with no notify call.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.FloorPlan;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.order.activeorders.FloorTableContract;
import com.ixtavex.ypos.terminal.order.fragments.ActiveOrdersFloorplanFragment;
import com.ixtavex.ypos.terminal.order.views.FloorTableView;
import com.ixtavex.ypos.terminal.order.views.NiceFloorPlanView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FloorPlanAdapter extends RecyclerView.Adapter<FloorPlanAdapter.FloorPlanViewHolder> {
  private final ActiveOrdersFloorplanFragment ordersFragment;
  /**
   * Replaced as a whole by setFloorPlans; holders index into it by adapter position.
   */
  public List<FloorPlanItem> floorPlans = new ArrayList<>();
  /**
   * Set when the adapter is attached and left unchanged on detach. While it is null, the three
   * update methods do nothing.
   */
  private RecyclerView recyclerView;
  /**
   * Returned by every holder as the highlighted table id, so one value applies to all floor plan
   * previews.
   */
  public String orderGroupId;

  public FloorPlanAdapter(ActiveOrdersFloorplanFragment ordersFragment) {
    this.ordersFragment = ordersFragment;
  }

  @NonNull
  @Override
  public FloorPlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return createFloorPlanViewHolder(parent, viewType);
  }

  /**
   * Every card uses the floorplan_li layout; viewType is ignored.
   */
  public FloorPlanAdapter.FloorPlanViewHolder createFloorPlanViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.floorplan_li, parent, false);
    return new FloorPlanAdapter.FloorPlanViewHolder(v, this);
  }

  public void bindFloorPlanViewHolder(FloorPlanAdapter.FloorPlanViewHolder holder, int position) {
    holder.bind(floorPlans.get(position));
  }

  @Override
  public void onBindViewHolder(@NonNull FloorPlanViewHolder holder, int position) {
    bindFloorPlanViewHolder(holder, position);
  }

  @Override
  public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
    this.recyclerView = recyclerView;
  }

  @Override
  public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
  }

  @Override
  public int getItemCount() {
    return floorPlans.size();
  }

  /**
   * Builds a fresh list instead of clearing the old one. No notify call is made here, so the
   * RecyclerView redraws only when the caller notifies it.
   */
  public void setFloorPlans(List<FloorPlan> floorPlans) {
    this.floorPlans = new ArrayList<>();
    for (FloorPlan floorPlan : floorPlans) {
      this.floorPlans.add(new FloorPlanItem(floorPlan));
    }
  }

  public void updateOrder(Order order) {
    if (recyclerView != null) {
      // Only the children that are currently laid out are visited. Holders that are off screen
      // pick up state when they are bound again.
      for (int i = 0, count = recyclerView.getChildCount(); i < count; i++) {
        View view = recyclerView.getChildAt(i);
        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
        if (viewHolder instanceof FloorPlanAdapter.FloorPlanViewHolder) {
          ((FloorPlanAdapter.FloorPlanViewHolder) viewHolder).floorPlanView.updateOrder(order);
        }
      }
    }
  }

  public void removeOrder(Order order) {
    if (recyclerView != null) {
      for (int i = 0, count = recyclerView.getChildCount(); i < count; i++) {
        View view = recyclerView.getChildAt(i);
        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
        if (viewHolder instanceof FloorPlanAdapter.FloorPlanViewHolder) {
          ((FloorPlanAdapter.FloorPlanViewHolder) viewHolder).floorPlanView.updateTableOrders(order);
        }
      }
    }
  }

  public void refresh() {
    if (recyclerView != null) {
      for (int i = 0, count = recyclerView.getChildCount(); i < count; i++) {
        View view = recyclerView.getChildAt(i);
        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
        if (viewHolder instanceof FloorPlanAdapter.FloorPlanViewHolder) {
          ((FloorPlanAdapter.FloorPlanViewHolder) viewHolder).floorPlanView.refreshAllOrders();
        }
      }
    }
  }

  /**
   * Wraps one FloorPlan for the adapter's list.
   */
  public static class FloorPlanItem {
    public FloorPlan floorPlan;

    public FloorPlanItem(FloorPlan floorPlan) {
      this.floorPlan = floorPlan;
    }
  }

  public static class FloorPlanViewHolder extends BaseViewHolder implements FloorTableContract {
    NiceFloorPlanView floorPlanView;
    TextView nameLabel;
    TextView tablesLabel;

    protected FloorPlanItem item;
    protected final FloorPlanAdapter adapter;

    public FloorPlanViewHolder(View itemView, FloorPlanAdapter adapter) {
      super(itemView);
      this.adapter = adapter;
      // The listener reads item when the card is tapped, so a tap always acts on the floor plan
      // from the most recent bind.
      itemView.setOnClickListener(v -> onItemClicked(adapter, v));
    }

    private void onItemClicked(FloorPlanAdapter adapter, View v) {
      // Relies on bind having run, since item is only assigned there.
      adapter.ordersFragment.selectFloorPlan(item.floorPlan);
    }

    @Override
    protected void onInit() {
      floorPlanView = (NiceFloorPlanView) findView(R.id.floorplan);
      floorPlanView.setIsPreview(true);
      nameLabel = (TextView) findView(R.id.floorplan_name);
      tablesLabel = (TextView) findView(R.id.floorplan_tables);
    }

    public void bind(FloorPlanItem item) {
      this.item = item;
      FloorPlan floorPlan = item.floorPlan;
      nameLabel.setText(floorPlan.name);
      // The table count comes from Utilities.sizeOf on the table list and is formatted into the
      // total_tables_number_template string.
      tablesLabel.setText(nameLabel.getContext().getString(R.string.total_tables_number_template, Utilities.sizeOf(floorPlan.tables)));
      // Passing this holder as the contract makes the view call back groupOrdersByTable and
      // getHighlightedTableId on it.
      floorPlanView.setFloorPlan(floorPlan, this);
    }

    @Override
    public void onTableClicked(FloorTableView tableView, FloorTable table, List<Order> orders) {

    }

    @Override
    public Map<String, List<Order>> groupOrdersByTable(String tableId) {
      return adapter.ordersFragment.groupOrdersByTable(tableId);
    }

    @Override
    public String getHighlightedTableId() {
      return adapter.orderGroupId;
    }
  }
}

/*
 * Lists inventory catalog items, one row each, with every cell wired to the InventoryDataSource
 * passed in. rows stays null until setItems is called, so setItems has to run before the
 * RecyclerView asks for a count or a row. setItems rebuilds the rows, redraws and scrolls back to
 * the top. Each ItemViewHolder shows the item name and its first letter, plus either the available
 * quantity on tablets or the base price elsewhere. Tapping a cell calls setItemEnabled with false
 * on the data source.
 */
package com.ixtavex.ypos.terminal.inventory.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.ImageLoader;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItem;
import com.ixtavex.ypos.terminal.inventory.InventoryDataSource;

import java.util.ArrayList;
import java.util.List;

public class InventoryItemAdapter extends RecyclerView.Adapter implements NotificationCenter.NotificationObserver {

	private List<InventoryItemRow> rows;
	private RecyclerView recyclerView;

	private final BaseFragment host;
	Activity activity;

	private InventoryDataSource controller;

	private final boolean tablet;

	public class InventoryItemRow {

		public InventoryCatalogItem item;
		public ItemViewType viewType = ItemViewType.INVENTORY_ITEM;

		public InventoryItemRow(InventoryCatalogItem item) {
			this.item = item;
		}
	}

	@Override
	public void didReceivedNotification(int id, Object... args)
	{

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindHolder((ItemHolderBase)holder,position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
	{
		return  createHolder(viewGroup,i);
	}

	public InventoryItemAdapter(InventoryDataSource controller, BaseFragment host) {
		// The host's base activity is captured once and used as the inflater context in
		// createHolder.
		activity = host.getBaseActivity();

		this.controller = controller;
		this.host = host;
		// The tablet check runs once here, and every holder reads this flag to choose its price
		// text.
		this.tablet = DeviceUtils.isTablet();
	}

	@Override
	public int getItemCount() {
		return this.rows.size();
	}

	public void bindHolder(ItemHolderBase holder, int position)
	{
		holder.bind(this.rows.get(position));
	}

	@Override
	public int getItemViewType(int i)
	{
		return this.rows.get(i).viewType.ordinal();
	}

	public ItemHolderBase createHolder(ViewGroup parent, int i)
	{
		ItemViewType t = ItemViewType.getById(i);
		int resId;

		if(t == ItemViewType.INVENTORY_ITEM) {

			// INVENTORY_ITEM always inflates the tablet item layout here. The number stored in its
			// enum constant is only used for other view types.
			resId = R.layout.store_li_menu_item_tablet;
		} else {
			resId = t.layoutRes;
		}
		View itemView = LayoutInflater.from(activity).inflate(resId, parent, false);


		return t.getViewHolder(itemView, this);
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView)
	{
		this.recyclerView = recyclerView;
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = null;
	}

	@Override
	public long getItemId(int i) {
		InventoryItemRow item = this.rows.get(i);

		// Rows holding an item get the hash of its inventory item id as their id, and rows without
		// one fall back to the hash of their view type.
		if(item.item != null) { //item view
			return item.item.inventoryItemId.hashCode();
		} else {
			return item.viewType.hashCode();
		}
	}


	public void setItems(List<InventoryCatalogItem> items)
	{
		this.rows = new ArrayList<>();

		for(int i = 0; i < items.size(); i++)
		{
			this.rows.add(new InventoryItemRow(items.get(i)));
		}

		// The list is redrawn first and then scrolled to the top, so a new item list starts at
		// position 0 when the adapter is attached.
		this.notifyDataSetChanged();

		if(this.recyclerView != null) {
			this.recyclerView.scrollToPosition(0);
		}
	}

	abstract static class ItemHolderBase extends BaseViewHolder {
		protected final InventoryItemAdapter adapter;
		protected InventoryItemRow row;

		ItemHolderBase(View itemView, InventoryItemAdapter adapter) {
			super(itemView);
			this.adapter = adapter;
		}

		public void bind(InventoryItemRow row) {
			this.row = row;
		}
	}

	enum ItemViewType {
		INVENTORY_ITEM(0) {

			@Override
			ItemHolderBase getViewHolder(View itemView,InventoryItemAdapter adapter)
			{
				return new ItemViewHolder(itemView,adapter);
			}
		};

		/**
		 * Cached once, because values() returns a new array on every call.
		 */
		private static ItemViewType[] cValues = ItemViewType.values();

		public static ItemViewType getById(int i)
		{
			return cValues[i];
		}

		private final int layoutRes;

		ItemViewType(int res)
		{
			this.layoutRes = res;
		}

		abstract ItemHolderBase getViewHolder(View itemView, InventoryItemAdapter adapter);
	}

	public static class ItemViewHolder extends  ItemHolderBase {
		View itemLayout;
		View descriptionLayout;
		TextView nameLabel;
		TextView priceLabel;
		TextView promoPriceLabel;
		TextView placeholderLabel;
		ImageView imageView;
		ImageButton orderButton;
		View stopLabel;

		public boolean selected;
		InventoryCatalogItem item;

		/**
		 * This is the same adapter object the base class stores. It is kept here so the click
		 * handler and updateViews can reach the adapter's private fields.
		 */
		private final InventoryItemAdapter adapter;

		public ItemViewHolder(View itemView, InventoryItemAdapter adapter)
		{
			super(itemView, adapter);
			this.adapter = adapter;
		}

		@Override
		protected void onInit()
		{
			this.nameLabel = findView(R.id.item_label);
			this.placeholderLabel = findView(R.id.item_placeholder);
			this.priceLabel = findView(R.id.item_price);
			this.promoPriceLabel = findView(R.id.item_priceWithPromo);
			this.imageView = findView(R.id.item_image);
			this.orderButton = findView(R.id.item_orderButton);
			this.itemLayout = findView(R.id.itemLayout);
			this.descriptionLayout = findView(R.id.item_descriptionLayout);
			this.stopLabel = findView(R.id.stop_label);

			// Registered once in onInit. The handler reads the item field at click time, so it
			// acts on whichever row was bound last.
			itemView.setOnClickListener(v -> onOrderClicked(v));
		}

		private void onOrderClicked(View v) {
			// Only the data source is changed. Nothing in this adapter redraws the row afterwards.
			adapter.controller.setItemEnabled(this.item, false);
		}

		@Override
		public void bind(InventoryItemRow row)
		{
			super.bind(row);

			this.item = row.item;

			updateViews();
		}

		private void updateViews() {
			String  itemName = this.item.name;

			if(Utilities.isEmptyText(itemName)) {
				itemName = "Nameless";
			}

			this.nameLabel.setText(itemName);
			// The fallback name guarantees at least one character, so the initial can always be
			// taken.
			this.placeholderLabel.setText(itemName.substring(0, 1));

			// The promo label may be missing from the layout, and it is hidden on every bind.
			if(this.promoPriceLabel != null) {
				this.promoPriceLabel.setVisibility(View.GONE);
			}

			String priceText;

			// On tablets, a known quantity is shown as "x" followed by the compact amount, and a
			// null quantity shows "Unknown". On other devices the base price is formatted instead.
			if(this.adapter.tablet) {
				if(this.item.availableQuantity == null) {
					priceText = "Unknown";
				} else {
					String s = Formatter.formatAmountCompact(this.item.availableQuantity);
					priceText = "x" + s;
				}
			} else {
				priceText = Formatter.formatAmount(this.item.basePrice);
			}

			this.priceLabel.setText(priceText);

			// Loading a transparent colour, with the same colour as placeholder, replaces whatever
			// image a recycled cell last showed.
			ImageLoader.getPicasso().load(R.color.transparent)
					.placeholder(R.color.transparent)
					.into(this.imageView);

			// Reset on every bind, so a reused holder never carries a previous row's selected
			// state.
			this.selected = false;
		}

	}

}

/*
 * Lists inventory categories in a RecyclerView and keeps their selection borders in step with the
 * InventoryDataSource taken from the hosting fragment. setCategories wraps each category in a
 * CategoryItem, on tablets passes the first one through selectCategory, then redraws the list.
 * Tapping a cell also goes through selectCategory, which changes the data source and then has
 * refreshSelection update every visible holder. A holder shows its border when hasCategory reports
 * its category. View types are enum ordinals that CategoryViewType maps back, and the grid span
 * lookup reads the same items list.
 */
package com.ixtavex.ypos.terminal.inventory.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItemsCategory;
import com.ixtavex.ypos.terminal.inventory.InventoryDataSource;
import com.ixtavex.ypos.terminal.inventory.fragments.InventoryCategoriesFragment;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter implements NotificationCenter.NotificationObserver {

	private RecyclerView recyclerView;
	private List<CategoryItem> items;
	Context context;

	private final InventoryCategoriesFragment fragment;
	private InventoryDataSource controller;

	@Override
	public void didReceivedNotification(int id, Object... args)
	{
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindHolder((CategoryHolderBase)holder,position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
	{
		return  createHolder(viewGroup,i);
	}

	public CategoryAdapter(InventoryCategoriesFragment fragment) {
		this.fragment = fragment;

		this.items = new ArrayList<>();

		this.context = fragment.getContext();

		this.controller = fragment.getInventory();
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;

		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();


		if(layoutManager instanceof GridLayoutManager){
			GridLayoutManager gridLayoutManager = (GridLayoutManager)layoutManager;
			gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// Category cells take one grid column, and any other view type spans the whole
					// row; since CATEGORY is the only type defined, every cell takes one column.
					CategoryViewType v = items.get(position).viewType;

					if(v == CategoryViewType.CATEGORY){
						return 1;
					}
					return gridLayoutManager.getSpanCount();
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
		// Guards against a null list, although the constructor and setCategories both assign a
		// non-null one.
		return (items != null) ? items.size() : 0;
	}

	public void bindHolder(CategoryHolderBase holder, int position)
	{
		holder.bind(this.items.get(position));
	}

	private void selectCategory(InventoryCatalogItemsCategory category)
	{
		// Selection is not kept in the adapter: removeCategory changes the data source, and the
		// borders are then redrawn from hasCategory.
		this.controller.removeCategory(category);
		this.refreshSelection();
	}


	public class CategoryItem {

		public InventoryCatalogItemsCategory category;
		public CategoryViewType viewType = CategoryViewType.CATEGORY;

		public CategoryItem(InventoryCatalogItemsCategory category) {
			this.category = category;
		}
	}

	public abstract static class CategoryHolderBase extends BaseViewHolder {
		protected final CategoryAdapter adapter;
		protected final InventoryDataSource controller;

		protected CategoryItem item;

		public CategoryHolderBase(View itemView, CategoryAdapter adapter) {
			super(itemView);
			this.adapter = adapter;
			this.controller = adapter.controller;
		}

		public void bind(CategoryItem item) {
			this.item = item;
		}
	}

	public CategoryHolderBase createHolder(ViewGroup parent, int i){
		// i is the ordinal returned by getItemViewType, so the lookup turns it back into the enum
		// constant.
		CategoryViewType t = CategoryViewType.getById(i);
		int resId;

		if (t == CategoryViewType.CATEGORY){
			if(DeviceUtils.isTablet()){
				// This cast assumes the adapter is attached to a RecyclerView whose layout manager
				// is a GridLayoutManager, because recyclerView is only set in
				// onAttachedToRecyclerView.
				GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
				int spanCount = layoutManager.getSpanCount();

				// A single-column grid inflates the 172 tablet cell, and a grid with two or more
				// columns inflates the 105 cell.
				if(spanCount == 1){
					resId = R.layout.store_li_menu_category_tablet_172;
				}else{
					resId = R.layout.store_li_menu_category_tablet_105;
				}
			}else{
				resId = R.layout.store_li_menu_category;
			}
		}else{
			// Non-category types inflate the layout stored in their enum constant.
			resId = t.layoutRes;
		}
		View itemView = LayoutInflater.from(context).inflate(resId, parent, false);

		return t.getViewHolder(itemView,this);
	}

	@Override
	public int getItemViewType(int i){
		return this.items.get(i).viewType.ordinal();
	}

	public void refreshSelection() {
		// Before the adapter is attached there are no child views to update.
		if(recyclerView == null) {
			return;
		}

		// Only child views currently attached are visited. Rows bound later show the new state
		// because bind calls updateSelection.
		int count = recyclerView.getChildCount();

		for(int i = 0; i < count; i++) {
			View view = recyclerView.getChildAt(i);
			RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);

			if(holder instanceof CategoryViewHolder) {
				((CategoryViewHolder)holder).updateSelection();
			}
		}
	}

	public boolean isEmpty()
	{
		return this.items.isEmpty();
	}

	public void setCategories(List<InventoryCatalogItemsCategory> categories)
	{
		// Replaces the list instead of clearing it. A null categories argument would fail in the
		// loop below.
		this.items = new ArrayList<>();
		boolean tablet = DeviceUtils.isTablet();

		for(InventoryCatalogItemsCategory category : categories) {
			this.items.add(new CategoryItem(category));
		}

		// On tablets the first category is selected before notifyDataSetChanged. The refresh then
		// reaches only rows already on screen, and rows bound afterwards read the new state
		// themselves.
		if(tablet && !Utilities.isEmptyCollection(categories)) {
			selectCategory(categories.get(0));
		}

		this.notifyDataSetChanged();

	}

	enum CategoryViewType {
		CATEGORY(R.layout.ordermaker_li_order_item) {
			@Override
			CategoryHolderBase getViewHolder(View itemView,CategoryAdapter adapter)
			{
				return new CategoryViewHolder(itemView,adapter);
			}
		};

		/**
		 * Cached once, because values() returns a new array on every call.
		 */
		private static CategoryViewType[] cValues = CategoryViewType.values();

		public static CategoryViewType getById(int i)
		{
			return cValues[i];
		}

		private final int layoutRes;

		CategoryViewType(int res)
		{
			this.layoutRes = res;
		}

		abstract CategoryHolderBase getViewHolder(View itemView, CategoryAdapter adapter);

	}

	public static class CategoryViewHolder extends  CategoryHolderBase {
		View selectionBorder;
		TextView titleLabel;
		ImageView image;
		TextView placeholderText;
		private InventoryCatalogItemsCategory category;

		public CategoryViewHolder(View itemView, CategoryAdapter adapter)
		{
			super(itemView, adapter);

			// The listener reads the category field at click time, so a recycled holder acts on
			// the category it was most recently bound to.
			itemView.setOnClickListener(v -> onClicked(adapter, v));
		}

		private void onClicked(CategoryAdapter adapter, View v) {
			adapter.selectCategory(category);
		}

		@Override
		protected void onInit()
		{
			this.titleLabel = findView(R.id.category_Label);
			this.image = findView(R.id.category_Image);
			this.placeholderText = findView(R.id.category_placeholderText);
			this.selectionBorder = findView(R.id.selected_border);
		}

		@Override
		public void bind(CategoryItem item)
		{
			this.category = (InventoryCatalogItemsCategory)item.category;

			String categoryName = this.category.name;

			if (Utilities.isEmptyText(categoryName)) {
				categoryName = "Nameless";
			}

			this.titleLabel.setText(categoryName);
			// The fallback name guarantees at least one character, so substring(0, 1) cannot fail
			// on an empty name.
			this.placeholderText.setText(categoryName.substring(0, 1));

			updateSelection();
		}


		private void updateSelection(){
			// A layout without a selected_border view shows no selection state.
			if(selectionBorder == null){
				return;
			}

			// The border is visible exactly while the data source reports the category as held.
			if(this.controller.hasCategory(this.category)) {
				selectionBorder.setVisibility(View.VISIBLE);
			} else {
				selectionBorder.setVisibility(View.GONE);
			}
		}

	}


}

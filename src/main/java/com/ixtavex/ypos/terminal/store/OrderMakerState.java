/*
 * Plain holder of order-editing state, with public mutable fields and no behaviour: order type,
 * table, customer, the order with its saved and dirty flags, seats, menu data, promotion data,
 * selection and the origin and current stores. seats and menuItems start as empty lists and
 * quantity as 1, while every other reference starts null.
 */
package com.ixtavex.ypos.terminal.store;

import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.FreeItems;
import com.ixtavex.ypos.terminal.core.models.MenuCategory;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.Seat;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class OrderMakerState
{
	public OrderType orderType;
	public FloorTable floorTable;
	public Customer customer;
	public Order order;
	public boolean isSaved;
	public boolean isDirty;
	public String reference;
	public String label;
	public boolean isSeatedOrder;
	public List<Seat> seats = new ArrayList<>();
	public boolean isEditable;
	public MenuCacheTree menuTree;
	public List<MenuCategory> categories;
	public List<MenuItem> menuItems = new ArrayList<>();
	/**
	 * Takes results as an untyped Object array, so receivers must know the element order.
	 */
	public Action1<Object[]> onResult;
	public List<FreeItems> freeItems;
	public String promoCode;
	public int quantity = 1;
	public MenuItem selectedMenuItem;
	public Store originStore;
	public Store currentStore;
	public String pinCode;
}

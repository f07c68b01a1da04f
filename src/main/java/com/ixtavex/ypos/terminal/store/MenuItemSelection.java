package com.ixtavex.ypos.terminal.store;

import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.CommonModifierDto;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.models.RelatedModifierDto;

import java.math.BigDecimal;
import java.util.List;

/**
 * A menu item chosen for the order, with its modifiers and prices.
 */
public class MenuItemSelection
{
	/**
	 * Never set by the factories below, so it stays null unless a caller assigns it.
	 */
	public MenuItem menuItem;
	public List<RelatedModifierDto> relatedModifiers;
	public List<CommonModifierDto> commonModifiers;
	public BigDecimal basePrice;
	public BigDecimal overridePrice;
	/**
	 * Starts at 1, and none of the factories change it.
	 */
	public int quantity = 1;

	/**
	 * When set, {@link #isSelectable()} always returns false.
	 */
	public boolean disabled;

	public MenuItemSelection()
	{
	}

	/**
	 * Plain selection: no modifiers and no override price.
	 */
	public static MenuItemSelection createFromItem(MenuItem menuItem)
	{
		return MenuItemSelection.createWithModifiers(menuItem, null, null);
	}

	public static MenuItemSelection createWithModifiers(MenuItem menuItem, List<RelatedModifierDto> relatedModifiers, List<CommonModifierDto> commonModifiers)
	{
		return MenuItemSelection.createFull(menuItem, relatedModifiers, commonModifiers, null);
	}

	/**
	 * All other factories end here; every argument may be null and is stored as given.
	 */
	public static MenuItemSelection createFull(MenuItem menuItem, List<RelatedModifierDto> relatedModifiers, List<CommonModifierDto> commonModifiers, BigDecimal overridePrice)
	{
		MenuItemSelection menuItemSelection = new MenuItemSelection();
		menuItemSelection.menuItem = menuItem;
		menuItemSelection.relatedModifiers = relatedModifiers;
		menuItemSelection.commonModifiers = commonModifiers;
		menuItemSelection.overridePrice = overridePrice;
		return menuItemSelection;
	}

	public static MenuItemSelection createWithOverride(MenuItem item, BigDecimal price)
	{
		return createFull(item, null, null, price);
	}

	/**
	 * Returns true when the item can be added as it is: the selection is not disabled, item folding is on,
	 * the item has neither an open price nor a measure, and there are no modifiers.
	 */
	public boolean isSelectable()
	{
		// let's see and decide whether we should open dialog
		boolean skipped = false;
		// At most one branch runs, and each flips skipped from false to true, so any matching
		// condition makes the result false.
		if (disabled)
		{
			skipped = !skipped;
		}
		else if (!AppSettings.isFoldItemsInOrderMaker())
		{
			skipped = !skipped;
		}
		else
		{
			// menuItem must be non-null once the selection is enabled and folding is on.
			boolean somethingIsSelected = menuItem.isOpenPrice || menuItem.measurable;
			if (somethingIsSelected)
			{
				skipped = !skipped;
			}
			else if (!Utilities.isEmptyCollection(relatedModifiers) || !Utilities.isEmptyCollection(commonModifiers))
			{
				skipped = !skipped;
			}
		}
		return !skipped;
	}
}

/*
 * Holds one page of cash drawer items together with a count value.
 */
package com.ixtavex.ypos.terminal.core.models;

import java.util.List;

@SuppressWarnings({"WeakerAccess", "DefaultFileTemplate"})
public class FilteredCashDrawerItems {

	public int count;
	public List<CashDrawerItem> results;
}

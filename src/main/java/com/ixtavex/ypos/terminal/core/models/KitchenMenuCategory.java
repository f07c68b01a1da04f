/*
 * Describes a menu category shown in the kitchen view, selected by default, with a Gson list type
 * for reading lists of it and a comparator by name.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.reflect.TypeToken;
import com.ixtavex.ypos.terminal.common.util.Utilities;

import java.lang.reflect.Type;
import java.util.Comparator;
import java.util.List;

public class KitchenMenuCategory {

	public String menuCategoryId;
	public String name;
	public boolean isSelected = true;
	public Image image;

	/**
	 * Captures the generic List<KitchenMenuCategory> type so that Gson can deserialize a list
	 * without losing the element type.
	 */
	public static final Type LIST_TYPE = new TypeToken<List<KitchenMenuCategory>>() {
	}.getType();

	/**
	 * Sorts by getNameSafe, so categories with empty or null names sort as "Nameless".
	 */
	public static final Comparator<? super KitchenMenuCategory> COMPARATOR = (o1, o2) -> o1.getNameSafe().compareTo(o2.getNameSafe());

	/**
	 * Equality uses only menuCategoryId and name; isSelected and image are ignored, so a selected
	 * and an unselected copy are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		KitchenMenuCategory that = (KitchenMenuCategory) o;

		if (menuCategoryId != null ? !menuCategoryId.equals(that.menuCategoryId) : that.menuCategoryId != null)
			return false;
		return name != null ? name.equals(that.name) : that.name == null;

	}

	/**
	 * Hashes the same two fields that equals compares, keeping the two methods consistent.
	 */
	@Override
	public int hashCode() {
		int result = menuCategoryId != null ? menuCategoryId.hashCode() : 0;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		return result;
	}

	public String getNameSafe() {
		return Utilities.isEmptyText(name) ? "Nameless" : name;
	}
}

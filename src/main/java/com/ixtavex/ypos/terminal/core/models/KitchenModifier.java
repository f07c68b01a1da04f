/*
 * Describes a modifier on a kitchen order item, with value equality over its id, name and
 * quantity.
 */
package com.ixtavex.ypos.terminal.core.models;

public class KitchenModifier {
	public String modifierId;
	public String name;
	public int quantity;

	/**
	 * Builds text such as "2 x Nameless" for quantity 2 and a null name.
	 */
	public String getNameAndQtySafe() {
		return quantity + " x " + (name == null ? "Nameless" : name);

	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		KitchenModifier modifier = (KitchenModifier) o;

		if (quantity != modifier.quantity) return false;
		if (modifierId != null ? !modifierId.equals(modifier.modifierId) : modifier.modifierId != null)
			return false;
		return name != null ? name.equals(modifier.name) : modifier.name == null;

	}

	/**
	 * Combines the same three fields that equals compares, so equal modifiers hash alike.
	 */
	@Override
	public int hashCode() {
		int result = modifierId != null ? modifierId.hashCode() : 0;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + quantity;
		return result;
	}
}

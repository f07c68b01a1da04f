/*
 * Generic id and title pair used for the inventory lookup lists.
 */
package com.ixtavex.ypos.terminal.core.models;

@SuppressWarnings({"unused", "DefaultFileTemplate"})
public class InventoryEntity {

	public String id;
	public String title;
}

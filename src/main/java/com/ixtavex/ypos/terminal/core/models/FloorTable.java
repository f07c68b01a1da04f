/*
 * Describes a table on a floor plan: shape, number, seat count and geometry, plus a back-reference
 * to its plan used for display names. copyWith duplicates a table under a given plan, and
 * getNameForChoose builds a label from string resources.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.ResourceStrings;

@SuppressWarnings({"UnusedDeclaration", "DefaultFileTemplate"})
public class FloorTable {

	public String tableId;
	public FloorTableType tableType;
	public String number;
	public int seats;
	public float x;
	public float y;
	public float width;
	public float height;
	public float angle;
	public String description;
	// Marked transient, so Gson skips it; it has to be set in code, for example through copyWith.
	public transient FloorPlan floorplan;

	private static final String NAMELESS_TABLE = "Nameless table";

	public FloorTable() {
	}

	public String getNameSafe() {
		return number == null ? NAMELESS_TABLE : number;
	}

	// Uses the plan-and-table template when a plan is attached, otherwise the table-only template;
	// a null number shows as the nameless text.
	public String getNameForChoose(ResourceStrings resourceStrings) {
		if (floorplan != null) {
			return resourceStrings.getString(R.string.floorplan_table_template, floorplan.getNameSafe(), getNameSafe());
		} else {
			return resourceStrings.getString(R.string.table_template, getNameSafe());
		}
	}

	// Copies every other field and attaches the given plan, which may differ from this table's
	// own.
	public FloorTable copyWith(FloorPlan floorPlan) {
		FloorTable floorTable = new FloorTable();
		floorTable.floorplan = floorPlan;
		floorTable.tableId = tableId;
		floorTable.number = number;
		floorTable.x = x;
		floorTable.y = y;
		floorTable.width = width;
		floorTable.height = height;
		floorTable.angle = angle;
		floorTable.tableType = tableType;
		floorTable.seats = seats;
		floorTable.description = description;
		return floorTable;
	}

	// Serialized as "0" for CIRCLE and "1" for SQUARE.
	public enum FloorTableType {
		@SerializedName("0")
		CIRCLE,
		@SerializedName("1")
		SQUARE
	}
}

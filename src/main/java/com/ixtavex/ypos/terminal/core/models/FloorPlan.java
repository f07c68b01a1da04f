/*
 * Holds a floor plan with its image, tables and terminal points, plus a comparator for ordering
 * those points.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.util.Utilities;

import java.util.Comparator;
import java.util.List;

@SuppressWarnings({"UnusedDeclaration", "DefaultFileTemplate"})
public class FloorPlan {

	// Orders points by ascending order value, so a point with order 1 comes before one with order
	// 3.
	public static final Comparator<TerminalFloorPoint> TERMINAL_FLOOR_POINT_COMPARATOR =
			(o1, o2) -> Integer.compare(o1.order, o2.order);
	public String planId;
	public String name;
	public Image image;
	public List<FloorTable> tables;
	public List<TerminalFloorPoint> points;

	// Falls back to "Nameless" whenever Utilities.isEmptyText reports the name empty.
	public CharSequence getNameSafe() {
		return Utilities.isEmptyText(name) ? "Nameless" : name;
	}

	// Copies only name and planId; image, tables and points stay null in the copy.
	public FloorPlan lightCopy() {
		FloorPlan floorPlan = new FloorPlan();
		floorPlan.name = name;
		floorPlan.planId = planId;
		return floorPlan;
	}
}

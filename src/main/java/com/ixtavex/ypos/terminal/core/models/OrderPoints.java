/*
 * Points totals for one order: the most usable, plus the points earned and spent.
 */
package com.ixtavex.ypos.terminal.core.models;

@SuppressWarnings("FieldHasSetterButNoGetter")
public class OrderPoints {
    //region Dto
    public float maxPointsUsableForOrder;
    public float pointsEarned;
    public float pointsSpent;
    //endregion
}

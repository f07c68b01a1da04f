/*
 * Request to copy or move one order item to a seat: isMove true means move, and the seat is sent
 * by its number.
 */
package com.ixtavex.ypos.terminal.core.models;

public class CopyOrMoveRequest {

    // @formatter:off
    public String   orderItemId;
    public boolean  isMove;
    public int      seat;
    // @formatter:on

    public CopyOrMoveRequest(OrderItem iItem, boolean iOperationType, Seat iDest) {
        orderItemId = iItem.orderItemId;
        isMove = iOperationType;
        seat = iDest.number;
    }

}

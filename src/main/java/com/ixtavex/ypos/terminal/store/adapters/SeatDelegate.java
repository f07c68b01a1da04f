/*
 * Callback a seat list uses to report taps and ask which seat shows as selected.
 */
package com.ixtavex.ypos.terminal.store.adapters;

import com.ixtavex.ypos.terminal.core.models.Seat;

public interface SeatDelegate {
    void onSeatClick(Seat seat);

    boolean isSeatSelected(Seat seat);
}

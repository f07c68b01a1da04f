/*
 * Connects SeatsViewHolder to its views: the constructor finds all_seats, add_seat and
 * seats_recyclerview in source and stores them in the target's fields. It also gives the two
 * buttons click listeners that call onAllSeatsClick and onAddSeatClick. unbind reverses this by
 * clearing the fields and listeners, and a second call throws IllegalStateException.
 */
package com.ixtavex.ypos.terminal.store.misc;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class SeatsViewHolder_ViewBinding implements Unbinder {
    private SeatsViewHolder target;
    private View allSeatsView;
    private View addSeatView;

    public SeatsViewHolder_ViewBinding(SeatsViewHolder target, View source) {
        this.target = target;

        // findRequiredView fails if the ID is missing from source; the text names the field and
        // method for that error.
        View view = Utils.findRequiredView(source, R.id.all_seats, "field 'allSeats' and method 'onAllSeatsClick'");
        target.allSeats = view;
        allSeatsView = view;
        // DebouncingOnClickListener drops rapid repeated clicks, so a quick double tap triggers
        // the handler only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onAllSeatsClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.add_seat, "field 'addSeat' and method 'onAddSeatClick'");
        target.addSeat = view;
        addSeatView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onAddSeatClick();
            }
        });
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.seats_recyclerview, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        SeatsViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is nulled first, so a second unbind is caught by the check above.
        this.target = null;

        target.allSeats = null;
        target.addSeat = null;
        target.recyclerView = null;

        // The clickable views are kept in their own fields so that their listeners can still be
        // removed after the target's fields are nulled.
        allSeatsView.setOnClickListener(null);
        allSeatsView = null;
        addSeatView.setOnClickListener(null);
        addSeatView = null;
    }
}

/*
 * Shows a list of seats, one row per seat with its number on the seat's color, and hands taps and
 * the selected look to a SeatDelegate. setSeats refills the shown list and redraws everything.
 * Each bind reads the delegate's selection answer, so a row's selected border is only as fresh as
 * its last bind.
 */
package com.ixtavex.ypos.terminal.store.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.core.models.Seat;

import java.util.ArrayList;
import java.util.List;

public class SeatsAdapter extends RecyclerView.Adapter<SeatsAdapter.BaseSeatViewHolder> {

    private final SeatDelegate delegate;
    private List<SeatItem> seatItems;

    public SeatsAdapter(SeatDelegate delegate) {
        seatItems = new ArrayList<>();
        this.delegate = delegate;

        // The delegate must not be null, because getClass() here would throw.
        AppLogger.logDebug("SeatsAdapter", "Created SeatsAdapter, with delegate " + delegate.getClass());
    }

    @Override
    public BaseSeatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_li_seat, parent, false);
        return new SeatViewHolder(itemView, this);
    }

    @Override
    public void onBindViewHolder(BaseSeatViewHolder seatViewHolder, int position) {
        seatViewHolder.bind(seatItems.get(position));
    }

    @Override
    public long getItemId(int i) {
        // The row id is the seat number, so two seats with the same number share an id.
        return seatItems.get(i).seat.number;
    }

    @Override
    public int getItemCount() {
        return seatItems.size();
    }

    public void setSeats(List<Seat> seats) {
        seatItems.clear();
        for(Seat seat : seats) {
            seatItems.add(new SeatItem(seat));
        }
        notifyDataSetChanged();
    }

    public static class SeatViewHolder extends BaseSeatViewHolder {

        public TextView numberLabel;

        private final SeatsAdapter adapter;

        public SeatViewHolder(View view, SeatsAdapter seatsAdapter) {
            super(view);
            adapter = seatsAdapter;
            numberLabel = (TextView) view.findViewById(R.id.number);
            view.setOnClickListener(view1 -> SeatViewHolder.this.onSeatClicked(seatsAdapter, view1));
        }

        private void onSeatClicked(SeatsAdapter seatsAdapter, View view) {
            // Uses the SeatItem set by the last bind, so a tap reports the seat currently shown.
            seatsAdapter.delegate.onSeatClick(item.seat);
        }

        @Override
        public void bind(SeatItem item) {
            super.bind(item);
            numberLabel.setText(Integer.toString(item.seat.number));
            // The background takes the seat's own color. The root, which must be a FrameLayout for
            // the cast, then gets a bordered ripple foreground when the delegate calls the seat
            // selected and a plain ripple otherwise.
            itemView.setBackgroundColor(item.seat.color);
            ((FrameLayout)itemView).setForeground(itemView.getContext().getDrawable(adapter.delegate.isSeatSelected(item.seat) ? R.drawable.seat_ripple_border : R.drawable.seat_ripple));
        }
    }

    public static abstract class BaseSeatViewHolder extends RecyclerView.ViewHolder {

        protected SeatItem item;

        public BaseSeatViewHolder(View view) {
            super(view);
        }

        public void bind(SeatItem item) {
            this.item = item;
        }

    }

    /**
     * Wraps a Seat for binding; as a non-static inner class it also holds a reference to its
     * adapter.
     */
    private class SeatItem {
        private final Seat seat;

        public SeatItem(Seat seat) {
            this.seat = seat;
        }
    }
}

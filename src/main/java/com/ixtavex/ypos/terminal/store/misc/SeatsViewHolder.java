package com.ixtavex.ypos.terminal.store.misc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ObserversManagerHolder;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.core.models.Seat;
import com.ixtavex.ypos.terminal.store.OrderMakerContract;
import com.ixtavex.ypos.terminal.store.adapters.SeatDelegate;
import com.ixtavex.ypos.terminal.store.adapters.SeatsAdapter;

import java.util.List;

/**
 * Drives the horizontal seat strip for the host's order maker. It refreshes whenever that order
 * maker reports SEATS_CHANGED.
 */
public class SeatsViewHolder implements NotificationCenter.NotificationObserver, SeatDelegate {
    @BindView(R.id.all_seats)
    public View allSeats;
    @BindView(R.id.add_seat)
    public View addSeat;
    @BindView(R.id.seats_recyclerview)
    public RecyclerView recyclerView;

    public interface SeatsHost extends ObserversManagerHolder {
        OrderMakerContract getOrderMaker();
    }

    private final View root;
    private final SeatsHost host;
    private SeatsAdapter seatsAdapter;

    /**
     * Constructor for class.
     *
     * @param root The {@link View} that represents this view holder
     * @param host The {@link SeatsHost}
     */
    public SeatsViewHolder(View root, SeatsHost host) {
        this.root = root;
        this.host = host;

        // Must run before the recycler view is used, because the binding assigns recyclerView,
        // allSeats and addSeat.
        ButterKnife.bind(this, root);

        // Configure recycler view
        seatsAdapter = new SeatsAdapter(this);
        seatsAdapter.setHasStableIds(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(
                root.getContext(),
                LinearLayoutManager.HORIZONTAL,
                false)
        );
        recyclerView.setAdapter(seatsAdapter);

        // Observe NotificationCenter.SEATS_CHANGED notifications
        host.getObserversManager().addObserver(this, new int[]{NotificationCenter.SEATS_CHANGED});
    }

    @OnClick
    public void onAddSeatClick() {
        host.getOrderMaker().showSeatPicker();
    }

    @OnClick
    public void onAllSeatsClick() {
        host.getOrderMaker().showAllSeats();
    }

    /**
     * Shows the view
     */
    public void show() {
        root.setVisibility(View.VISIBLE);

        scheduleRefresh();
    }

    public void scheduleRefresh() {
        // Refreshes after a 16ms delay. The holder itself is passed as the third argument.
        ThreadUtils.postDelayed(this::refreshSeats, 16, this);
    }

    private void refreshSeats() {
        // The refresh is posted, so the view may be detached by the time it runs. In that case
        // nothing is updated.
        if (!root.isAttachedToWindow()) {
            return;
        }

        allSeats.setBackgroundResource(
                host.getOrderMaker().isOrderEmpty()
                        ? R.drawable.ypos_custom_btn_accent_with_border_4
                        : R.drawable.ypos_custom_btn_accent
        );

        List<Seat> seats = host.getOrderMaker().getSeats();
        seatsAdapter.setSeats(seats);

        int seatCount = host.getOrderMaker().getSeatCount();

        // A seat count of -1 skips the scroll. Otherwise the list scrolls to the first seat whose
        // number equals that count, and no match means no scroll.
        if (seatCount == -1) {
            return;
        }

        // Scroll to the corresponding seat
        for (int index = 0; index < seats.size(); index++) {
            if (seats.get(index).number == seatCount) {
                recyclerView.smoothScrollToPosition(index);
                break;
            }
        }
    }

    /**
     * Hides the view
     */
    public void hide() {
        root.setVisibility(View.GONE);
    }

    /**
     * Called when the user clicks a seat.
     *
     * @param seat The {@link Seat}
     */
    @Override
    public void onSeatClick(Seat seat) {
        host.getOrderMaker().selectSeat(seat);
    }

    /**
     * Queries the order maker for the given {@link Seat}.
     *
     * @param seat The {@link Seat} to query
     * @return the order maker's answer for the given {@link Seat}
     */
    @Override
    public boolean isSeatSelected(Seat seat) {
        return getOrderMaker().isSeatAvailable(seat);
    }

    // region >> ADDITIONAL GETTERS AND SETTERS << //

    public OrderMakerContract getOrderMaker() {
        return host.getOrderMaker();
    }

    public int getVisibility() {
        return root.getVisibility();
    }

    /**
     * The height is given in dp and converted to pixels.
     */
    public void setHeight(int height) {
        ViewGroup.LayoutParams parentParams = root.getLayoutParams();

        parentParams.height = DeviceUtils.dpToPx(height);
        root.setLayoutParams(parentParams);
    }

    /**
     * Casts to FrameLayout params, so the root must sit inside a FrameLayout.
     */
    public void resetTopMargin() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) root.getLayoutParams();

        layoutParams.topMargin = 0;
        root.setLayoutParams(layoutParams);
    }

    // endregion

    // region >> NOTIFICATION OBSERVER << //

    /**
     * Notifies this class that an event occurred.
     *
     * @param notificationId The notification ID
     * @param args           The notification arguments
     */
    @Override
    public void didReceivedNotification(int notificationId, Object... args) {
        if (notificationId == NotificationCenter.SEATS_CHANGED) {
            if (args[0] == host.getOrderMaker()) {
                scheduleRefresh();
            }
        }
    }

    // endregion

    public void hideAddSeat() {
        resetTopMargin();
        addSeat.setVisibility(View.GONE);
    }
}

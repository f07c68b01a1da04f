/*
 * Shows a dialog that moves or copies one order item to another seat: a header row describes the
 * item, and a horizontal list offers every seat except the one the item is on. OK passes the move
 * flag and the picked seat to the presenter's moveItemToSeat, cancelling does nothing, and any
 * dismissal closes the keyboard. SeatPicker keeps the chosen seat and resets the adapter on each
 * tap so the highlight follows the choice.
 */
package com.ixtavex.ypos.terminal.store;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.Seat;
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity;
import com.ixtavex.ypos.terminal.store.adapters.SeatDelegate;
import com.ixtavex.ypos.terminal.store.adapters.SeatsAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SeatTransferDialog
{
	private final OrderItem orderItem;
	private final boolean move;
	private final OrderMakerActivity activity;

	public SeatTransferDialog(OrderItem orderItem, boolean move, OrderMakerActivity activity)
	{
		this.orderItem = orderItem;
		this.move = move;
		this.activity = activity;
	}

	public void showTransferDialog()
	{
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.ordermaker_copy_order_item_d, null);
		SeatPicker seatPicker = new SeatPicker(mainView);
		DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(activity);
		// The title follows the move flag, the same flag that decides between move and copy on OK.
		AlertDialog alertDialog = builder.setTitleResId(move ? R.string.move_to_seat : R.string.copy_to_seat)
				.setCustomView(mainView)
				.setWidth(-1)
				.setPositiveButton(R.string.ok_button_text, (d, w) -> transferItem(seatPicker, d, w))
				.setOnDismissListener((dialog) -> onDialogDismissed(dialog))
				.setOnCancelListener((dialog) -> onDialogCancelled(dialog))
				.setNegativeButton(R.string.cancel_button_text, SeatTransferDialog::onDialogCancelClicked)
				.create();
		activity.processDialog(alertDialog);
		alertDialog.show();
	}

	private void transferItem(SeatPicker seatPicker, DialogInterface dialog, int which)
	{
		activity.getPresenter().moveItemToSeat(orderItem, move, seatPicker.selectedSeat);
	}

	private void onDialogDismissed(DialogInterface dialog)
	{
		BaseFragment.hackyCloseKeyboard(activity);
	}

	private static void onDialogCancelled(DialogInterface dialog)
	{
	}

	private static void onDialogCancelClicked(DialogInterface dialog, int which)
	{
	}

	private class SeatPicker implements SeatDelegate
	{
		private final SeatsAdapter seatAdapter;
		private final List<Seat> seats;
		private Seat selectedSeat;

		public SeatPicker(ViewGroup v)
		{
			new ItemRowBinder(v);

			RecyclerView recyclerView = v.findViewById(R.id.recycler_view);
			LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
			recyclerView.setLayoutManager(linearLayoutManager);
			recyclerView.setHasFixedSize(false);

			seatAdapter = new SeatsAdapter(this);
			recyclerView.setAdapter(seatAdapter);

			// Copied into a new list so removing the item's seat leaves the presenter's list
			// untouched.
			seats = new ArrayList<>(activity.getPresenter().getSeats());
			for (Seat item : seats)
			{
				// getSeat() gives the item's seat number, which is compared with each seat's
				// number.
				if (orderItem.getSeat() == item.number)
				{
					// Only the first seat with a matching number is removed, and breaking right
					// after the removal stops the for-each before it can throw a
					// ConcurrentModificationException.
					seats.remove(item);
					break;
				}
			}
			// The first remaining seat is preselected so OK works without a tap; this needs at
			// least one seat other than the item's own.
			selectedSeat = seats.get(0);
			refreshAdapter();
		}

		private void refreshAdapter()
		{
			seatAdapter.setSeats(seats);
		}

		@Override
		public void onSeatClick(Seat seat)
		{
			selectedSeat = seat;
			refreshAdapter();
		}

		@Override
		public boolean isSeatSelected(Seat seat)
		{
			// Compared by reference, so the highlight matches only the exact Seat objects held in
			// this list.
			return selectedSeat == seat;
		}
	}

	private class ItemRowBinder
	{
		/**
		 * Binds the order item to the row views.
		 */
		public ItemRowBinder(ViewGroup layout)
		{
			TextView name = layout.findViewById(R.id.name);
			TextView description = layout.findViewById(R.id.description);
			TextView price = layout.findViewById(R.id.item_price);
			TextView quantityView = layout.findViewById(R.id.menuItemCount);

			String itemName = orderItem.getFullName(false);
			if (orderItem.quantity > 1)
			{
				// Shows a per-unit price when more than one unit is ordered; a calculated price of
				// 9.00 for 3 units appends 3.00 to the name.
				double unitPrice = orderItem.calculatedPrice.doubleValue() / orderItem.quantity;
				itemName += ", " + Formatter.formatAmount(new BigDecimal(unitPrice));
			}
			name.setText(itemName);

			BigDecimal itemPriceWithNVAT = orderItem.calculatedPrice;
			price.setText(Formatter.formatAmount(orderItem.calculatedPrice));

			String orderItemModifiers = orderItem.getModifiersAsString();
			if (TextUtils.isEmpty(orderItemModifiers))
			{
				description.setVisibility(View.GONE);
			}
			else
			{
				description.setText(orderItemModifiers);
				description.setVisibility(View.VISIBLE);
			}

			String qtyText = Integer.toString(orderItem.quantity);
			// The device setting decides whether a count of 3 reads as 3 or as x3.
			if (DeviceUtils.shouldShowQuantityPrefix())
			{
				qtyText = "x" + qtyText;
			}
			quantityView.setText(qtyText);
		}
	}
}

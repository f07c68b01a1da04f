/*
 * Shows a dialog for typing a replacement price for one order item and passes it, rounded to two
 * places, to the activity's presenter. OK, the cancel button, back-cancel and dismiss all close
 * the soft keyboard through the active fragment, and only OK with a parseable entry changes the
 * price.
 */
package com.ixtavex.ypos.terminal.store;

import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.misc.DecimalInputFilter;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity;

import java.math.BigDecimal;

public class PriceOverrideDialog
{
	private final OrderMakerActivity activity;
	private final OrderItem orderItem;

	public PriceOverrideDialog(OrderMakerActivity activity, OrderItem orderItem)
	{
		this.activity = activity;
		this.orderItem = orderItem;
	}

	public void show()
	{
		final View view = LayoutInflater.from(activity).inflate(R.layout.order_d_price_override, null);
		final EditText editText = (EditText) view.findViewById(R.id.edit_text_amount);
		// The filter is built with its default settings, while the amount dialog passes 2 or 3
		// places.
		editText.setFilters(new InputFilter[] { new DecimalInputFilter() });
		final AlertDialog dialog = new DialogHelper.DialogBuilder(activity)
				.setTitleResId(R.string.price_override)
				.setCustomView(view)
				.setPositiveButton(R.string.ok_button_text, (d, w) -> applyPriceOverride(editText, d, w))
				.setNegativeButton(R.string.cancel_button_text, (d, w) -> onCancelClicked(d, w))
				.setOnCancelListener((d) -> onCancelled(d))
				.setOnDismissListener((d) -> onDismissed(d))
				.create();
		// Set after create() because Done must click this dialog's positive button.
		editText.setOnEditorActionListener((textView, id, event) -> onEditorActionDone(dialog, textView, id, event));
		activity.processDialog(dialog);
		dialog.show();
		// Applied after show(), once the window is up, to give a fixed 320dp width converted to
		// pixels for the screen density and a height that fits the content.
		dialog.getWindow().setLayout(DeviceUtils.dpToPx(320), ViewGroup.LayoutParams.WRAP_CONTENT);
		activity.getActiveFragment().showKeyboard(editText);
	}

	private void applyPriceOverride(EditText amountEditText, DialogInterface dialog, int which)
	{
		try
		{
			String text = amountEditText.getText().toString();
			// An empty field becomes 0 and setScale turns it into 0.00; 12.5 becomes 12.50.
			BigDecimal newPrice = new BigDecimal(TextUtils.isEmpty(text) ? 0 : Double.valueOf(text));
			newPrice = newPrice.setScale(2, BigDecimal.ROUND_HALF_DOWN);
			activity.getPresenter().overridePrice(orderItem, newPrice);
		}
		catch (Exception e)
		{
			AppLogger.logException(e);
			// On a parse failure the error toast is the only result, and the item keeps its price.
			Toaster.showToast(activity, R.string.error);
		}
		activity.getActiveFragment().hackyCloseKeyboard();
	}

	private void onCancelClicked(DialogInterface dialog, int which)
	{
		activity.getActiveFragment().hackyCloseKeyboard();
	}

	private void onCancelled(DialogInterface dialog)
	{
		activity.getActiveFragment().hackyCloseKeyboard();
	}

	private void onDismissed(DialogInterface dialog)
	{
		activity.getActiveFragment().hackyCloseKeyboard();
	}

	/**
	 * Done on the soft keyboard acts as OK; other actions return false so default handling still
	 * applies.
	 */
	private static boolean onEditorActionDone(AlertDialog dialog, TextView textView, int actionId, KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			return true;
		}
		return false;
	}
}

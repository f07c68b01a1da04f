/*
 * Shows a dialog for entering a decimal amount with two or three decimal places, then reports the
 * rounded value through onAmountEntered or signals onCancelled. When three decimals are allowed
 * and setHardwareRunning(true) succeeds, scale weight notifications can overwrite the text field
 * while scale mode is on. Confirm, the cancel button, back-cancel, dismiss and the no-scales
 * notice all end in resetInput, which hides the keyboard, drops the scale subscription and passes
 * false to the hardware flag. The manual or scale choice is stored in app settings, so the next
 * dialog opens in the same mode.
 */
package com.ixtavex.ypos.terminal.store;

import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.misc.DecimalInputFilter;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ObserversManager;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.core.PrintManager;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.UOM;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;

import java.math.BigDecimal;
import java.math.RoundingMode;

import rx.functions.Action0;
import rx.functions.Action1;

public class AmountInputDialog
{
	private final BaseActivity context;
	private final Action1<BigDecimal> onAmountEntered;
	private final Action0 onCancelled;
	private final boolean allowThreeDecimals;
	private String title;
	private String initialValue;
	/**
	 * Holds the SCALE_WEIGHT subscription; resetInput empties it so later readings stop writing
	 * into the field after the dialog closes.
	 */
	private ObserversManager scaleListener = new ObserversManager();
	/**
	 * Starts from the stored mode; kiosk builds force it to true in setupScaleSwitch, and only
	 * while it is true do scale readings replace the text.
	 */
	private boolean useScale = AppSettings.isScalesModeInputDialog();
	private UOM unit;

	public AmountInputDialog(BaseActivity context, String title, String initialValue, Action1<BigDecimal> onAmountEntered, Action0 onCancelled, boolean allowThreeDecimals, UOM unit)
	{
		this.context = context;
		this.onAmountEntered = onAmountEntered;
		this.onCancelled = onCancelled;
		this.title = title;
		this.initialValue = initialValue;
		this.allowThreeDecimals = allowThreeDecimals;
		this.unit = unit;
	}

	public void show()
	{
		final View view = LayoutInflater.from(context).inflate(R.layout.amount_input_v, null);
		final EditText amountEditText = (EditText) view.findViewById(R.id.edit_text_amount);
		// The same flag picks the rounding scale on confirm and whether scale input is set up, so
		// the field and the result use the same number of decimal places.
		amountEditText.setFilters(new InputFilter[] { new DecimalInputFilter(allowThreeDecimals ? 3 : 2) });
		amountEditText.setText(initialValue);
		final AlertDialog dialog = new DialogHelper.DialogBuilder(context)
				.setTitle(title)
				.setCustomView(view)
				.setPositiveButton(R.string.ok_button_text, (d, w) -> onAmountConfirmed(amountEditText, d, w))
				.setOnDismissListener((d) -> onDialogDismissed(d))
				.setOnCancelListener((d) -> onDialogCancelled(d))
				.setNegativeButton(R.string.cancel_button_text, (d, w) -> onCancelClicked(d, w))
				.create();
		// Attached after create() because the handler needs the built dialog in order to press its
		// positive button.
		amountEditText.setOnEditorActionListener((textView, id, event) -> onEditorAction(dialog, textView, id, event));
		BaseFragment fragment = context.getCurrentFragment();
		if (fragment != null)
		{
			fragment.processDialog(dialog);
		}
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// In kiosk builds with no scales configured, a notice is shown instead of the input
		// dialog, and acknowledging it counts as a cancel.
		if (HardwareRegister.getScales() == null && BuildFlags.isKiosk())
		{
			AlertDialogHelper.showDialogWithListener(context, context.getString(R.string.no_scales_selected),
					(d, w) -> onNoScalesConfirmed(d, w));
		}
		else
		{
			dialog.show();
		}

		// Scale input is wired only for three-decimal amounts, and only when
		// setHardwareRunning(true) returns true; resetInput later passes false.
		if (allowThreeDecimals && PrintManager.setHardwareRunning(true))
		{
			setupScaleSwitch(view);
			scaleListener.register((id, data) -> onScaleWeight(amountEditText, id, data), NotificationCenter.SCALE_WEIGHT);
		}
	}

	private void onAmountConfirmed(EditText amountEditText, DialogInterface dialog, int which)
	{
		try
		{
			String text = amountEditText.getText().toString();
			// An empty field parses as 0; text that cannot be parsed throws into the catch below.
			BigDecimal value = new BigDecimal(TextUtils.isEmpty(text) ? 0 : Double.valueOf(text));
			// ROUND_HALF_DOWN to 3 or 2 places; with two places, 1.5 becomes 1.50 and an empty
			// field gives 0.00.
			value = value.setScale(allowThreeDecimals ? 3 : 2, BigDecimal.ROUND_HALF_DOWN);
			onAmountEntered.call(value);
		}
		catch (Exception e)
		{
			AppLogger.logException(e);
			Toaster.showToast(context, R.string.error);
			// A parse or callback failure reaches the caller as a cancellation after the error
			// toast.
			onCancelled.call();
		}
		resetInput();
	}

	private void onDialogDismissed(DialogInterface dialog)
	{
		resetInput();
	}

	private void onDialogCancelled(DialogInterface dialog)
	{
		onCancelled.call();
		resetInput();
	}

	private void onCancelClicked(DialogInterface dialog, int which)
	{
		onCancelled.call();
		resetInput();
	}

	/**
	 * Done on the soft keyboard clicks the positive button, so it takes the same path as OK;
	 * returning false for other actions leaves them to default handling.
	 */
	private static boolean onEditorAction(AlertDialog dialog, TextView textView, int actionId, KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			return true;
		}
		return false;
	}

	private void onNoScalesConfirmed(DialogInterface dialog, int which)
	{
		onCancelled.call();
		resetInput();
	}

	private void onScaleWeight(EditText amountEditText, int id, Object[] data)
	{
		if (useScale)
		{
			// The reading comes as a BigDecimal in data[0], and the factors below imply kilograms:
			// Grm multiplies by 1000, Mg by 1000000, and Lb divides by 0.45359237 to three places,
			// so 0.5 becomes 1.102. Other units keep the value unchanged.
			BigDecimal value = (BigDecimal) data[0];
			switch (unit)
			{
				case Grm:
					value = value.multiply(new BigDecimal(1000));
					break;
				case Mg:
					value = value.multiply(new BigDecimal(1000000));
					break;
				case Lb:
					value = value.divide(new BigDecimal("0.45359237"), 3, RoundingMode.HALF_UP);
					break;
			}
			amountEditText.setText(Formatter.formatPlainAmount(value));
		}
	}

	private void resetInput()
	{
		BaseFragment.hackyCloseKeyboard(context);
		scaleListener.unregisterAll();
		PrintManager.setHardwareRunning(false);
	}

	private void setupScaleSwitch(View view)
	{
		// Kiosk mode disables typing and forces scale input without showing the switch.
		if (BuildFlags.isKiosk())
		{
			view.findViewById(R.id.edit_text_amount).setEnabled(false);
			useScale = true;
			return;
		}
		// The manual/scale switch sits in a ViewStub that is inflated only here, so its child
		// views can be found only after inflate().
		ViewStub viewStub = (ViewStub) view.findViewById(R.id.scales_switch);
		viewStub.inflate();
		final View manualInput = view.findViewById(R.id.manual_input);
		final View scalesInput = view.findViewById(R.id.scales_input);
		Action0 selectionUpdateAction = () -> updateSelection(manualInput, scalesInput);
		// Called once right away so the switch shows the mode loaded from settings before any
		// click.
		selectionUpdateAction.call();

		manualInput.setOnClickListener((v) -> selectManualInput(selectionUpdateAction, v));
		scalesInput.setOnClickListener((v) -> selectScaleInput(selectionUpdateAction, v));
	}

	private void updateSelection(View manualInput, View scalesInput)
	{
		manualInput.setSelected(!useScale);
		scalesInput.setSelected(useScale);
	}

	private void selectManualInput(Action0 selectionUpdateAction, View v)
	{
		useScale = false;
		AppSettings.setScalesModeInputDialog(useScale);
		selectionUpdateAction.call();
	}

	private void selectScaleInput(Action0 selectionUpdateAction, View v)
	{
		useScale = true;
		AppSettings.setScalesModeInputDialog(useScale);
		selectionUpdateAction.call();
	}
}

/*
 * Shows a modal dialog for driving the MsPos fiscal printer by hand, using one of two layouts
 * chosen by the isCorrection flag given to the constructor. show inflates the layout and hands it
 * to ViewHolder or CorrectionViewHolder, which bind the widgets, fill the spinners from the static
 * label-to-code lists and attach click listeners; show then builds and displays the dialog. Each
 * button handler passes a lambda to MsPosFiscalPrinter.getInstance().doRawWork, and that lambda
 * reads the form and calls the printer core step by step, checking the shared error object after
 * every call. The holders reach back to the shower only for its dialog field, which the close
 * button dismisses.
 */
package com.ixtavex.ypos.terminal.mspos;

import android.app.DatePickerDialog;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.mspos.fragments.MsPosSettingsFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class MsPosReceiptDialogShower {

    private final boolean isCorrection;
    /**
     * Assigned by show before the dialog is displayed. The holders' close listeners read it only
     * when clicked, and by then it is set.
     */
    private AlertDialog dialog;
    private final MsPosSettingsFragment fragment;
    /**
     * Activity taken from the fragment at construction. It is the context for inflating the layout
     * and for the dialog builder.
     */
    private final BaseActivity cntx;

    public MsPosReceiptDialogShower(MsPosSettingsFragment fragment, boolean isCorrection) {
        this.fragment = fragment;
        this.cntx = fragment.getBaseActivity();
        this.isCorrection = isCorrection;
    }

    public void show() {
        // Inflated with no parent view. The flag that picks the layout here must agree with the
        // holder chosen below, because that holder's binding requires this layout's ids.
        final ViewGroup view = (ViewGroup) LayoutInflater.from(cntx).inflate(this.isCorrection ? R.layout.mspos_d_correction_receipt : R.layout.mspos_d_receipt, null);

        // The holder is not stored anywhere. The click listeners it registers on the views capture
        // it, so it lives as long as the dialog's views do.
        if (this.isCorrection) {
            //noinspection UnusedAssignment
            CorrectionViewHolder holder = new CorrectionViewHolder(this, view);
        }
        else {
            //noinspection UnusedAssignment
            ViewHolder holder = new ViewHolder(this, view);
        }

        // Dismissal and cancellation run the same keyboard-closing helper, so neither way of
        // closing skips it.
        dialog = new DialogHelper.DialogBuilder(cntx)
                .setTitleResId(this.isCorrection ? R.string.correction_receipt : R.string.receipt)
                .setCustomView(view)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setCancelable(false)
                .setOnDismissListener(dialog -> BaseFragment.hackyCloseKeyboard(cntx))
                .setOnCancelListener(dialog -> BaseFragment.hackyCloseKeyboard(cntx))
                .create();

        dialog.show();
    }

    /**
     * Labels paired with receipt-type codes from MsPosFiscalPrinter for the ordinary dialog. List
     * order is spinner order, so position i selects get(i).second, and each call builds a new
     * list.
     */
    private static ArrayList<Pair<String, Integer>> getReceiptType() {
        final ArrayList<Pair<String, Integer>> operationType = new ArrayList<>();
        operationType.add(new Pair<>("Приход", MsPosFiscalPrinter.RecTypeSellSell));
        operationType.add(new Pair<>("Возврат прихода", MsPosFiscalPrinter.RecTypeSellRefund));
        operationType.add(new Pair<>("Расход", MsPosFiscalPrinter.RecTypeBuy));
        operationType.add(new Pair<>("Возврат расхода", MsPosFiscalPrinter.RecTypeBuyRefund));
        operationType.add(new Pair<>("Нефискальный", MsPosFiscalPrinter.RecTypeUnfiscal));
        return operationType;
    }

    /**
     * The same four operation labels for the correction dialog, but with literal codes 1 to 4 and
     * no non-fiscal entry. For example, selecting the second entry sends 2 as printReceipt's first
     * argument.
     */
    private static ArrayList<Pair<String, Integer>> getOperationType() {
        final ArrayList<Pair<String, Integer>> operationType = new ArrayList<>();
        operationType.add(new Pair<>("Приход", 1));
        operationType.add(new Pair<>("Возврат прихода", 2));
        operationType.add(new Pair<>("Расход", 3));
        operationType.add(new Pair<>("Возврат расхода", 4));
        return operationType;
    }

    /**
     * Each tax-mode code is a distinct single bit, from 0x01 through 0x20. Both holders send the
     * code at the selected position to setDensity.
     */
    public static List<Pair<String, Integer>> getTaxModes() {
        final List<Pair<String, Integer>> taxModes = new ArrayList<>();
        taxModes.add(new Pair<>("ОСН", 0x01));
        taxModes.add(new Pair<>("УСН доход", 0x02));
        taxModes.add(new Pair<>("УСН доход - расход", 0x04));
        taxModes.add(new Pair<>("ЕНВД", 0x08));
        taxModes.add(new Pair<>("ЕСН", 0x10));
        taxModes.add(new Pair<>("Патент", 0x20));
        return taxModes;
    }

    /**
     * Tax labels mapped to MsPosFiscalPrinter tax numbers and used by both holders' tax spinners.
     * For example, spinner position 4 yields TaxNum0.
     */
    private static List<Pair<String, Integer>> getTaxes() {
        final List<Pair<String, Integer>> taxes = new ArrayList<>();
        taxes.add(new Pair<>("НДС 18%", MsPosFiscalPrinter.TaxNum18));
        taxes.add(new Pair<>("НДС 10%", MsPosFiscalPrinter.TaxNum10));
        taxes.add(new Pair<>("НДС 18/118", MsPosFiscalPrinter.TaxNum18_118));
        taxes.add(new Pair<>("НДС 10/110", MsPosFiscalPrinter.TaxNum10_110));
        taxes.add(new Pair<>("НДС 0%", MsPosFiscalPrinter.TaxNum0));
        taxes.add(new Pair<>("БЕЗ НДС", MsPosFiscalPrinter.TaxNumNO));
        return taxes;
    }

    /**
     * Form for an ordinary receipt: open, add items, then close with payments or void. Each button
     * issues its own printer job, so the calls reach the printer in whatever order the buttons are
     * pressed.
     */
    public static class ViewHolder {
        @BindView(R.id.cashier_edit_text)
        public EditText cashier_edit_text;
        @BindView(R.id.operation_type_spinner)
        public Spinner operation_type_spinner;
        @BindView(R.id.tax_mode_spinner)
        public Spinner tax_mode_spinner;
        @BindView(R.id.open_rec)
        public Button open_rec;
        @BindView(R.id.order_item_name_edit_text)
        public EditText order_item_name_edit_text;
        @BindView(R.id.qty_edit_text)
        public EditText qty_edit_text;
        @BindView(R.id.tax_spinner)
        public Spinner tax_spinner;
        @BindView(R.id.price_edit_text)
        public EditText price_edit_text;
        @BindView(R.id.add_position_button)
        public Button add_position_button;
        @BindView(R.id.cash_pay_edit_text)
        public EditText cash_pay_edit_text;
        @BindView(R.id.card_pay_edit_text)
        public EditText card_pay_edit_text;
        @BindView(R.id.close_receipt_button)
        public Button close_receipt_button;
        @BindView(R.id.void_receipt_button)
        public Button void_receipt_button;
        @BindView(R.id.close_button)
        public Button close_button;

        private final MsPosReceiptDialogShower shower;
        private final ViewGroup view;

        /**
         * Kept so the click handlers can turn a spinner position back into a code. Each list is
         * the same one the matching spinner's labels were built from.
         */
        private final List<Pair<String, Integer>> operationTypes;
        private final List<Pair<String, Integer>> taxModes;
        private final List<Pair<String, Integer>> taxes;

        public ViewHolder(MsPosReceiptDialogShower shower, ViewGroup view) {
            this.shower = shower;
            this.view = view;
            // Must run before anything below. The widget fields are null until bound, and the
            // listener and adapter calls use them.
            ButterKnife.bind(this, view);

            // Dismisses only after the user confirms. shower.dialog is read at click time, when
            // show has already assigned it.
            close_button.setOnClickListener(v -> AlertDialogHelper.showConfirmDialogById(view.getContext(), R.string.close, () -> shower.dialog.dismiss(), null));
            open_rec.setOnClickListener(v -> onOpenRecClick());
            add_position_button.setOnClickListener(v -> onAddPositionClick());
            close_receipt_button.setOnClickListener(v -> onCloseReceiptClick());
            void_receipt_button.setOnClickListener(v -> onVoidReceiptClick());
            // The listeners above are attached before these final lists are assigned. That works
            // because the lambdas read the lists only on click, after the constructor has
            // finished.
            operationTypes = MsPosReceiptDialogShower.getReceiptType();

            final ArrayList<String> operationTypeList = new ArrayList<>();
            for (Pair<String, Integer> type : operationTypes) {
                operationTypeList.add(type.first);
            }

            // Labels are added in list order, so spinner position and list index agree. Reordering
            // getReceiptType changes both together.
            operation_type_spinner.setAdapter(new ArrayAdapter<>(view.getContext(), R.layout.simple_dropdown_item_1line_medium, operationTypeList));
            // Starts on the first entry, so the handlers' get(position) has a valid index even if
            // the user never touches the spinner.
            operation_type_spinner.setSelection(0);
            taxModes = MsPosReceiptDialogShower.getTaxModes();

            final ArrayList<String> taxModeList = new ArrayList<>();
            for (Pair<String, Integer> type : taxModes) {
                taxModeList.add(type.first);
            }

            tax_mode_spinner.setAdapter(new ArrayAdapter<>(view.getContext(), R.layout.simple_dropdown_item_1line_medium, taxModeList));
            tax_mode_spinner.setSelection(0);
            taxes = MsPosReceiptDialogShower.getTaxes();

            final ArrayList<String> taxList = new ArrayList<>();
            for (Pair<String, Integer> type : taxes) {
                taxList.add(type.first);
            }

            tax_spinner.setAdapter(new ArrayAdapter<>(view.getContext(), R.layout.simple_dropdown_item_1line_medium, taxList));
            tax_spinner.setSelection(0);
            // Started last, once the widgets are bound, because its success callback writes into
            // the cashier field.
            loadSettings();
        }

        /**
         * Cancels the printer's open receipt through the same doRawWork path, with the false flag
         * that the add and close steps also use.
         */
        private void onVoidReceiptClick() {
            MsPosFiscalPrinter.getInstance().doRawWork("onVoidReceiptClick", false, (core, error) -> {
                core.cancelReceipt(error);
                error.check();
            });
        }

        private void onCloseReceiptClick() {
            // Payment start is issued and checked before the amounts are read, so this step runs
            // even when both amounts are zero.
            MsPosFiscalPrinter.getInstance().doRawWork("onCloseReceiptClick", false, (core, error) -> {
                core.startPayment(error);
                error.check();
                final String cash_pay = ViewHolder.this.cash_pay_edit_text.getText().toString();
                final String card_pay = ViewHolder.this.card_pay_edit_text.getText().toString();
                // The parsed values only decide which lines print. The raw field text, not the
                // BigDecimal, is what goes to the printer.
                final BigDecimal cash = Formatter.parseAmount(cash_pay);
                final BigDecimal card = Formatter.parseAmount(card_pay);

                // Card prints before cash, and each prints only when above zero. For example, cash
                // 150 with card 0 prints only the cash line, while cash 100 with card 50 prints
                // the card line and then the cash line.
                if (card.compareTo(BigDecimal.ZERO) > 0) {
                    core.printTextWithAlign(MsPosFiscalPrinter.PayTypeCard, card_pay, "ЭЛЕКТРОННЫМИ:", error);
                    error.check();
                }

                if (cash.compareTo(BigDecimal.ZERO) > 0) {
                    core.printTextWithAlign(MsPosFiscalPrinter.PayTypeCash, cash_pay, "НАЛИЧНЫМИ:", error);
                    error.check();
                }

                // The footer is printed last and unconditionally, after any payment lines.
                core.printFooter(error);
                error.check();
            });
        }

        private void onAddPositionClick() {
            MsPosFiscalPrinter.getInstance().doRawWork("onAddPositionClick", false, (core, error) -> {
                // The tax number at the selected position goes to setBaudRate first. Quantity,
                // price and item-name text then go unparsed to setCustomerInfo, with an empty
                // fourth argument.
                core.setBaudRate(taxes.get(ViewHolder.this.tax_spinner.getSelectedItemPosition()).second, error);
                error.check();
                core.setCustomerInfo(
                        ViewHolder.this.qty_edit_text.getText().toString(),
                        ViewHolder.this.price_edit_text.getText().toString(),
                        ViewHolder.this.order_item_name_edit_text.getText().toString(), "", error);
                error.check();
            });
        }

        private void onOpenRecClick() {
            // Passes true to doRawWork, as the correction job does, unlike the other three
            // handlers.
            MsPosFiscalPrinter.getInstance().doRawWork("onOpenRecClick", true, (core, error) -> {
                // Sends, in order, the cashier name, the selected tax-mode bit and the selected
                // receipt-type code. For example, choosing the second tax mode sends 0x02 to
                // setDensity.
                core.setReference(
                        ViewHolder.this.cashier_edit_text.getText().toString(),
                        error);
                error.check();
                core.setDensity(taxModes.get(ViewHolder.this.tax_mode_spinner.getSelectedItemPosition()).second, error);
                error.check();
                core.setTimeout(
                        operationTypes.get(ViewHolder.this.operation_type_spinner.getSelectedItemPosition()).second, error);
                error.check();
            });
        }

        /**
         * Runs once per holder. On success it fills the cashier field with a fixed default that
         * the user can overwrite before opening; on failure it logs the error and hands it to
         * ErrorHandler for a dialog.
         */
        private void loadSettings() {
            MsPosFiscalPrinter.getInstance().getHardwareSettings().subscribe(
                    result -> {
                        cashier_edit_text.setText("кассир1");
                    },
                    err -> {
                        AppLogger.logException(err);
                        ErrorHandler.createErrorDialog(err);
                    }
            );
        }

    }

    /**
     * Form for a correction receipt. onCorrectionReceiptClick prints it in one job from the
     * operation type, tax mode, tax, correction type, document fields and payment amounts.
     */
    public static class CorrectionViewHolder {
        @BindView(R.id.cashier_edit_text)
        public EditText cashier_edit_text;
        @BindView(R.id.operation_type_spinner)
        public Spinner operation_type_spinner;
        @BindView(R.id.tax_mode_spinner)
        public Spinner tax_mode_spinner;
        @BindView(R.id.doc_name_edit_text)
        public EditText doc_name_edit_text;
        @BindView(R.id.doc_date_button)
        public Button doc_date_button;
        @BindView(R.id.doc_num_edit_text)
        public EditText doc_num_edit_text;
        @BindView(R.id.tax_spinner)
        public Spinner tax_spinner;
        @BindView(R.id.correction_type_spinner)
        public Spinner correction_type_spinner;
        @BindView(R.id.cash_pay_edit_text)
        public EditText cash_pay_edit_text;
        @BindView(R.id.card_pay_edit_text)
        public EditText card_pay_edit_text;

        @BindView(R.id.correction_receipt_button)
        public Button correction_receipt_button;
        @BindView(R.id.close_button)
        public Button close_button;

        private final MsPosReceiptDialogShower shower;
        private final ViewGroup view;

        private final List<Pair<String, Integer>> operationTypes;
        private final List<Pair<String, Integer>> taxModes;
        private final List<Pair<String, Integer>> taxNums;

        public CorrectionViewHolder(MsPosReceiptDialogShower shower, ViewGroup view) {
            this.shower = shower;
            this.view = view;
            ButterKnife.bind(this, view);

            close_button.setOnClickListener(v -> AlertDialogHelper.showConfirmDialogById(view.getContext(), R.string.close, () -> shower.dialog.dismiss(), null));
            doc_date_button.setOnClickListener(v -> onDocDateButtonClick());
            correction_receipt_button.setOnClickListener(v -> onCorrectionReceiptClick());
            // This value goes to printReceipt, while setTimeout instead receives the fixed
            // RecTypeCorrectionRec constant.
            operationTypes = MsPosReceiptDialogShower.getOperationType();

            final ArrayList<String> operationTypeList = new ArrayList<>();
            for (Pair<String, Integer> type : operationTypes) {
                operationTypeList.add(type.first);
            }

            operation_type_spinner.setAdapter(new ArrayAdapter<>(view.getContext(), R.layout.simple_dropdown_item_1line_medium, operationTypeList));
            operation_type_spinner.setSelection(0);
            taxModes = MsPosReceiptDialogShower.getTaxModes();

            final ArrayList<String> taxModeList = new ArrayList<>();
            for (Pair<String, Integer> type : taxModes) {
                taxModeList.add(type.first);
            }

            tax_mode_spinner.setAdapter(new ArrayAdapter<>(view.getContext(), R.layout.simple_dropdown_item_1line_medium, taxModeList));
            tax_mode_spinner.setSelection(0);
            taxNums = MsPosReceiptDialogShower.getTaxes();

            final ArrayList<String> taxList = new ArrayList<>();
            for (Pair<String, Integer> type : taxNums) {
                taxList.add(type.first);
            }

            tax_spinner.setAdapter(new ArrayAdapter<>(view.getContext(), R.layout.simple_dropdown_item_1line_medium, taxList));
            tax_spinner.setSelection(0);
            // Correction type has no code list: printReceipt receives the spinner position itself,
            // 0 for the first label and 1 for the second, so these two labels must stay in this
            // order.
            List<String> items = new ArrayList<>();
            items.add("Самостоятельная");
            items.add("По предписанию");
            correction_type_spinner.setAdapter(new ArrayAdapter<>(view.getContext(), R.layout.simple_dropdown_item_1line_medium, items));
            correction_type_spinner.setSelection(0);

            loadSettings();
        }

        private void onDocDateButtonClick() {
            DateTime now = Clock.now();

            // DatePickerDialog counts months from 0 while Joda counts from 1. That is why the
            // picker is seeded with today's month minus 1 and the result is read back with plus 1;
            // for example, picking March arrives as month 2 and becomes 3.
            new DatePickerDialog(view.getContext(), (datePicker, year, month, day) -> {
                //noinspection MagicConstant
                DateTime date = now.withDate(year, month + 1, day).withMillisOfDay(0);
                DateTimeFormatter fmt = ISODateTimeFormat.dateTimeNoMillis();
                String dateStr = fmt.print(date);
                // The button text itself holds the chosen date, and it is what
                // onCorrectionReceiptClick sends. Until a date is picked, it is whatever text the
                // layout gave the button.
                CorrectionViewHolder.this.doc_date_button.setText(dateStr);
            }, now.getYear(), now.getMonthOfYear() - 1, now.getDayOfMonth()).show();

        }

        private void onCorrectionReceiptClick() {
            MsPosFiscalPrinter.getInstance().doRawWork("onCorrectionReceiptClick", true, (core, error) -> {

                // a receipt left in state other than 2 is cancelled before the correction
                try {
                    int status = core.getState(error);
                    final boolean open = status != 2;
                    if (open) {
                        core.cancelReceipt(error);
                        error.check();
                    }
                } catch (Throwable err) {
                    // Because the exception is swallowed here, a failure to read the state or to
                    // cancel, including one raised from error.check, does not stop the steps
                    // below.
                    AppLogger.logException(err);
                }

                // Cashier and tax mode are sent as in the ordinary open step, but setTimeout gets
                // the fixed correction constant whatever the operation spinner shows.
                core.setReference(
                        CorrectionViewHolder.this.cashier_edit_text.getText().toString(),
                        error);
                error.check();

                core.setDensity(taxModes.get(CorrectionViewHolder.this.tax_mode_spinner.getSelectedItemPosition()).second, error);
                error.check();

                core.setTimeout(MsPosFiscalPrinter.RecTypeCorrectionRec, error);
                error.check();

                // Argument order matters: operation code, cash text, card text, three fixed "0"
                // strings, tax number, correction-type position, then document name, date text and
                // number. All field text is passed unparsed.
                core.printReceipt(
                        operationTypes.get(CorrectionViewHolder.this.operation_type_spinner.getSelectedItemPosition()).second,
                        CorrectionViewHolder.this.cash_pay_edit_text.getText().toString(),
                        CorrectionViewHolder.this.card_pay_edit_text.getText().toString(),
                        "0", "0", "0",
                        taxNums.get(CorrectionViewHolder.this.tax_spinner.getSelectedItemPosition()).second,
                        CorrectionViewHolder.this.correction_type_spinner.getSelectedItemPosition(),
                        CorrectionViewHolder.this.doc_name_edit_text.getText().toString(),
                        CorrectionViewHolder.this.doc_date_button.getText().toString(),
                        CorrectionViewHolder.this.doc_num_edit_text.getText().toString(),
                        error
                );
                error.check();

                // The footer ends the job, as in the ordinary close step.
                core.printFooter(error);
                error.check();

            });
        }

        /**
         * Same as the ordinary form's loader: it sets the fixed cashier default on success and
         * logs and reports the error otherwise; the settings result itself is not read.
         */
        private void loadSettings() {
            MsPosFiscalPrinter.getInstance().getHardwareSettings().subscribe(
                    result -> {
                        cashier_edit_text.setText("кассир1");
                    },
                    err -> {
                        AppLogger.logException(err);
                        ErrorHandler.createErrorDialog(err);
                    }
            );
        }

    }

}

/*
 * Shows a settings table for the fiscal printer inside a non-cancelable dialog. onCreateDialog
 * builds the view through the base class and runs onViewCreated by hand. onViewCreated sets up the
 * recycler view once and calls reloadItems to build the rows. Each row reads its current value
 * lazily from the MsPosFiscalPrinter singleton's settings. Each edit writes back to that same
 * settings object, saves it, and calls reloadItems again, so subtitles and the conditional
 * font-size row stay current. onDestroyView drops the adapter so the next view creation rebuilds
 * everything.
 */
package com.ixtavex.ypos.terminal.mspos.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.adapters.CellType;
import com.ixtavex.ypos.terminal.common.adapters.TableCell;
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.OperationStage;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower;
import com.ixtavex.ypos.terminal.mspos.MsPosFiscalPrinter;
import com.ixtavex.ypos.terminal.mspos.MsPosKttSettingsDialogShower;
import com.ixtavex.ypos.terminal.mspos.MsPosReceiptDialogShower;
import com.ixtavex.ypos.terminal.mspos.MsPosSettings;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;

import java.util.ArrayList;
import java.util.List;

public class MsPosSettingsFragment extends BaseFragment {

    private static final String LOG_TAG = "EscPosSettingsFragment";

    @BindView(R.id.app_toolbar)
    Toolbar toolbar;
    @BindView(R.id.settings_recycler_view)
    RecyclerView recyclerView;

    private TableCellAdapter adapter;

    OperationStage stage = new OperationStage();
    private AlertDialog dialog;
    private View dialogView;


    /**
     * Stores the dialog layout id in the arguments bundle under "layoutIdArg"; this class never
     * reads that key itself.
     */
    public static BaseFragment newInstance() {
        MsPosSettingsFragment fragment = new MsPosSettingsFragment();
        Bundle b = new Bundle();
        b.putInt("layoutIdArg", R.layout.settings_f_dialog);
        fragment.setArguments(b);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is built and onViewCreated run here so the custom view is filled before the
        // dialog wraps it; the adapter check in onViewCreated turns any later call into a no-op.
        dialogView = super.onCreateView(LayoutInflater.from(getActivity()), null, null);
        onViewCreated(dialogView, null);
        final MsPosSettingsFragment fragment = this;
        // Both the close button and the cancel listener dismiss the fragment itself rather than
        // only the dialog object.
        dialog = new DialogHelper.DialogBuilder(getActivity())
                .setCustomView(dialogView)
                .setPositiveButton(R.string.close, (dialog1, which) -> fragment.dismiss() )
                .setOnCancelListener((DialogInterface.OnCancelListener) dialog1 -> fragment.dismiss() )
                .setCancelable(false).create();
        return dialog;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A non-null adapter means the rows were already built for this view, so setup is skipped
        // to avoid a second adapter and duplicated work.
        if (adapter != null) {
            return;
        }
        view.setPadding(0,0,0,0);
        DrawerActivity activity = getBaseNavActivity();
        toolbar.setTitle(R.string.mspos_settings);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        adapter = new TableCellAdapter();
        reloadItems(adapter);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rebuilds the whole row list from scratch on every call and hands it to the given adapter.
     * Every edit handler passes the same adapter1 back in, so one instance is refreshed
     * throughout. Row order is: register KKT, receipt, correction receipt, section divider, tax
     * mode, line length, font override switch, then the font size row only when the override is
     * on.
     */
    final void reloadItems(TableCellAdapter adapter1) {
        final List<TableCell> rows = new ArrayList<>();
        final MsPosSettingsFragment fragment = this;
        TableCell cell = new TableCell(CellType.SIMPLE, getString(R.string.register_kkt), () -> new MsPosKttSettingsDialogShower(fragment).show());
        rows.add(cell);
        rows.add(new TableCell(CellType.CELL_DIVIDER));

        cell = new TableCell(CellType.SIMPLE, getString(R.string.receipt), () -> new MsPosReceiptDialogShower(fragment, false).show());
        rows.add(cell);

        rows.add(new TableCell(CellType.CELL_DIVIDER));

        cell = new TableCell(CellType.SIMPLE,  getString(R.string.correction_receipt), () -> new MsPosReceiptDialogShower(fragment, true).show());
        rows.add(cell);

        rows.add(new TableCell(CellType.SECTION_DIVIDER));

        // The subtitle supplier maps the stored tax mode to its label from getTaxModes; Integer
        // tax.second is unboxed, so the comparison is numeric. If nothing matches and the mode is
        // non-zero, for example a stored 5 that the list lacks, the supplier resets it to 0 and
        // saves as a side effect, then shows the default label. A stored 0 with no match shows the
        // default label without saving.
        cell = new TableCell(CellType.SIMPLE_SUBTITLE,  getString(R.string.active_tax_mode), () -> {
            final MsPosFiscalPrinter fp = MsPosFiscalPrinter.getInstance();
            MsPosSettings settings = fp.getSettings();
            List<Pair<String, Integer>> taxModeList = MsPosReceiptDialogShower.getTaxModes();
            for (Pair<String, Integer> tax : taxModeList) {
                if (tax.second == settings.taxMode) {
                    return tax.first;
                }
            }
            if (settings.taxMode != 0) {
                settings.taxMode = 0;
                fp.saveSettings();
            }
            return getString(R.string.str_default);
        }, () -> {
            final MsPosFiscalPrinter fp = MsPosFiscalPrinter.getInstance();
            final MsPosSettings settings = fp.getSettings();
            List<Pair<String, Integer>> taxModeList = MsPosReceiptDialogShower.getTaxModes();
            // Inserting at index 0 puts a "default" choice with value 0 first; this changes the
            // list that getTaxModes returned.
            taxModeList.add(0, new Pair<>(getString(R.string.str_default), 0));

            List<DialogOptions> taxOptions = new ArrayList<>();
            for (Pair<String, Integer> tax : taxModeList) {
                DialogOptions dopt = new DialogOptions(tax.first, null, 0, dialog -> {
                    // Each option captures its own pair, saves the chosen value and rebuilds the
                    // rows so the subtitle shows the new label.
                    settings.taxMode = tax.second;
                    fp.saveSettings();
                    reloadItems(adapter1);
                });
                taxOptions.add(dopt);
            }
            AlertDialogHelper.showListDialog(taxOptions, getContext(), null, true, null, true, false);
        });
        rows.add(cell);
        rows.add(new TableCell(CellType.CELL_DIVIDER));

        cell = new TableCell(CellType.SIMPLE_SUBTITLE,  getString(R.string.line_length), () -> {
            final MsPosFiscalPrinter fp = MsPosFiscalPrinter.getInstance();
            final MsPosSettings settings = fp.getSettings();
            // With the default setting this shows 34 followed by the localized characters string.
            return settings.lineLength + " " + getString(R.string.characters);
        }, () -> {
            EditTextDialogShower editTextDialogShower = new EditTextDialogShower(getActivity(), fragment, true, new EditTextDialogDelegate() {
                @Override
                public String getInitialText() {
                    final MsPosFiscalPrinter fp = MsPosFiscalPrinter.getInstance();
                    final MsPosSettings settings = fp.getSettings();
                    return ""+settings.lineLength;
                }

                @Override
                public void onFinish(String newName) {
                    final MsPosFiscalPrinter fp = MsPosFiscalPrinter.getInstance();
                    final MsPosSettings settings = fp.getSettings();
                    try {
                        // Integer.valueOf throws NumberFormatException for empty, non-numeric or
                        // out-of-int input such as "9999999999". Any such failure lands in the
                        // catch below. The accepted range is 28 to 200 inclusive, so "27" fails
                        // and "28" is stored.
                        Integer lineLength = Integer.valueOf(newName);
                        if (lineLength < 28 || lineLength > 200) {
                            throw new PosFailThrowable(PosFail.fromType(PosFailType.INCORRECT_LINE_LENGTH));
                        }
                        settings.lineLength = lineLength;
                        fp.saveSettings();
                        reloadItems(adapter1);
                    } catch (Exception e) {
                        AppLogger.logException(e);
                        ErrorHandler.createErrorDialog(e);
                    }
                }

                @Override
                public String getTitle() {
                    return getString(R.string.line_length);
                }

                @Override
                public boolean numbersOnly() {
                    return true;
                }
            });
            editTextDialogShower.show();
        });
        rows.add(cell);
        rows.add(new TableCell(CellType.CELL_DIVIDER));

        // Toggling writes the flag, saves, and rebuilds the rows, which adds or removes the
        // font-size row below.
        cell = TableCell.switchCell( getString(R.string.override_font_size),
                (compoundButton, newValue) -> {
                    final MsPosFiscalPrinter fp = MsPosFiscalPrinter.getInstance();
                    final MsPosSettings settings = fp.getSettings();
                    settings.fontSizeOverrideEnabled = newValue;
                    fp.saveSettings();
                    reloadItems(adapter1);
                }, () -> {
                    final MsPosFiscalPrinter fp = MsPosFiscalPrinter.getInstance();
                    final MsPosSettings settings = fp.getSettings();
                    return  settings.fontSizeOverrideEnabled;
                });
        rows.add(cell);

        // The flag is read when the rows are built, which is why the switch handler must call
        // reloadItems for this row to appear or disappear.
        if (MsPosFiscalPrinter.getInstance().getSettings().fontSizeOverrideEnabled) {
            rows.add(new TableCell(CellType.CELL_DIVIDER));

            cell = new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.font_size), () -> {
                final MsPosFiscalPrinter fp = MsPosFiscalPrinter.getInstance();
                final MsPosSettings settings = fp.getSettings();
                // Value and hint are joined by a newline so the hint sits on its own line under
                // the number.
                return "" + settings.fontSize + "\n" + getString(R.string.mspos_font_size_hint);
            }, () -> {

                List<DialogOptions> options = new ArrayList<>();
                // Offers sizes 0 through 28 inclusive, 29 entries; i is copied into a final local
                // because the lambda needs an effectively final value.
                for (int i = 0; i <= 28; i++) {
                    final int fontSize = i;
                    DialogOptions dopt = new DialogOptions(Integer.toString(i), dialog -> {
                        final MsPosFiscalPrinter fp = MsPosFiscalPrinter.getInstance();
                        final MsPosSettings settings = fp.getSettings();
                        settings.fontSize = fontSize;
                        fp.saveSettings();
                        reloadItems(adapter1);
                    });
                    options.add(dopt);
                }

                AlertDialogHelper.showListDialog(options, getContext(), null, true, null, true, false);
            });
            rows.add(cell);
        }
        // Replaces every cell at once; nothing from the previous list is reused.
        adapter1.setCells(rows);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the adapter makes the early-return guard in onViewCreated pass on the next
        // view, so the rows are rebuilt.
        adapter = null;
    }

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

}

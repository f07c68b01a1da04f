/*
 * Shows a dialog for editing the line length in a logcat alert printer's settings. The settings
 * arrive as JSON in the fragment arguments and are decoded into a working copy when the dialog is
 * created. Edits change only that in-memory copy. Apply encodes the copy back to JSON and
 * dispatches it to the hosting activity as a LOGCAT_ALERT_SETTINGS result. The negative button and
 * cancelling both just close the dialog and drop the edits.
 */
package com.ixtavex.ypos.terminal.hardware.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.adapters.CellType;
import com.ixtavex.ypos.terminal.common.adapters.TableCell;
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter;
import com.ixtavex.ypos.terminal.common.misc.OperationStage;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.hardware.LogcatAlertPrinter;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower;

import java.util.ArrayList;
import java.util.List;

public class LogcatAlertSettingsFragment extends BaseFragment
{
    @BindView(R.id.app_toolbar)
    Toolbar toolbar;

    @BindView(R.id.settings_recycler_view)
    RecyclerView recyclerView;

    private View contentView;

    LogcatAlertPrinter.LogcatAlertPrinterSettings settings;
    OperationStage testState = new OperationStage();

    private TableCellAdapter adapter;
    private AlertDialog dialog;

    /**
     * The settings are stored as JSON under EXTRA_LOGCAT_ALERT_SETTINGS, the same key Apply uses
     * for the result.
     */
    public static BaseFragment newInstance(LogcatAlertPrinter.LogcatAlertPrinterSettings settings)
    {
        BaseFragment f = new LogcatAlertSettingsFragment();
        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.settings_f_dialog);
        args.putString("EXTRA_LOGCAT_ALERT_SETTINGS", JsonUtils.toJson(settings));
        f.setArguments(args);

        return f;
    }

    /**
     * Builds the content view itself by calling the base onCreateView and then onViewCreated, so
     * the custom view exists before the dialog is built around it. Settings are decoded again on
     * every call, so a recreated dialog starts from the arguments and not from unapplied edits.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        settings = JsonUtils.fromJson(getArguments().getString("EXTRA_LOGCAT_ALERT_SETTINGS"), LogcatAlertPrinter.LogcatAlertPrinterSettings.class);

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        contentView = super.onCreateView(layoutInflater, null, null);
        onViewCreated(contentView, null);

        dialog = new DialogHelper.DialogBuilder(getActivity())
                         .setCustomView(contentView)
                         .setPositiveButton(R.string.apply, (dialog, which) -> onApply(dialog, which))
                         .setNegativeButton(R.string.cancel_button_text, (dialog, which) -> onCancel(dialog, which))
                         .setOnCancelListener((DialogInterface.OnCancelListener) (dialog) -> onDialogCancel(dialog)).create();

        return dialog;
    }

    private void onApply(DialogInterface dialog, int which)
    {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_LOGCAT_ALERT_SETTINGS", JsonUtils.toJson(settings));

        // Passes RESULT_OK and the edited settings through dispatchActivityResult before
        // dismissing.
        getBaseActivity().dispatchActivityResult(RequestCodes.LOGCAT_ALERT_SETTINGS, Activity.RESULT_OK, intent);

        dismiss();
    }

    private void onCancel(DialogInterface dialog, int which)
    {
        dismiss();
    }

    private void onDialogCancel(DialogInterface dialog)
    {
        dismiss();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        // A repeat call while the adapter is still set returns early, so the cells are not rebuilt
        // and the adapter is not replaced.
        if (adapter != null)
        {
            return;
        }

        v.setPadding(0, 0, 0, 0);
        DrawerActivity activity = getBaseNavActivity();
        toolbar.setTitle(R.string.logcat_alert_settings);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TableCellAdapter();
        populateItems(adapter);
        recyclerView.setAdapter(adapter);
    }

    private void populateItems(TableCellAdapter adapter)
    {
        List<TableCell> cells = new ArrayList<>();

        // One row. Its subtitle comes from formatLineLength, so a lineLength of 42 gives "42 "
        // plus the characters string, and tapping the row opens the editor.
        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.line_length), () -> formatLineLength(), () -> editLineLength(adapter)));

        adapter.setCells(cells);
    }

    private String formatLineLength()
    {
        return settings.lineLength + " " + getString(R.string.characters);
    }

    private void editLineLength(TableCellAdapter adapter)
    {
        // Opens a numbers-only text dialog prefilled with the current length.
        new EditTextDialogShower(getActivity(), this, true, new EditTextDialogDelegate()
        {
            @Override
            public String getInitialText()
            {
                return "" + settings.lineLength;
            }

            @Override
            public void onFinish(String value)
            {
                // Accepts 28 to 200 inclusive: "27" and "201" are rejected with
                // INCORRECT_LINE_LENGTH, while "28" is stored. Empty or non-numeric text, or a
                // number beyond int range, makes Integer.valueOf throw NumberFormatException. The
                // same catch logs that error and shows it as an error dialog. In every failure
                // case the settings stay unchanged.
                try
                {
                    Integer lineLength = Integer.valueOf(value);
                    if (lineLength < 28 || lineLength > 200)
                    {
                        throw new PosFailThrowable(PosFail.fromType(PosFailType.INCORRECT_LINE_LENGTH));
                    }

                    settings.lineLength = lineLength;
                    // Rebuilding the cells makes the row show the new value.
                    populateItems(adapter);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    AppLogger.logException(e);
                    ErrorHandler.createErrorDialog(e);
                }
            }

            @Override
            public String getTitle()
            {
                return getString(R.string.line_length);
            }

            @Override
            public boolean numbersOnly()
            {
                return true;
            }
        }).show();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Cleared so that the early return in onViewCreated does not skip setting up a newly
        // created view.
        adapter = null;
    }

    @Override
    public String getLogTag()
    {
        return "LogcatAlertSettingsFragment";
    }
}

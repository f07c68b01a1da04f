/*
 * Shows an editable list of ESC/POS printer settings inside a dialog and returns the edited
 * settings to the hosting activity. newInstance stores the settings as JSON in the fragment
 * arguments. onCreateDialog parses that JSON into the settings field, builds the view, and wraps
 * it in a dialog whose apply button serializes the field again and dispatches it as an activity
 * result. onViewCreated creates the adapter once per view, and reloadItems builds every row from
 * the current field values. Each row callback writes one field of settings and, where the change
 * affects labels or which rows exist, calls reloadItems again so the list is rebuilt from scratch.
 */
package com.ixtavex.ypos.terminal.hardware.escpos.fragments;

import android.app.Activity;
import android.app.Dialog;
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
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.OperationStage;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.LanguageWCFDto;
import com.ixtavex.ypos.terminal.hardware.PrintMode;
import com.ixtavex.ypos.terminal.hardware.escpos.EscPosBitmapPrintMode;
import com.ixtavex.ypos.terminal.hardware.escpos.EscPosCutPaperMode;
import com.ixtavex.ypos.terminal.hardware.escpos.EscPosFontTypeMode;
import com.ixtavex.ypos.terminal.hardware.escpos.EscPosOpenCashDrawerMode;
import com.ixtavex.ypos.terminal.hardware.escpos.EscPosSettings;
import com.ixtavex.ypos.terminal.hardware.escpos.FontType;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits live only in the settings field until the apply button is pressed. The cancel button and a
 * dialog cancel both dismiss without dispatching anything, so their edits are dropped.
 */
public class EscPosSettingsFragment extends BaseFragment
{
    private static final String LOG_TAG = "EscPosSettingsFragment";

    /**
     * Builds the fragment with two arguments: the layout id under layoutIdArg, and the settings as
     * a JSON string under EXTRA_ESC_POS_SETTINGS, the same key that onCreateDialog reads and the
     * apply button writes back. The passed object is used only to produce that string, so the
     * caller sees changes only through the activity result.
     */
    public static BaseFragment newInstance(EscPosSettings settings)
    {
        BaseFragment fragment = new EscPosSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("layoutIdArg", R.layout.settings_f_dialog);
        bundle.putString("EXTRA_ESC_POS_SETTINGS", JsonUtils.toJson(settings));
        fragment.setArguments(bundle);
        return fragment;
    }   // newInstance()

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // This parse must run before onViewCreated below, because reloadItems reads settings
        // directly, for example settings.printAsImage. With the field still null, the list build
        // would throw.
        settings = JsonUtils.fromJson(getArguments().getString("EXTRA_ESC_POS_SETTINGS"), EscPosSettings.class);
        // The content view is built through the base class with no container, and onViewCreated is
        // then called directly. This way the toolbar title, layout manager and adapter are ready
        // before the view is handed to the dialog builder.
        dialogView = super.onCreateView(LayoutInflater.from(this.getActivity()), null, null);
        onViewCreated(dialogView, null);

        final EscPosSettingsFragment thisFragment = this;
        dialog = new DialogHelper.DialogBuilder(EscPosSettingsFragment.this.getActivity())
                .setCustomView(dialogView)
                .setPositiveButton(R.string.apply, (dialog, which) ->
                {
                    // The edited settings go back as a JSON string under the same key the
                    // arguments used. They are sent with ESC_POS_SETTINGS_REQUEST and RESULT_OK
                    // through the base activity, so the receiver gets text, not an EscPosSettings
                    // object.
                    Intent data = new Intent();
                    data.putExtra("EXTRA_ESC_POS_SETTINGS", JsonUtils.toJson(thisFragment.settings));
                    thisFragment.getBaseActivity().dispatchActivityResult(RequestCodes.ESC_POS_SETTINGS_REQUEST, Activity.RESULT_OK, data);
                    // Dismissal comes after the dispatch, so the result is sent while the fragment
                    // still has its base activity.
                    thisFragment.dismiss();
                })
                .setNegativeButton(R.string.cancel_button_text, (dialog, which) ->
                {
                    // Cancel only dismisses. No result is dispatched, and the changes made in the
                    // list are discarded with the fragment.
                    thisFragment.dismiss();
                })
                .setOnCancelListener(dialog ->
                {
                    // Cancelling the dialog behaves like the cancel button: dismiss without a
                    // result.
                    thisFragment.dismiss();
                })
                .create();
        return dialog;
    }   // onCreateDialog()

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The adapter field works as a set-up-once flag. A repeated call for the same view skips
        // the toolbar, layout manager and first reload. onDestroyView clears the field, so the
        // next view is set up again.
        if(adapter == null)
        {
            // Clears the root view's padding so the list reaches the view's edges.
            view.setPadding(0, 0, 0, 0);
            // The drawer activity is used only as the context for the layout manager below.
            DrawerActivity drawerActivity = this.getBaseNavActivity();
            toolbar.setTitle(R.string.escpos_settings);

            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(drawerActivity, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            adapter = new TableCellAdapter();
            // The cells are filled before the adapter is attached, so the list already holds every
            // row when the RecyclerView first gets the adapter.
            reloadItems(adapter);
            recyclerView.setAdapter(adapter);
        }
    }   // onViewCreated()

    /**
     * Rebuilds the whole row list from the current settings and hands it to the adapter in one
     * setCells call at the end. This is the single refresh path. Any callback that changes a shown
     * value, or a field that decides which rows exist, calls it again with the same adapter. Rows
     * come out in a fixed section order. Cells gated by the build type, printAsImage or cutPaper
     * are left out of the list entirely rather than hidden.
     */
    final void reloadItems(TableCellAdapter adapter)
    {
        List<TableCell> cells = new ArrayList<>();

        // Needed by the EditTextDialogDelegate anonymous classes below, where this would refer to
        // the delegate rather than the fragment. The lambdas capture it as well.
        final EscPosSettingsFragment thisFragment = this;

        // Kitchen builds skip the kitchen language row and its section divider. Further down, they
        // also skip the receipt font row.
        if(!BuildFlags.isKitchen())
        {
            // The subtitle shows the stored language code, or the localized default text while
            // kitchenLangCode is null.
            cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.kitchen_items_language), () ->
                    Utilities.firstNonNull(thisFragment.settings.kitchenLangCode, thisFragment.getString(R.string.str_default)), () ->
            {
                // Each tap fetches the language list again through the terminal API. The
                // subscription is handed to addSub, and the choice dialog opens only once the call
                // has answered.
                addSub(ApiCallback.forSubscriber(posSession -> ((TerminalApi) posSession.getCoreModule().getApi()).getAllLanguages())
                        .subscribe(result ->
                        {
                            // When the returned collection is reported empty, a no-results toast
                            // is shown and no dialog opens, so kitchenLangCode keeps its old
                            // value.
                            if(Utilities.isEmptyCollection(result.value))
                            {
                                Toaster.show(getActivity(), R.string.no_results);
                                return;
                            }
                            ArrayList<DialogOptions> options = new ArrayList<>();

                            for(LanguageWCFDto lang : result.value)
                            {
                                // Options are labelled and stored by language code only. Picking
                                // one sets kitchenLangCode and rebuilds the rows so the subtitle
                                // shows the new code.
                                options.add(new DialogOptions(lang.languageCode, dialog ->
                                {
                                    thisFragment.settings.kitchenLangCode = lang.languageCode;
                                    thisFragment.reloadItems(adapter);
                                }));
                            }
                            AlertDialogHelper.showListDialog(options, getActivity(), getString(R.string.kitchen_items_language), true, null, false, false);
                        }, errorResponse ->
                        {
                            // A failed request is logged and shown as an error dialog. The
                            // settings are not touched.
                            AppLogger.logException(errorResponse);
                            ErrorHandler.createErrorDialog(errorResponse);
                        })
                );
            }));

            cells.add(new TableCell(CellType.SECTION_DIVIDER));
        }

        // Opens the preset chooser. A chosen preset is applied to the current settings object in
        // place, as onApplyPresetClick shows.
        cells.add(new TableCell(CellType.SIMPLE, getString(R.string.apply_preset), () ->
        {
            thisFragment.onApplyPresetClick();
        }));

        cells.add(new TableCell(CellType.CELL_DIVIDER));

        // The hostname row has no validation. Whatever text the dialog returns is stored as is and
        // shown as the subtitle.
        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.ip_hostname), () -> thisFragment.settings.hostname, () ->
        {
            new EditTextDialogShower(thisFragment.getActivity(), thisFragment, true, new EditTextDialogDelegate()
            {
                @Override
                public String getInitialText()
                {
                    return thisFragment.settings.hostname;
                }

                @Override
                public void onFinish(String result)
                {
                    thisFragment.settings.hostname = result;
                    thisFragment.reloadItems(adapter);
                }

                @Override
                public String getTitle()
                {
                    return thisFragment.getString(R.string.ip_hostname);
                }
            }).show();
        }));

        cells.add(new TableCell(CellType.CELL_DIVIDER));

        // The port is shown as the plain int. The dialog is limited to numbers, and the range is
        // checked only in onFinish.
        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.port), () -> thisFragment.settings.port + "", () ->
        {
            new EditTextDialogShower(thisFragment.getActivity(), thisFragment, true, new EditTextDialogDelegate()
            {
                @Override
                public String getInitialText()
                {
                    return thisFragment.settings.port + "";
                }

                @Override
                public void onFinish(String result)
                {
                    // Integer.valueOf throws NumberFormatException for empty or non-numeric text,
                    // and the range check throws a PosFailThrowable. Both land in the catch below,
                    // so a bad entry shows an error dialog and leaves settings.port and the rows
                    // unchanged.
                    try
                    {
                        int port = Integer.valueOf(result);
                        // Bounds are inclusive. For example, 0 and 65535 are stored, while -1 or
                        // 65536 raises INCORRECT_PORT.
                        if(port < 0 || port > 65535)
                        {
                            throw new PosFailThrowable(PosFail.fromType(PosFailType.INCORRECT_PORT));
                        }
                        thisFragment.settings.port = port;
                        thisFragment.reloadItems(adapter);
                    }
                    catch(Exception e)
                    {
                        AppLogger.logException(e);
                        ErrorHandler.createErrorDialog(e);
                    }
                }

                @Override
                public String getTitle()
                {
                    return thisFragment.getString(R.string.port);
                }

                @Override
                public boolean numbersOnly()
                {
                    return true;
                }
            }).show();
        }));

        cells.add(new TableCell(CellType.CELL_DIVIDER));

        // An empty label is displayed as the no_label text, but the stored label itself stays
        // empty.
        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.label), () ->
                Utilities.isEmptyText(thisFragment.settings.label) ? thisFragment.getString(R.string.no_label) : thisFragment.settings.label, () ->
        {
            new EditTextDialogShower(thisFragment.getActivity(), thisFragment, true, new EditTextDialogDelegate()
            {
                @Override
                public String getInitialText()
                {
                    return thisFragment.settings.label;
                }

                @Override
                public void onFinish(String result)
                {
                    // Newline characters are replaced with spaces before storing. For example,
                    // Bar, a newline, then Front is stored as Bar Front.
                    result = result.replaceAll("\n", " ");
                    thisFragment.settings.label = result;
                    thisFragment.reloadItems(adapter);
                }

                @Override
                public String getTitle()
                {
                    return thisFragment.getString(R.string.label);
                }
            }).show();
        }));

        cells.add(new TableCell(CellType.SECTION_DIVIDER));

        cells.add(new TableCell(CellType.HEADER, getString(R.string.advanced)));

        // The subtitle appends the localized characters word to the number, for example 48
        // followed by that word.
        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.line_length), () -> thisFragment.settings.lineLength + " " + thisFragment.getString(R.string.characters), () ->
        {
            new EditTextDialogShower(thisFragment.getActivity(), thisFragment, true, new EditTextDialogDelegate()
            {
                @Override
                public String getInitialText()
                {
                    return thisFragment.settings.lineLength + "";
                }

                @Override
                public void onFinish(String result)
                {
                    try
                    {
                        int lineLength = Integer.valueOf(result);
                        // The accepted line length is 28 to 200 inclusive. For example, 27 or 201
                        // raises INCORRECT_LINE_LENGTH, and the old value stays. Non-numeric text
                        // fails in valueOf and reaches the same catch.
                        if(lineLength < 28 || lineLength > 200)
                        {
                            throw new PosFailThrowable(PosFail.fromType(PosFailType.INCORRECT_LINE_LENGTH));
                        }
                        thisFragment.settings.lineLength = lineLength;
                        thisFragment.reloadItems(adapter);
                    }
                    catch(Exception e)
                    {
                        AppLogger.logException(e);
                        ErrorHandler.createErrorDialog(e);
                    }
                }

                @Override
                public String getTitle()
                {
                    return thisFragment.getString(R.string.line_length);
                }

                @Override
                public boolean numbersOnly()
                {
                    return true;
                }
            }).show();
        }));

        // Kitchen builds get only the kitchen font row. Other builds get the receipt font row
        // first and then the kitchen font row. Each call adds its own divider before its row.
        if(!BuildFlags.isKitchen())
        {
            addFontCell(adapter, cells, PrintMode.NORMAL, R.string.receipt_font);
        }

        addFontCell(adapter, cells, PrintMode.KITCHEN, R.string.kitchen_font);

        // The numeric code page row and the charset row appear only while printAsImage is false.
        // Turning printAsImage on rebuilds the list without them, but their values stay in
        // settings.
        if(!settings.printAsImage)
        {
            cells.add(new TableCell(CellType.CELL_DIVIDER));

            cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.code_page_id), () -> thisFragment.settings.printerCodePage + "", () ->
            {
                new EditTextDialogShower(thisFragment.getActivity(), thisFragment, true, new EditTextDialogDelegate()
                {
                    @Override
                    public String getInitialText()
                    {
                        return thisFragment.settings.printerCodePage + "";
                    }

                    @Override
                    public void onFinish(String result)
                    {
                        try
                        {
                            // Byte.valueOf accepts only -128 to 127. For example, 200 or
                            // non-numeric text throws NumberFormatException, which the catch turns
                            // into an error dialog without changing printerCodePage. No other
                            // range check is made.
                            thisFragment.settings.printerCodePage = Byte.valueOf(result);
                            thisFragment.reloadItems(adapter);
                        }
                        catch(Exception e)
                        {
                            AppLogger.logException(e);
                            ErrorHandler.createErrorDialog(e);
                        }
                    }

                    @Override
                    public String getTitle()
                    {
                        return thisFragment.getString(R.string.code_page_id);
                    }

                    @Override
                    public boolean numbersOnly()
                    {
                        return true;
                    }
                }).show();
            }));

            cells.add(new TableCell(CellType.CELL_DIVIDER));

            // The charset choices are every name from Utilities.supportedCharsets. The chosen name
            // is stored as a string in javaCodePage, and the subtitle shows it directly.
            cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.code_page), () -> thisFragment.settings.javaCodePage, () ->
            {
                List<String> charsets = Utilities.supportedCharsets();
                ArrayList<DialogOptions> options = new ArrayList<>(charsets.size());
                for(final String charset : charsets)
                {
                    options.add(new DialogOptions(charset, null, 0, dialog ->
                    {
                        thisFragment.settings.javaCodePage = charset;
                        thisFragment.reloadItems(adapter);
                    }));
                }
                AlertDialogHelper.showListDialog(options, getBaseActivity(), getString(R.string.code_page), true, null, false, false);
            }));
        }

        cells.add(new TableCell(CellType.CELL_DIVIDER));

        // The subtitle appends the localized lines word. The delegate asks for whole numbers only,
        // with the current value selected when the dialog opens.
        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.empty_lines_at_top), () -> thisFragment.settings.emptyLinesAtStart + " " + thisFragment.getString(R.string.lines), () ->
        {
            new EditTextDialogShower(thisFragment.getActivity(), thisFragment, true, new EditTextDialogDelegate()
            {
                @Override
                public String getInitialText()
                {
                    return thisFragment.settings.emptyLinesAtStart + "";
                }

                @Override
                public void onFinish(String result)
                {
                    try
                    {
                        int emptyLinesAtTop = Integer.valueOf(result);
                        // The range is 0 to 30 inclusive. For example, 31 or -1 raises
                        // INVALID_EMPTY_LINES_AT_TOP, and emptyLinesAtStart keeps its old value.
                        if(emptyLinesAtTop > 30 || emptyLinesAtTop < 0)
                        {
                            throw new PosFailThrowable(PosFail.fromType(PosFailType.INVALID_EMPTY_LINES_AT_TOP));
                        }
                        thisFragment.settings.emptyLinesAtStart = emptyLinesAtTop;
                        thisFragment.reloadItems(adapter);
                    }
                    catch(Exception e)
                    {
                        AppLogger.logException(e);
                        ErrorHandler.createErrorDialog(e);
                    }
                }

                @Override
                public String getTitle()
                {
                    return thisFragment.getString(R.string.empty_lines_at_top);
                }

                @Override
                public boolean allowDecimalNumbers()
                {
                    return false;
                }

                @Override
                public boolean numbersOnly()
                {
                    return true;
                }

                @Override
                public boolean selectInitialText()
                {
                    return true;
                }
            }).show();
        }));

        cells.add(new TableCell(CellType.CELL_DIVIDER));

        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.empty_lines_at_bottom), () -> thisFragment.settings.emptyLinesAtEnd + " " + thisFragment.getString(R.string.lines), () ->
        {
            new EditTextDialogShower(thisFragment.getActivity(), thisFragment, true, new EditTextDialogDelegate()
            {
                @Override
                public String getInitialText()
                {
                    return thisFragment.settings.emptyLinesAtEnd + "";
                }

                @Override
                public void onFinish(String result)
                {
                    try
                    {
                        int emptyLinesAtEnd = Integer.valueOf(result);
                        // The same 0 to 30 inclusive rule applies to the bottom lines. For
                        // example, 31 raises INVALID_EMPTY_LINES_AT_END, and emptyLinesAtEnd is
                        // left unchanged.
                        if(emptyLinesAtEnd > 30 || emptyLinesAtEnd < 0)
                        {
                            throw new PosFailThrowable(PosFail.fromType(PosFailType.INVALID_EMPTY_LINES_AT_END));
                        }
                        thisFragment.settings.emptyLinesAtEnd = emptyLinesAtEnd;
                        thisFragment.reloadItems(adapter);
                    }
                    catch(Exception e)
                    {
                        AppLogger.logException(e);
                        ErrorHandler.createErrorDialog(e);
                    }
                }

                @Override
                public String getTitle()
                {
                    return thisFragment.getString(R.string.empty_lines_at_bottom);
                }

                @Override
                public boolean allowDecimalNumbers()
                {
                    return false;
                }

                @Override
                public boolean numbersOnly()
                {
                    return true;
                }

                @Override
                public boolean selectInitialText()
                {
                    return true;
                }
            }).show();
        }));

        cells.add(new TableCell(CellType.CELL_DIVIDER));

        // Unlike most switches here, this one rebuilds the list. The delay, font size mode and cut
        // paper mode rows exist only while cutPaper is on.
        cells.add(new TableCell(CellType.SWITCH, getString(R.string.cut_paper), (switchView, isChecked) ->
        {
            thisFragment.settings.cutPaper = isChecked;
            thisFragment.reloadItems(adapter);
        }, () -> thisFragment.settings.cutPaper));

        // These rows are added only while cutPaper is true. Switching it off hides them but keeps
        // their values in settings.
        if(settings.cutPaper)
        {
            cells.add(new TableCell(CellType.CELL_DIVIDER));

            // The delay is shown with an ms suffix, for example 250ms.
            cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.delay_before_cut_paper), () -> thisFragment.settings.delayBeforeCut + "ms", () ->
            {
                new EditTextDialogShower(thisFragment.getActivity(), thisFragment, true, new EditTextDialogDelegate()
                {
                    @Override
                    public String getInitialText()
                    {
                        return thisFragment.settings.delayBeforeCut + "";
                    }

                    @Override
                    public void onFinish(String result)
                    {
                        try
                        {
                            int delayBeforeCut = Integer.valueOf(result);
                            // The accepted delay is 0 to 10000 inclusive. For example, 10001 or -5
                            // raises INVALID_DELAY_BEFORE_CUT.
                            if(delayBeforeCut > 10000 || delayBeforeCut < 0)
                            {
                                throw new PosFailThrowable(PosFail.fromType(PosFailType.INVALID_DELAY_BEFORE_CUT));
                            }
                            thisFragment.settings.delayBeforeCut = delayBeforeCut;
                            thisFragment.reloadItems(adapter);
                        }
                        catch(Exception e)
                        {
                            AppLogger.logException(e);
                            ErrorHandler.createErrorDialog(e);
                        }
                    }

                    @Override
                    public String getTitle()
                    {
                        return thisFragment.getString(R.string.delay_before_cut_paper);
                    }

                    @Override
                    public boolean allowDecimalNumbers()
                    {
                        return false;
                    }

                    @Override
                    public boolean numbersOnly()
                    {
                        return true;
                    }

                    @Override
                    public boolean selectInitialText()
                    {
                        return true;
                    }
                }).show();
            }));

            cells.add(new TableCell(CellType.CELL_DIVIDER));

            cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.font_size_mode), () ->
            {
                // A null fontTypeMode is displayed as NORMAL, but the field itself stays null
                // until a mode is picked from the list.
                EscPosFontTypeMode fontTypeMode = thisFragment.settings.fontTypeMode == null ? EscPosFontTypeMode.NORMAL : thisFragment.settings.fontTypeMode;
                return fontTypeMode.modeName;
            }, () ->
            {
                // Offers every EscPosFontTypeMode constant, labelled by its modeName.
                EscPosFontTypeMode[] allFontTypeMode = EscPosFontTypeMode.values();
                ArrayList<DialogOptions> options = new ArrayList<>(allFontTypeMode.length);
                for(final EscPosFontTypeMode mode : allFontTypeMode)
                {
                    options.add(new DialogOptions(mode.modeName, null, 0, dialog ->
                    {
                        thisFragment.settings.fontTypeMode = mode;
                        thisFragment.reloadItems(adapter);
                    }));
                }
                AlertDialogHelper.showListDialog(options, getBaseActivity(), getString(R.string.font_size_mode), true, null, false, false);
            }));

            cells.add(new TableCell(CellType.CELL_DIVIDER));

            cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.cut_paper_mode), () ->
            {
                // A null cutPaperMode is displayed as NORMAL. The display text comes from the
                // mode's string resource.
                EscPosCutPaperMode cutPaperMode = thisFragment.settings.cutPaperMode == null ? EscPosCutPaperMode.NORMAL : thisFragment.settings.cutPaperMode;
                return thisFragment.getString(cutPaperMode.nameResId);
            }, () ->
            {
                // Offers every EscPosCutPaperMode constant. The option labels are resolved through
                // DeviceUtils.getString, while the subtitle uses the fragment's getString.
                EscPosCutPaperMode[] allCutPaperMode = EscPosCutPaperMode.values();
                ArrayList<DialogOptions> options = new ArrayList<>(allCutPaperMode.length);
                for(final EscPosCutPaperMode mode : allCutPaperMode)
                {
                    options.add(new DialogOptions(DeviceUtils.getString(mode.nameResId), null, 0, dialog ->
                    {
                        thisFragment.settings.cutPaperMode = mode;
                        thisFragment.reloadItems(adapter);
                    }));
                }
                AlertDialogHelper.showListDialog(options, getBaseActivity(), getString(R.string.cut_paper_mode), true, null, false, false);
            }));
        }

        cells.add(new TableCell(CellType.CELL_DIVIDER));

        // This row is shown whether or not cutPaper is on. A null openCashDrawerMode is displayed
        // as NORMAL.
        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.cash_drawer_open_mode), () ->
        {
            EscPosOpenCashDrawerMode openCashDrawerMode = thisFragment.settings.openCashDrawerMode == null ? EscPosOpenCashDrawerMode.NORMAL : thisFragment.settings.openCashDrawerMode;
            return thisFragment.getString(openCashDrawerMode.nameResId);
        }, () ->
        {
            // Offers every EscPosOpenCashDrawerMode constant, labelled by its name resource.
            EscPosOpenCashDrawerMode[] allOpenCashDrawerMode = EscPosOpenCashDrawerMode.values();
            ArrayList<DialogOptions> options = new ArrayList<>(allOpenCashDrawerMode.length);
            for(final EscPosOpenCashDrawerMode mode : allOpenCashDrawerMode)
            {
                options.add(new DialogOptions(DeviceUtils.getString(mode.nameResId), null, 0, dialog ->
                {
                    thisFragment.settings.openCashDrawerMode = mode;
                    thisFragment.reloadItems(adapter);
                }));
            }
            AlertDialogHelper.showListDialog(options, getBaseActivity(), getString(R.string.cash_drawer_open_mode), true, null, false, false);
        }));

        cells.add(new TableCell(CellType.CELL_DIVIDER));

        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.bitmap_print_mode), () ->
        {
            // A null bitmapPrintMode is displayed as NORMAL, using nameString rather than a string
            // resource.
            EscPosBitmapPrintMode bitmapPrintMode = thisFragment.settings.bitmapPrintMode == null ? EscPosBitmapPrintMode.NORMAL : thisFragment.settings.bitmapPrintMode;
            return bitmapPrintMode.nameString;
        }, () ->
        {
            // The options come from this fixed list, not from values(), so the dialog offers
            // exactly these five modes in this order.
            List<EscPosBitmapPrintMode> bitmapModes = new ArrayList<>();
            bitmapModes.add(EscPosBitmapPrintMode.NORMAL);
            bitmapModes.add(EscPosBitmapPrintMode.STAR_5_NO_COMPRESSION_GRAPHICS);
            bitmapModes.add(EscPosBitmapPrintMode.STAR_6_GRAPHICS);
            bitmapModes.add(EscPosBitmapPrintMode.STAR_7_NO_COMPRESSION);
            bitmapModes.add(EscPosBitmapPrintMode.STAR_8);
            ArrayList<DialogOptions> options = new ArrayList<>(bitmapModes.size());
            for(final EscPosBitmapPrintMode mode : bitmapModes)
            {
                options.add(new DialogOptions(mode.nameString, null, 0, dialog ->
                {
                    thisFragment.settings.bitmapPrintMode = mode;
                    thisFragment.reloadItems(adapter);
                }));
            }
            AlertDialogHelper.showListDialog(options, getBaseActivity(), getString(R.string.bitmap_print_mode), true, null, false, false);
        }));

        cells.add(new TableCell(CellType.SECTION_DIVIDER));

        // The buzzer, fixAclasCp866, verbose test print and image frame switches only write their
        // field and never call reloadItems. No row's presence or subtitle depends on them, and
        // each switch reads its state back from settings.
        cells.add(new TableCell(CellType.SWITCH, getString(R.string.activate_buzzer), (switchView, isChecked) ->
        {
            thisFragment.settings.sendPulse = isChecked;
        }, () -> thisFragment.settings.sendPulse));

        cells.add(new TableCell(CellType.CELL_DIVIDER));

        // The fixAclasCp866 switch follows the same gate as the code page rows and is listed only
        // while printAsImage is false.
        if(!settings.printAsImage)
        {
            cells.add(new TableCell(CellType.SWITCH, getString(R.string.fix_aclas_cp866), (switchView, isChecked) ->
            {
                thisFragment.settings.fixAclasCp866 = isChecked;
            }, () -> thisFragment.settings.fixAclasCp866));
        }

        cells.add(new TableCell(CellType.SECTION_DIVIDER));

        cells.add(new TableCell(CellType.HEADER, getString(R.string.print_as_image)));

        // This switch rebuilds the list, so the code page rows and the image width and font size
        // rows swap in or out according to the new value.
        cells.add(new TableCell(CellType.SWITCH, getString(R.string.print_as_image), (switchView, isChecked) ->
        {
            thisFragment.settings.printAsImage = isChecked;
            thisFragment.reloadItems(adapter);
        }, () -> thisFragment.settings.printAsImage));

        // Image width and image font size rows exist only while printAsImage is true. Their stored
        // values survive while the rows are hidden.
        if(settings.printAsImage)
        {
            cells.add(new TableCell(CellType.CELL_DIVIDER));

            cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.image_width), () -> thisFragment.settings.imageWidth + "", () ->
            {
                new EditTextDialogShower(thisFragment.getActivity(), thisFragment, true, new EditTextDialogDelegate()
                {
                    @Override
                    public String getInitialText()
                    {
                        return thisFragment.settings.imageWidth + "";
                    }

                    @Override
                    public void onFinish(String result)
                    {
                        try
                        {
                            int imageWidth = Integer.valueOf(result);
                            // The accepted image width is 80 to 1500 inclusive. For example, 79 or
                            // 1501 raises INVALID_IMAGE_WIDTH, and imageWidth is not changed.
                            if(imageWidth > 1500 || imageWidth < 80)
                            {
                                throw new PosFailThrowable(PosFail.fromType(PosFailType.INVALID_IMAGE_WIDTH));
                            }
                            thisFragment.settings.imageWidth = imageWidth;
                            thisFragment.reloadItems(adapter);
                        }
                        catch(Exception e)
                        {
                            AppLogger.logException(e);
                            ErrorHandler.createErrorDialog(e);
                        }
                    }

                    @Override
                    public String getTitle()
                    {
                        return thisFragment.getString(R.string.image_width);
                    }

                    @Override
                    public boolean allowDecimalNumbers()
                    {
                        return false;
                    }

                    @Override
                    public boolean numbersOnly()
                    {
                        return true;
                    }

                    @Override
                    public boolean selectInitialText()
                    {
                        return true;
                    }
                }).show();
            }));

            cells.add(new TableCell(CellType.CELL_DIVIDER));

            cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.image_font_size), () -> thisFragment.settings.imageFontSize + "", () ->
            {
                new EditTextDialogShower(thisFragment.getActivity(), thisFragment, true, new EditTextDialogDelegate()
                {
                    @Override
                    public String getInitialText()
                    {
                        return thisFragment.settings.imageFontSize + "";
                    }

                    @Override
                    public void onFinish(String result)
                    {
                        try
                        {
                            int imageFontSize = Integer.valueOf(result);
                            // The accepted image font size is 1 to 200 inclusive. For example, 0
                            // or 201 raises INVALID_IMAGE_FONT_SIZE.
                            if(imageFontSize > 200 || imageFontSize < 1)
                            {
                                throw new PosFailThrowable(PosFail.fromType(PosFailType.INVALID_IMAGE_FONT_SIZE));
                            }
                            thisFragment.settings.imageFontSize = imageFontSize;
                            thisFragment.reloadItems(adapter);
                        }
                        catch(Exception e)
                        {
                            AppLogger.logException(e);
                            ErrorHandler.createErrorDialog(e);
                        }
                    }

                    @Override
                    public String getTitle()
                    {
                        return thisFragment.getString(R.string.image_font_size);
                    }

                    @Override
                    public boolean allowDecimalNumbers()
                    {
                        return false;
                    }

                    @Override
                    public boolean numbersOnly()
                    {
                        return true;
                    }

                    @Override
                    public boolean selectInitialText()
                    {
                        return true;
                    }
                }).show();
            }));
        }

        cells.add(new TableCell(CellType.SECTION_DIVIDER));

        // Both debug switches below only write their field and do not rebuild the list.
        cells.add(new TableCell(CellType.HEADER, getString(R.string.debug)));

        cells.add(new TableCell(CellType.SWITCH, getString(R.string.verbose_test_print), (switchView, isChecked) ->
        {
            thisFragment.settings.verboseTestPrint = isChecked;
        }, () -> thisFragment.settings.verboseTestPrint));

        cells.add(new TableCell(CellType.CELL_DIVIDER));

        cells.add(new TableCell(CellType.SWITCH, getString(R.string.print_image_frame), (switchView, isChecked) ->
        {
            thisFragment.settings.drawImageFrame = isChecked;
        }, () -> thisFragment.settings.drawImageFrame));

        // Every row built above is handed over in this single call and becomes the adapter's
        // entire content, replacing the earlier set.
        adapter.setCells(cells);
    }   // reloadItems()

    /**
     * Appends a divider and then one font row for the given print mode, so callers add no divider
     * of their own before it. Both the subtitle and the choice go through settings.getFontType and
     * setFontType keyed by printMode. The options list every FontType constant by its toString. A
     * pick rebuilds the same adapter that was passed in.
     */
    private void addFontCell(TableCellAdapter adapter, List<TableCell> cells, final PrintMode printMode, int titleResId)
    {
        cells.add(new TableCell(CellType.CELL_DIVIDER));

        final EscPosSettingsFragment thisFragment = this;
        cells.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(titleResId), () -> thisFragment.settings.getFontType(printMode).toString(), () ->
        {
            FontType[] fontTypes = FontType.values();
            ArrayList<DialogOptions> options = new ArrayList<>(fontTypes.length);
            for(final FontType fontType : fontTypes)
            {
                options.add(new DialogOptions(fontType.toString(), null, 0, dialog ->
                {
                    thisFragment.settings.setFontType(printMode, fontType);
                    thisFragment.reloadItems(adapter);
                }));
            }
            AlertDialogHelper.showListDialog(options, getBaseActivity(), getString(titleResId), true, null, false, false);
        }));
    }   // addFontCell()

    /**
     * Clearing adapter lets onViewCreated set up a later view again, rather than skipping setup
     * because a stale adapter is still set.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        adapter = null;
    }   // onDestroyView()

    /**
     * Lists every preset from EscPosSettings.getPresets by name. Choosing one passes the current
     * settings object to that preset's apply, then rebuilds the rows so the changed fields show at
     * once. As with any other edit, the result reaches the activity only through the apply button.
     */
    private void onApplyPresetClick()
    {
        final List<EscPosSettings.Preset> presets = EscPosSettings.getPresets();
        final ArrayList<DialogOptions> dialogOptions = new ArrayList<>();

        for(final EscPosSettings.Preset preset : presets)
        {
            dialogOptions.add(new DialogOptions(preset.getName(), null, 0, dialog ->
            {
                // The adapter field is used here. It is set by then, because this dialog can only
                // be opened from a row that the adapter already shows.
                preset.apply(this.settings);
                this.reloadItems(adapter);
            }));
        }
        AlertDialogHelper.showListDialog(dialogOptions, getContext(), this.getString(R.string.select_preset), true, null, true, false);
    }

    //region CONTROLS
    @BindView(R.id.settings_recycler_view)
    RecyclerView recyclerView;

    @BindView(R.id.app_toolbar)
    Toolbar toolbar;
    //endregion CONTROLS

    private TableCellAdapter adapter;

    private AlertDialog dialog;

    /**
     * The root view built in onCreateDialog and given to the dialog builder as its custom view.
     */
    private View dialogView;

    /**
     * The settings being edited. The field is parsed in onCreateDialog, changed in place by every
     * row callback and by presets, and serialized again when apply is pressed.
     */
    EscPosSettings settings;

    OperationStage stage = new OperationStage();

    @Override
    public String getLogTag()
    {
        return LOG_TAG;
    }
}   // EscPosSettingsFragment

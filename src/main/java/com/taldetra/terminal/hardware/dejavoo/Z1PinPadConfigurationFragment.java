/*
 * Dialog editor for the pin pad's auth key and register ID. newInstance stores the settings as
 * JSON in the arguments, and onCreateDialog parses them into a private working copy and builds the
 * content view. Apply sends that copy back as a RESULT_OK activity result under
 * RequestCodes.Z1_PIN_PAD_SETTINGS, using the same extra key. Each setting is a list cell whose
 * click opens a text dialog, and finishing it writes the copy and rebuilds the cells. The negative
 * button and cancelling just dismiss, so nothing is reported and the edits are dropped.
 */
package com.taldetra.terminal.hardware.dejavoo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.adapters.CellType;
import com.ixtavex.ypos.terminal.common.adapters.TableCell;
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class Z1PinPadConfigurationFragment extends BaseFragment {
    private static final String LOG_TAG = "Z1PinPadConfigurationFragment";

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Working copy parsed from the arguments in onCreateDialog. The cells read and edit it, and
     * Apply serialises it.
     */
    Z1PinPad.Z1PinPadSettings settings;

    @BindView(R.id.app_toolbar)
    Toolbar toolbar;

    @BindView(R.id.settings_recycler_view)
    RecyclerView recyclerView;

    private TableCellAdapter adapter;

    /**
     * Settings go in as JSON text, so the fragment edits its own copy. The layout id is passed to
     * the base class under "layoutIdArg".
     */
    public static BaseFragment newInstance(Z1PinPad.Z1PinPadSettings settings) {
        Z1PinPadConfigurationFragment f = new Z1PinPadConfigurationFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("layoutIdArg", R.layout.settings_f_dialog);
        bundle.putString("EXTRA_Z1_PIN_PAD_SETTINGS", JsonUtils.toJson(settings));

        f.setArguments(bundle);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Z1PinPadConfigurationFragment f = this;

        // Parsed each time the dialog is created, so a recreated dialog starts again from the
        // arguments, without earlier unsaved edits.
        settings = JsonUtils.fromJson(getArguments().getString("EXTRA_Z1_PIN_PAD_SETTINGS"),
                Z1PinPad.Z1PinPadSettings.class);

        // The view comes from the base onCreateView, and onViewCreated is called by hand so the
        // toolbar and list are set up before the view goes to the dialog builder.
        View content = super.onCreateView(LayoutInflater.from(getActivity()), null, null);
        onViewCreated(content, null);

        return new DialogHelper.DialogBuilder(getActivity())
                .setCustomView(content)
                .setPositiveButton(R.string.apply, (dialog, which) -> {
                    // Apply puts the copy as JSON in an Intent and dispatches it as a RESULT_OK
                    // result, the case that Z1PinPad.onActivityResult handles.
                    Intent data = new Intent();
                    data.putExtra("EXTRA_Z1_PIN_PAD_SETTINGS", JsonUtils.toJson(f.settings));

                    f.getBaseActivity().dispatchActivityResult(RequestCodes.Z1_PIN_PAD_SETTINGS, Activity.RESULT_OK, data);

                    f.dismiss();
                })
                .setNegativeButton(R.string.cancel_button_text, (dialog, which) -> f.dismiss())
                .setOnCancelListener((DialogInterface.OnCancelListener) dialog -> f.dismiss())
                .create();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Builds the list once per view. onDestroyView clears adapter, so a later view builds it
        // again.
        if (adapter != null)
            return;

        view.setPadding(0, 0, 0, 0);

        DrawerActivity activity = getBaseNavActivity();

        toolbar.setTitle(R.string.z1_pin_pad_settings);

        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager linearLayoutManager =
                new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new TableCellAdapter();
        reloadItems(adapter);

        recyclerView.setAdapter(adapter);
    }

    /**
     * Rebuilds both cells from the working copy and hands them to the adapter. Each cell gets a
     * supplier for its subtitle and a click action. It runs at setup and after every edit, so the
     * subtitles show the new values.
     */
    final void reloadItems(final TableCellAdapter adapter) {
        Z1PinPadConfigurationFragment f = this;

        List<TableCell> items = new ArrayList<>();

        items.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.z1_pin_pad_auth_key), () -> f.settings.authKey,
                () -> {
                    // The edit dialog starts from the current value and accepts any text, not just
                    // numbers.
                    EditTextDialogShower editTextDialogShower = new EditTextDialogShower(f.getActivity(), f, true,
                            new EditTextDialogDelegate() {
                                @Override
                                public String getTitle() {
                                    return f.getString(R.string.z1_pin_pad_auth_key);
                                }

                                @Override
                                public String getInitialText() {
                                    return "" + f.settings.authKey;
                                }

                                @Override
                                public boolean numbersOnly() {
                                    return false;
                                }

                                @Override
                                public void onFinish(String output) {
                                    // The value goes into the working copy only. Any exception
                                    // while storing it or rebuilding the cells is logged and shown
                                    // in an error dialog.
                                    try {
                                        f.settings.authKey = output;
                                        f.reloadItems(adapter);
                                    } catch (Exception e) {
                                        AppLogger.logException(e);

                                        ErrorHandler.createErrorDialog(e);
                                    }
                                }
                            });

                    editTextDialogShower.show();
                }));

        // Same pattern for the register ID.
        items.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.z1_pin_pad_register_id),
                () -> f.settings.registerId,
                () -> {
                    EditTextDialogShower editTextDialogShower = new EditTextDialogShower(f.getActivity(), f, true,
                            new EditTextDialogDelegate() {
                                @Override
                                public String getTitle() {
                                    return f.getString(R.string.z1_pin_pad_register_id);
                                }

                                @Override
                                public String getInitialText() {
                                    return "" + f.settings.registerId;
                                }

                                @Override
                                public boolean numbersOnly() {
                                    return false;
                                }

                                @Override
                                public void onFinish(String output) {
                                    try {
                                        f.settings.registerId = output;
                                        f.reloadItems(adapter);
                                    } catch (Exception e) {
                                        AppLogger.logException(e);

                                        ErrorHandler.createErrorDialog(e);
                                    }
                                }
                            });

                    editTextDialogShower.show();
                }));


        adapter.setCells(items);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared so that onViewCreated's guard lets the next view rebuild the list.
        adapter = null;
    }
}

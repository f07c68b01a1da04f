/*
 * Shows a dialog for editing the N5 pin pad's user id, password and processor. Settings pass in
 * and out as JSON: newInstance stores them in the fragment arguments, and onCreateDialog decodes a
 * working copy. Each list cell edits that copy through a text dialog and then rebuilds the cells,
 * and Apply sends the copy back as an activity result. Cancel and back only dismiss, so any edits
 * are dropped along with the copy.
 */
package com.taldetra.terminal.hardware.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.taldetra.terminal.hardware.exadigm.N5PinPad;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.adapters.TableCell;
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter;
import com.ixtavex.ypos.terminal.common.adapters.CellType;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate;

import java.util.ArrayList;
import java.util.List;

public class N5PinPadConfigurationFragment extends BaseFragment {

    @BindView(R.id.app_toolbar)
    Toolbar toolbar;
    @BindView(R.id.settings_recycler_view)
    RecyclerView recyclerView;

    /**
     * Working copy of the settings, decoded in onCreateDialog; the edit dialogs change it in place
     * and Apply serializes it.
     */
    N5PinPad.N5PinPadSettings settings;

    /**
     * Non-null once the list is set up; onViewCreated uses it as a guard and onDestroyView clears
     * it.
     */
    private TableCellAdapter adapter;
    private static final String LOG_TAG = "N5PinPadConfigurationFragment";

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Stores the layout id and the settings as a JSON string in the arguments, so onCreateDialog
     * builds its own copy from that string instead of sharing the caller's object.
     */
    public static BaseFragment newInstance(N5PinPad.N5PinPadSettings settings) {
        N5PinPadConfigurationFragment fragment = new N5PinPadConfigurationFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("layoutIdArg", R.layout.settings_f_dialog);
        bundle.putString("EXTRA_N5_PIN_PAD_SETTINGS", JsonUtils.toJson(settings));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments are never updated, so each dialog creation starts from the settings given
        // to newInstance, not from earlier unapplied edits.
        settings = JsonUtils.fromJson(getArguments().getString("EXTRA_N5_PIN_PAD_SETTINGS"), N5PinPad.N5PinPadSettings.class);
        // The dialog hosts a hand-built view, so it is inflated through the base fragment's
        // onCreateView, and onViewCreated is called directly to set up the toolbar and list.
        final View root = super.onCreateView(LayoutInflater.from(getActivity()), null, null);
        onViewCreated(root, null);
        return new DialogHelper.DialogBuilder(getActivity())
                .setCustomView(root)
                .setPositiveButton(R.string.apply, (dialogInterface, i) -> {
                    final Intent intent = new Intent();
                    intent.putExtra("EXTRA_N5_PIN_PAD_SETTINGS", JsonUtils.toJson(settings));
                    // Hands the edited settings back as JSON under the same extra key, tagged with
                    // RequestCodes.N5_SETTINGS and RESULT_OK.
                    getBaseActivity().dispatchActivityResult(RequestCodes.N5_SETTINGS, Activity.RESULT_OK, intent);
                    dismiss();
                })
                .setNegativeButton(R.string.cancel_button_text, (dialogInterface, i) -> dismiss())
                .setOnCancelListener(dialogInterface -> dismiss())
                .create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Prevents a second setup if onViewCreated runs again for the same view after the direct
        // call in onCreateDialog. The adapter is cleared in onDestroyView, so a new view gets the
        // full setup.
        if (adapter != null) {
            return;
        }
        view.setPadding(0, 0, 0, 0);
        final DrawerActivity baseActivity = getBaseNavActivity();
        toolbar.setTitle(R.string.n5_pin_pad_settings);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(baseActivity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TableCellAdapter();
        reloadItems(adapter);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rebuilds the whole cell list on each call. Every cell reads its subtitle from settings
     * through a lambda and opens a text-entry dialog when clicked. Each onFinish calls this again
     * so the list shows the new value.
     */
    final void reloadItems(TableCellAdapter adapter) {
        final List<TableCell> items = new ArrayList<>();
        final N5PinPadConfigurationFragment that = this;
        items.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.n5_pin_pad_user_id), () -> settings.userId, () -> {
            new EditTextDialogShower(getActivity(), that, true, new EditTextDialogDelegate() {
                @Override
                public String getInitialText() {
                    return "" + settings.userId;
                }

                @Override
                public void onFinish(String userId) {
                    // Stores the entered text as given, with no trimming or validation, then
                    // redraws. Any exception is logged and shown in an error dialog instead of
                    // propagating.
                    try {
                        settings.userId = userId;
                        reloadItems(adapter);
                    } catch (Exception e) {
                        AppLogger.logException(e);
                        ErrorHandler.createErrorDialog(e);
                    }
                }

                @Override
                public String getTitle() {
                    return getString(R.string.n5_pin_pad_user_id);
                }

                // Returns false, so the shower is not asked to limit the user id to digits; the
                // other two cells do the same.
                @Override
                public boolean numbersOnly() {
                    return false;
                }
            }).show();
        }));

        // Same pattern as the user id cell, writing to settings.password.
        items.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.n5_pin_pad_password), () -> settings.password, () -> {
            new EditTextDialogShower(getActivity(), that, true, new EditTextDialogDelegate() {
                @Override
                public String getInitialText() {
                    return "" + settings.password;
                }

                @Override
                public void onFinish(String value) {
                    try {
                        settings.password = value;
                        reloadItems(adapter);
                    } catch (Exception e) {
                        AppLogger.logException(e);
                        ErrorHandler.createErrorDialog(e);
                    }
                }

                @Override
                public String getTitle() {
                    return getString(R.string.n5_pin_pad_password);
                }

                @Override
                public boolean numbersOnly() {
                    return false;
                }
            }).show();
        }));

        // Same pattern again, writing to settings.processor.
        items.add(new TableCell(CellType.SIMPLE_SUBTITLE, getString(R.string.n5_pin_pad_processor), () -> settings.processor, () -> {
            new EditTextDialogShower(getActivity(), that, true, new EditTextDialogDelegate() {
                @Override
                public String getInitialText() {
                    return "" + settings.processor;
                }

                @Override
                public void onFinish(String value) {
                    try {
                        settings.processor = value;
                        reloadItems(adapter);
                    } catch (Exception e) {
                        AppLogger.logException(e);
                        ErrorHandler.createErrorDialog(e);
                    }
                }

                @Override
                public String getTitle() {
                    return getString(R.string.n5_pin_pad_processor);
                }

                @Override
                public boolean numbersOnly() {
                    return false;
                }
            }).show();
        }));

        adapter.setCells(items);
    }

    /**
     * Clearing the adapter lets onViewCreated run its full setup again for the next view instead
     * of returning early.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter = null;
    }
}

/*
 * Static helpers that build and show the terminal's dialogs, mostly through
 * DialogHelper.DialogBuilder. They cover errors, plain and monospace text, confirmations, option
 * lists, popup menus, a searchable list, reason and role pickers, app-update prompts and
 * order-sync errors. Several entry points fall back to Application's current activity when no
 * context is passed, and some log and return null when that screen is finishing or destroyed.
 * Choices reach callers either through Action0 or Action1 callbacks or, in the role, pin-pad and
 * order-sync flows, through an RxJava 1 SingleSubscriber: a pick gives onSuccess, and a decline
 * gives onError with a user-cancel failure.
 */
package com.ixtavex.ypos.terminal.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.ErrorMessage;
import com.ixtavex.ypos.terminal.common.misc.TitledOption;
import com.ixtavex.ypos.terminal.common.views.SearchableListView;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.errors.PosLogicException;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.PinPadData;
import com.ixtavex.ypos.terminal.core.models.Role;
import com.ixtavex.ypos.terminal.core.models.cache.CachedOrder;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.util.List;
import java.util.Locale;

import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * Helpers for building and showing alert dialogs.
 */
public class AlertDialogHelper {


    /**
     * Shows a dialog titled with the generic error string and a single yes button whose listener
     * does nothing of its own. The built dialog is returned so the caller can keep or dismiss it.
     */
    public static Dialog showErrorDialog(Context ctx, String message) {
        return new DialogHelper.DialogBuilder(ctx)
                .setTitleResId(R.string.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, (dialog1, which) -> doNothingElse(dialog1, which))
                .show();
    }

    /**
     * Counts the activity as dead if it is finishing or BaseActivity reports it destroyed, so
     * callers skip showing a dialog that could not attach to a window.
     */
    private static boolean isActivityDead(Activity ctx) {
        return ctx.isFinishing() || ((BaseActivity) ctx).wasDestroyed();
    }

    /**
     * With a null context the current activity is used instead. If there is none, or it is
     * finishing or destroyed, the failure is logged and null is returned, so callers must accept a
     * null result.
     */
    public static Dialog showInfoDialog(Context ctx, String s) {
        if (ctx == null) {
            ctx = Application.getInstance().getCurrentActivity();
        }

        if (ctx == null || isActivityDead((Activity) ctx)) {
            AppLogger.logError("AlertDialogHelper", "failed showInfo due no active activity");
            return null;
        }

        return new DialogHelper.DialogBuilder(ctx)
                .setMessage(s)
                .setPositiveButton(android.R.string.yes, (dialog1, which) -> doNothing(dialog1, which))
                .show();
    }

    /**
     * The dialog is not cancelable, and any cancel is still forwarded to the same click listener.
     * The caller's listener is therefore the one place that reacts to the dialog closing.
     */
    public static Dialog showDialogWithListener(Context ctx, String s, DialogInterface.OnClickListener listener) {
        return new DialogHelper.DialogBuilder(ctx)
                .setMessage(s)
                .setPositiveButton(android.R.string.yes, listener)
                .setOnCancelListener((DialogInterface.OnCancelListener) dialogInterface -> invokeClickListener(listener, dialogInterface))
                .setCancelable(false)
                .show();
    }

    /**
     * Calls the listener with a null dialog and a which of 0, so a listener shared with the yes
     * button must not depend on either argument.
     */
    private static void invokeClickListener(DialogInterface.OnClickListener listener, DialogInterface dialogInterface) {
        listener.onClick(null, 0);
    }

    /**
     * Unlike showInfoDialog there is no fallback to the current activity: a null context logs the
     * title and message and returns null. An empty title or message is left unset rather than set
     * to an empty string.
     */
    public static Dialog showTextDialog(Context ctx, String title, String message) {

        if(ctx == null || ((Activity) ctx).isFinishing() || ((BaseActivity) ctx).wasDestroyed()) {
            AppLogger.logError("AlertDialogHelper", "try onShow dialog with dead activity " + title + "\n" + message);
            return null;
        }

        DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(ctx);

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        AlertDialog dialog = builder.setPositiveButton(android.R.string.yes, null).show();

        return dialog;
    }

    /**
     * Falls back to the current activity when the context is null, then bails out with a log and
     * null only if that activity is finishing. The destroyed check used by showTextDialog is not
     * made here.
     */
    public static Dialog showMonospaceDialog(Context ctx, String title, String message) {
        if(ctx == null) {
            ctx = Application.getInstance().getCurrentActivity();
        }

        if (ctx == null || ((Activity) ctx).isFinishing()){
            AppLogger.logError("AlertDialogHelper", "try onShow dialog with dead activity " + title + "\n" + message);
            return null;
        }

        DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(ctx);

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        // The message goes into an inflated vertically scrollable monospace text view instead of
        // the dialog's own message field, so long fixed-width text keeps its alignment and can
        // scroll.
        if (!TextUtils.isEmpty(message)) {


            View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_v_scrollable_monospace_textview, null, false);
            TextView textView = ((TextView) view.findViewById(R.id.text_view));
            textView.setText(message);

            builder.setCustomView(view);
        }

        AlertDialog dialog = builder.setPositiveButton(android.R.string.yes, null).show();

        return dialog;
    }

    /**
     * Called off the main thread, it reposts itself to the main thread and returns at once; the
     * repost runs this same method again and then passes the looper check.
     */
    public static void showPopupMenu(List<DialogOptions> dialogOptions, View anchor, Context context) {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            ThreadUtils.runOnMainThread(() -> showPopupMenuOnMain(dialogOptions, anchor, context));
            return;
        }

        try {
            PopupMenu popup = new PopupMenu(context, anchor, Gravity.RIGHT);
            MenuItem mi;

            for (DialogOptions dialogOption : dialogOptions) {

                // A positive styleRes is shown after the label in parentheses with US digits. For
                // example, the text "Void" with a styleRes of 3 becomes "Void (3)", while a null
                // or zero value leaves "Void" unchanged.
                StringBuffer buf = new StringBuffer(dialogOption.getText());
                if (dialogOption.styleRes != null && dialogOption.styleRes > 0) {
                    buf.append(String.format(Locale.US, " (%d)", dialogOption.styleRes));
                }

                mi = popup.getMenu().add(buf);
                // Each item's click runs that option's action with a null dialog, because a popup
                // menu has no DialogInterface to pass.
                mi.setOnMenuItemClickListener(item -> runPopupItem(dialogOption, item));

            }

            popup.show();

        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logException(new RuntimeException("unable to handle showPopup" + e.getLocalizedMessage(), e));
            showListDialog(dialogOptions, context, null, false, null, false, false);
        }
    }

    private static void showPopupMenuOnMain(List<DialogOptions> dialogOptions, View anchor, Context context) {
        showPopupMenu(dialogOptions, anchor, context);
    }

    /**
     * Returning true marks the menu click as handled.
     */
    private static boolean runPopupItem(DialogOptions dialogOption, MenuItem item) {
        dialogOption.getOnClick().call(null);

        return true;
    }

    /**
     * Shortcut for showListDialogFull with icons off and the dialog cancelable.
     */
    public static void showListDialog(List<DialogOptions> dialogOptions,
                                      Context context,
                                      String title,
                                      boolean mediumText,
                                      Action0 onCancel,
                                      boolean positiveEverywhere,
                                      boolean multiline) {
        showListDialogFull(dialogOptions, context, title, mediumText, onCancel, positiveEverywhere, multiline, false, true);
    }
    /**
     * Builds a plain AlertDialog whose rows are the option texts in list order, so a tapped row
     * index maps straight back to the option at that index.
     */
    public static void showListDialogFull(List<DialogOptions> dialogOptions,
                                      Context context,
                                      String title,
                                      boolean mediumText,
                                      Action0 onCancel,
                                      boolean positiveEverywhere,
                                      boolean multiline,
                                      boolean iconEnabled,
                                      boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }

        int layoutId;

        // Two flags pick one of four row layouts: mediumText selects the medium or the extra-small
        // text size, and multiline selects a wrapping row or a single-line row.
        if(mediumText) {
            if(multiline) {
                layoutId = R.layout.simple_dropdown_item_multiline_medium;
            } else {
                layoutId = R.layout.simple_dropdown_item_1line_medium;
            }
        } else {
            if(multiline) {
                layoutId = R.layout.simple_dropdown_item_multiline_xsmall;
            } else {
                layoutId = R.layout.simple_dropdown_item_1line_xsmall;
            }
        }


        ArrayAdapter adapter;

        // With icons enabled, each row's TextView gets the option's buttonRes as a left drawable;
        // the lookup is by the row position, matching the order in which texts are added below.
        if (iconEnabled) {
            adapter = new ArrayAdapter<String>(context, layoutId) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView)view;
                    textView.setCompoundDrawablesWithIntrinsicBounds(dialogOptions.get(position).buttonRes, 0, 0, 0);
                    return view;
                }
            };
        } else {
            adapter = new ArrayAdapter<String>(context, layoutId);
        }

        for (int i = 0; i < dialogOptions.size(); i++) {
            adapter.add(dialogOptions.get(i).getText());
        }

        builder.setCancelable(cancelable);

        final boolean finalHasButton = positiveEverywhere;

        builder.setAdapter(adapter, (dialog, which) -> runListItem(dialogOptions, dialog, which));
        // positiveEverywhere adds a cancel button, even though its result goes to the negative
        // slot; that button runs onCancel only when onCancel is set.
        if (finalHasButton) {
            builder.setNegativeButton(R.string.cancel_button_text, (dialog, which) -> callIfPresent(onCancel, dialog, which));
        }
        // The cancel listener is set only for a non-null onCancel, because callOnCancel invokes it
        // without a null check.
        if(onCancel != null) {
            builder.setOnCancelListener(dialog -> callOnCancel(onCancel, dialog));
        }

        AlertDialog dialog = builder.create();
        // A BaseActivity gets the dialog through processDialog after it is created and before
        // DialogHelper shows it.
        if ( context instanceof BaseActivity) {
            ((BaseActivity)context).processDialog(dialog);
        }
        DialogHelper.showDialog(dialog, context);
    }

    /**
     * Runs the chosen option's action with the dialog first and then dismisses the dialog, so the
     * action still sees the dialog while it is open.
     */
    private static void runListItem(List<DialogOptions> dialogOptions, DialogInterface dialog, int which) {
        dialogOptions.get(which).getOnClick().call(dialog);
        dialog.dismiss();
    }

    private static void callIfPresent(Action0 onCancel, DialogInterface dialog, int which) {
        if(onCancel != null) {
            onCancel.call();
        }
    }

    private static void callOnCancel(Action0 onCancel, DialogInterface dialog) {
        onCancel.call();
    }

    /**
     * Builds a spinner of fixed reasons under a "reason" header. Yes passes the selected label
     * text to onYes, and no goes straight to the caller's onNo listener.
     */
    public static Dialog showReasonDialog(Context ctx, int titleResId, Action1<String> onYes, DialogInterface.OnClickListener onNo) {

        LayoutInflater inflater = LayoutInflater.from(ctx);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.spinner_v_with_header, null, false);
        ((TextView) root.findViewById(R.id.common_header)).setText(R.string.reason);

        Spinner spinner = (Spinner) root.findViewById(R.id.confirmation_spinner);

        // Index 0 is a "—" placeholder and is preselected. Confirming without choosing passes "—"
        // to onYes, so onYes must handle it.
        String[] dataset = new String[] {"—", ctx.getString(R.string.some_items_are_not_available), ctx.getString(R.string.customer_request), ctx.getString(R.string.technical_issues), ctx.getString(R.string.recall_opened), ctx.getString(R.string.recall_unopened)};

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(ctx, R.layout.select_dialog_item_material_24, dataset);
        spinnerAdapter.setDropDownViewResource(R.layout.select_dialog_item_material_24);
        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(0);

        final AlertDialog dialog = new DialogHelper.DialogBuilder(ctx)
                    .setTitleResId(titleResId)
                .setCustomView(root)
                .setPositiveButton(R.string.yes, (dialog1, which) -> onYes.call(spinnerAdapter.getItem(spinner.getSelectedItemPosition())))
                .setNegativeButton(R.string.no, onNo)
                .create();

        dialog.show();
        return dialog;
    }

    /**
     * Shows a full-screen dialog holding a SearchableListView over the given options. The raw
     * casts treat every option as a TitledOption of V, so the selection handed to onSelect is
     * typed only by the caller's V.
     */
    public static <V> void showSearchableListDialog(List<? extends TitledOption> data,
                                                          BaseFragment fragment,
                                                          String title,
                                                          Action0 onCancel,
                                                          Action1<V> onSelect,
                                                          boolean useNeutral,
                                                          Action0 onOk,
                                                          Action0 onReset) {

        // The dialog exists only after show() returns at the end, so the selection callback
        // reaches it through this holder and checks it for null first.
        Ref<AlertDialog> dialogRef = new Ref<>(null);

        // The filter is a case-insensitive substring match on each item's text. For example,
        // typing "co" keeps "Cola" and "Hot Cocoa" but drops "Tea".
        final SearchableListView<V, TitledOption<V>> listView = new SearchableListView<>(fragment.getBaseActivity(), (List<TitledOption<V>>) (List) data, -1, (charSequence, item) -> item.getText().toString().toLowerCase().contains(((String) charSequence).toLowerCase()),
                useNeutral,
                selectedItem -> {
                    // A selection first dismisses the dialog if it is showing and then hands the
                    // item to onSelect.
                    if (dialogRef.value != null && dialogRef.value.isShowing()) {
                        dialogRef.value.dismiss();
                    }
                    onSelect.call(selectedItem);
                });

        DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(fragment.getContext())
                .setCustomView(listView)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setOnCancelListener((DialogInterface.OnCancelListener) dialog ->closeKeyboardThen(fragment, onCancel, dialog))
                .setOnDismissListener((DialogInterface.OnDismissListener) dialog -> closeKeyboardThenRun(fragment, null, dialog));

        if (title != null) {
            builder.setTitle(title);
        }
        // Buttons are added only when useNeutral is set: cancel and OK always, and reset only when
        // onReset is given. Without useNeutral the dialog ends by picking an item or by
        // cancelling.
        if(useNeutral) {
            builder.setNegativeButton(R.string.cancel_button_text, (dialog, which) -> closeKeyboardOnNegative(fragment, onCancel, dialog, which))
                    .setPositiveButton(R.string.ok_button_text, (dialog, which) -> closeKeyboardOnPositive(fragment, onOk, dialog, which));

            if(onReset != null) {
                builder.setNeutralButton(R.string.reset, (dialog, which) -> closeKeyboardOnReset(fragment, onReset, dialog, which));
            }
        }

        dialogRef.value = builder.show();
    }

    private static void closeKeyboardThen(BaseFragment fragment, Action0 onCancel, DialogInterface dialog) {
        fragment.hideSoftKeyboard();
        if (onCancel != null) {
            onCancel.call();
        }
    }

    private static void closeKeyboardThenRun(BaseFragment fragment, Action0 onCancel, DialogInterface dialog) {
        fragment.hideSoftKeyboard();
        if(onCancel != null) {
            onCancel.call();
        }
    }

    private static void closeKeyboardOnNegative(BaseFragment fragment, Action0 onCancel, DialogInterface dialog, int which) {
        fragment.hideSoftKeyboard();
        if (onCancel != null) {
            onCancel.call();
        }
    }

    private static void closeKeyboardOnPositive(BaseFragment fragment, Action0 onOk, DialogInterface dialog, int which) {
        fragment.hideSoftKeyboard();
        if (onOk != null) {
            onOk.call();
        }
    }

    /**
     * onReset is called without a null check; showSearchableListDialog only wires this handler
     * when onReset is non-null.
     */
    private static void closeKeyboardOnReset(BaseFragment fragment, Action0 finalOnReset, DialogInterface dialog, int which) {
        fragment.hideSoftKeyboard();
        finalOnReset.call();
    }

    /**
     * Each stage of the update prompt is logged: the request, the showing, and later a cancel,
     * skip or update choice.
     */
    public static Dialog showUpdateAppDialog(PosFail fail, Context ctx) {
        // Keeps the argument as passed, so the destroyed check below runs only when the current
        // activity was used in place of a missing context.
        final Context finalCtx = ctx;
        AppLogger.logException(new PosFailThrowable(PosFail.fromString("showUpdateAppDialog is want to show") ) );
        if (finalCtx == null) {
            ctx = Application.getInstance().getCurrentActivity();
            if (ctx != null && ((BaseActivity)ctx).wasDestroyed()){
                AppLogger.logException(new PosLogicException( "destroyed current activity in showUpdateAppDialog"));
                return null;
            }
        }

        if(ctx == null) {
            AppLogger.logException(new PosLogicException("Unable get context in showUpdateAppDialog"));
            return null;
        }
        AppLogger.logException(new PosFailThrowable(PosFail.fromString("showUpdateAppDialog is showed") ) );
        final Context dialogContext = ctx;
        DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(ctx)
            .setOnCancelListener((DialogInterface.OnCancelListener) dialogInterface -> onUpdateCanceled(dialogInterface))
            .setNegativeButton(R.string.skip, (dialogInterface, i) -> onUpdateSkipped(dialogInterface, i))
            .setPositiveButton(R.string.update_app, (dialogInterface, which) -> onUpdateClicked(dialogContext, dialogInterface, which));

        // With a failure, the title and message come from its error description; without one, a
        // fixed attention title and update message are used.
        if (fail != null) {
            ErrorMessage errorDescription = fail.getErrorDescription(ctx);
            builder.setTitle(errorDescription.title).setMessage(errorDescription.message);
        } else {
            builder.setTitleResId(R.string.attention).setMessageResId(R.string.yumapos_just_got_better);
        }

        return builder.show();
    }

    private static void onUpdateCanceled(DialogInterface dialogInterface) {
        AppLogger.logException(new PosFailThrowable(PosFail.fromString("showUpdateAppDialog is canceled") ) );
    }

    private static void onUpdateSkipped(DialogInterface dialogInterface, int i) {
        AppLogger.logException(new PosFailThrowable(PosFail.fromString("showUpdateAppDialog is skipped!") ) );
    }

    /**
     * Logs the choice and opens the app-update flow through DeviceUtils using the context the
     * dialog was built with.
     */
    private static void onUpdateClicked(Context context, DialogInterface dialog, int which) {
        AppLogger.logException(new PosFailThrowable(PosFail.fromString("showUpdateAppDialog Update app clicked") ) );
        DeviceUtils.openAppUpdate(context);
    }

    /**
     * Nothing is shown until the Single is subscribed. subscribeOn moves that subscription, and so
     * the dialog building in showRoleChooser, to the Android main thread.
     */
    public static Single<Role> selectEmployeeRole(Employee employee) {

        return Single.<Role>create(subscriber -> showRoleChooser(employee, subscriber)).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Needs a current activity and at least one role, and throws a PosLogicException otherwise.
     * Exactly one role completes the subscriber at once, with no dialog shown.
     */
    private static void showRoleChooser(Employee employee, SingleSubscriber<? super Role> subscriber) {

        BaseActivity baseActivity = Application.getInstance().getCurrentActivity();
        if(baseActivity == null) {
            throw new PosLogicException("No active screen");
        }

        final List<Role> roles = employee.roles;
        if(Utilities.isEmptyCollection(roles)) {
            throw new PosLogicException("employee.roles is empty");
        }

        if(roles.size() == 1) {
            subscriber.onSuccess(roles.get(0));
            return;
        }

        // Spinner labels are built in the same order as the role list, so the selected spinner
        // position indexes straight into the roles when yes is pressed.
        String[] dataset = new String[roles.size()];
        for (int i = 0; i < roles.size(); i++) {
            dataset[i] = roles.get(i).getNameSafe();
        }

        LayoutInflater inflater = LayoutInflater.from(baseActivity);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.spinner_v_with_header, null, false);
        ((TextView) root.findViewById(R.id.common_header)).setText(R.string.role);

        Spinner spinner = (Spinner) root.findViewById(R.id.confirmation_spinner);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(baseActivity, R.layout.select_dialog_item_material_24, dataset);
        spinnerAdapter.setDropDownViewResource(R.layout.select_dialog_item_material_24);
        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(0);

        AlertDialog dialog = new DialogHelper.DialogBuilder(baseActivity)
                .setTitleResId(R.string.execute_operation_with_selected_role)
                .setCustomView(root)
                .setPositiveButton(R.string.yes, (d, w) -> onRoleChosen(subscriber, roles, spinner, d, w))
                .setNegativeButton(R.string.no, (d, w) -> onRoleDeclined(subscriber, d, w))
                .setOnCancelListener((DialogInterface.OnCancelListener) d -> onRoleCancelled(subscriber, d))
                .create();
        // The activity's processDialog receives the dialog after it is created and before it is
        // shown, as in showListDialogFull.
        baseActivity.processDialog(dialog);
        dialog.show();
    }

    private static void onRoleChosen(SingleSubscriber<? super Role> subscriber, List<Role> roles, Spinner spinner, DialogInterface d, int w) {
        subscriber.onSuccess(roles.get(spinner.getSelectedItemPosition()));
    }

    /**
     * Both the no button and a cancel end the Single with the same user-cancel failure, so
     * subscribers cannot tell the two apart.
     */
    private static void onRoleDeclined(SingleSubscriber<? super Role> subscriber, DialogInterface d, int w) {
        subscriber.onError(new PosFailThrowable(PosFail.fromUserCancelOperation()));
    }

    private static void onRoleCancelled(SingleSubscriber<? super Role> subscriber, DialogInterface d) {
        subscriber.onError(new PosFailThrowable(PosFail.fromUserCancelOperation()));
    }

    /**
     * Same flow as selectEmployeeRole, but for pin-pad entries; the dialog is built on the main
     * thread only once the Single is subscribed.
     */
    public static Single<PinPadData> selectPinPad(List<PinPadData> pinPadDataList) {

        return Single.<PinPadData>create(subscriber -> showPinPadChooser(pinPadDataList, subscriber)).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Needs a current activity and a non-empty list, and throws a PosLogicException otherwise. A
     * single entry is returned without a dialog.
     */
    private static void showPinPadChooser(List<PinPadData> pinPadDataList, SingleSubscriber<? super PinPadData> subscriber) {

        BaseActivity baseActivity = Application.getInstance().getCurrentActivity();
        if(baseActivity == null) {
            throw new PosLogicException("No active screen");
        }

        if(Utilities.isEmptyCollection(pinPadDataList)) {
            throw new PosLogicException("pinPadDataList is empty");
        }

        if(pinPadDataList.size() == 1) {
            subscriber.onSuccess(pinPadDataList.get(0));
            return;
        }

        // Each entry is labelled only by its formatted amount, and the labels keep list order so
        // the spinner position picks the matching entry.
        String[] dataset = new String[pinPadDataList.size()];
        for (int i = 0; i < pinPadDataList.size(); i++) {
            dataset[i] = Formatter.formatAmount(pinPadDataList.get(i).amount);
        }

        LayoutInflater inflater = LayoutInflater.from(baseActivity);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.spinner_v_with_header, null, false);
        ((TextView) root.findViewById(R.id.common_header)).setText("");

        Spinner spinner = (Spinner) root.findViewById(R.id.confirmation_spinner);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(baseActivity, R.layout.select_dialog_item_material_24, dataset);
        spinnerAdapter.setDropDownViewResource(R.layout.select_dialog_item_material_24);
        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(0);

        AlertDialog dialog = new DialogHelper.DialogBuilder(baseActivity)
                .setTitleResId(R.string.select_refund_operation_for_selected_tender)
                .setCustomView(root)
                .setPositiveButton(R.string.yes, (d, w) -> onPinPadChosen(subscriber, pinPadDataList, spinner, d, w))
                .setNegativeButton(R.string.no, (d, w) -> onPinPadDeclined(subscriber, d, w))
                .setOnCancelListener((DialogInterface.OnCancelListener) d -> onPinPadCancelled(subscriber, d))
                .create();
        baseActivity.processDialog(dialog);
        dialog.show();
    }

    private static void onPinPadChosen(SingleSubscriber<? super PinPadData> subscriber, List<PinPadData> pinPadDataList, Spinner spinner, DialogInterface d, int w) {
        subscriber.onSuccess(pinPadDataList.get(spinner.getSelectedItemPosition()));
    }

    /**
     * The no button and a cancel both end the Single with the user-cancel failure.
     */
    private static void onPinPadDeclined(SingleSubscriber<? super PinPadData> subscriber, DialogInterface d, int w) {
        subscriber.onError(new PosFailThrowable(PosFail.fromUserCancelOperation()));
    }

    private static void onPinPadCancelled(SingleSubscriber<? super PinPadData> subscriber, DialogInterface d) {
        subscriber.onError(new PosFailThrowable(PosFail.fromUserCancelOperation()));
    }

    /**
     * The message resource is read from the given context, or from the current activity when the
     * context is null, and then the text overload is used with the standard confirmation title.
     */
    public static Dialog showConfirmDialogById(Context ctx, int messageId, Action0 onYes, DialogInterface.OnClickListener onNo) {

        if(ctx == null) {
            ctx = Application.getInstance().getCurrentActivity();
        }

        String message = ctx.getString(messageId);
        return showConfirmDialog(ctx, message, onYes, onNo);
    }
    /** The same as showConfirmDialogById. */
    public static Dialog confirm(Context ctx, int messageId, Action0 onYes, DialogInterface.OnClickListener onNo) {
        return showConfirmDialogById(ctx, messageId, onYes, onNo);
    }

    public static Dialog showConfirmDialog(Context ctx, String s, Action0 onYes, DialogInterface.OnClickListener onNo) {
        return showConfirmDialogWithTitle(ctx, R.string.confirmation, s, onYes, onNo);
    }

    /**
     * With a null context the current activity is used, and there is no finishing or destroyed
     * check before the dialog is shown.
     */
    public static Dialog showConfirmDialogWithTitle(Context ctx, int titleId, String s, Action0 onYes, DialogInterface.OnClickListener onNo) {
        if(ctx == null) {
            ctx = Application.getInstance().getCurrentActivity();
        }

        // Not cancelable, so the dialog closes only through yes or no. onYes must be non-null
        // because it is called unconditionally.
        final AlertDialog dialog = new DialogHelper.DialogBuilder(ctx)
                .setTitleResId(titleId)
                .setCancelable(false)
                .setMessage(s)
                .setPositiveButton(R.string.yes, (dialog1, which) -> onYes.call())
                .setNegativeButton(R.string.no, onNo)
                .create();

        dialog.show();
        return dialog;
    }

    /**
     * Reposts itself to the main thread when called from another thread, then builds the dialog on
     * the current activity.
     */
    public static void showOrderSyncError(SingleSubscriber<? super Object> subscriber, Throwable t, CachedOrder order) {

        if(!ThreadUtils.isMainThread()) {
            ThreadUtils.runOnMainThread(() -> showOrderSyncError(subscriber, t, order));
            return;
        }

        BaseActivity activity = Application.getInstance().getCurrentActivity();
        ErrorMessage errorDescription = PosFail.fromThrowable(t).getErrorDescription(activity);

        // The message is the order amount, then one line per order item, then the order id, a
        // blank line and the error text. For example, an order with two items gives five text
        // lines above the error.
        String proposedMessages = Formatter.formatAmount(order.order.amount);
        if(order.order.orderItems != null) {
            for (OrderItem orderItem : order.order.orderItems) {
                proposedMessages += "\n" + orderItem.getQtyAndFullNameSafe();
            }
        }

        proposedMessages += "\n" + order.order.orderId + "\n\n" + errorDescription.getDisplayText();

        // The dialog is not cancelable, so it closes only through ignore, which completes the
        // subscriber with success, or cancel, which fails it with a user-cancel error.
        new DialogHelper.DialogBuilder(activity)
                .setPositiveButton(R.string.ignore, (dialog, which) -> onOrderSyncIgnored(subscriber, dialog, which))
                .setNeutralButton(R.string.cancel_button_text, (dialog, which) -> onOrderSyncCancelled(subscriber, dialog, which))
                .setCancelable(false)
                .setTitleResId(R.string.error_occurred_during_order_sync)
                .setMessage(proposedMessages)
                .show();
    }

    /**
     * Logs that the user ignored the sync error, then completes with an empty string as a
     * placeholder success value.
     */
    private static void onOrderSyncIgnored(SingleSubscriber<? super Object> subscriber, DialogInterface dialog, int which) {
        AppLogger.logException(new PosFailThrowable(PosFailType.USER_IGNORES_ORDER_SYNC_ERROR) );
        subscriber.onSuccess("");
    }

    private static void onOrderSyncCancelled(SingleSubscriber<? super Object> subscriber, DialogInterface dialog, int which) {
        subscriber.onError(new PosFailThrowable(PosFailType.USER_CANCELS_OPERATION));
    }


    /**
     * Listener for the yes button of showInfoDialog; the button adds no action of its own.
     */
    private static void doNothing(DialogInterface dialog, int which) {
        // No op
    }

    /**
     * Listener for the yes button of showErrorDialog; the button adds no action of its own.
     */
    private static void doNothingElse(DialogInterface di, int i) {
        // No op
    }
}

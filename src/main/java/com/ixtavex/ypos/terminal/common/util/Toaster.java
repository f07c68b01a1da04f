/*
 * Shows toasts through static entry points that all funnel into toast(), which picks a context and
 * then, inside the runnable given to ThreadUtils.runOnMainThread, cancels the toast held in
 * current and creates, places and shows the new one. The many show, showMessage, showToast and
 * showError names mostly differ in duration and gravity: short by default, long for showLong,
 * alerts and warnings, and centred for alerts and warnings. Resource ids become text through the
 * application, so only the toast itself sees the caller's context.
 */
package com.ixtavex.ypos.terminal.common.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.core.errors.PosFail;

/**
 * Shows short messages as toasts, on the main thread, one at a time (a new one replaces the last).
 */
public final class Toaster {

    /**
     * The last toast shown, kept so the next call or hide() can cancel it; null when none is up.
     */
    private static Toast current;

    private Toaster() {
    }

    private static void toast(Context context, CharSequence text, int duration, int gravity) {
        // The application context is used even when a context is given, so the toast holds no
        // activity; a null context falls back to Application.getInstance().
        Context ctx = context != null ? context.getApplicationContext() : Application.getInstance();
        ThreadUtils.runOnMainThread(() -> {
            // Cancelling first means a burst of calls shows only the latest text instead of a
            // queue of toasts.
            hide();
            current = Toast.makeText(ctx, text, duration);
            // Gravity 0 keeps the platform's default toast position; any other value is applied
            // with zero offsets.
            if (gravity != 0) {
                current.setGravity(gravity, 0, 0);
            }
            current.show();
        });
    }

    /**
     * Resolved through the application, never the caller's context, so it also works for a null or
     * detached context.
     */
    private static CharSequence text(int resId, Object... args) {
        return Application.getInstance().getString(resId, args);
    }

    /**
     * Cancels and forgets the toast in current; a no-op when none is shown.
     */
    public static void hide() {
        if (current != null) {
            current.cancel();
            current = null;
        }
    }

    public static void show(CharSequence text) {
        toast(null, text, Toast.LENGTH_SHORT, 0);
    }

    public static void show(int resId) {
        show(text(resId));
    }

    public static void show(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_SHORT, 0);
    }

    /** Shown with the fragment's context (the application's when it is detached). */
    public static void show(androidx.fragment.app.Fragment fragment, int resId) {
        show(fragment.getContext(), resId);
    }

    public static void show(Context context, int resId) {
        show(context, text(resId));
    }

    public static void showMessage(Context context, int resId) {
        show(context, resId);
    }

    /** The string resource formatted with the arguments. */
    public static void showMessage(Context context, int resId, Object... args) {
        show(context, text(resId, args));
    }

    public static void showMessage(Context context, CharSequence text) {
        show(context, text);
    }

    public static void showToast(Context context, int resId) {
        show(context, resId);
    }

    public static void showToast(Context context, CharSequence text) {
        show(context, text);
    }

    public static void showText(Context context, CharSequence text) {
        show(context, text);
    }

    public static void showShort(Context context, int resId, Object... args) {
        show(context, text(resId, args));
    }

    public static void showLong(Context context, int resId) {
        toast(context, text(resId), Toast.LENGTH_LONG, 0);
    }

    public static void showWithGravity(Context context, int resId, int duration, int gravity) {
        toast(context, text(resId), duration, gravity);
    }

    public static void showSuccess() {
        show(R.string.operation_successful);
    }

    public static void showWarning(Context context, int resId) {
        toast(context, text(resId), Toast.LENGTH_LONG, Gravity.CENTER);
    }

    public static void showAlert(Context context, int resId) {
        showAlert(context, text(resId));
    }

    public static void showAlert(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_LONG, Gravity.CENTER);
    }

    public static void showError(Context context, int resId) {
        showAlert(context, resId);
    }

    public static void showError(Context context, CharSequence text) {
        showAlert(context, text);
    }

    /**
     * The text comes from PosFail's description of the throwable, shown long and centred like any
     * alert.
     */
    public static void showError(Context context, Throwable error) {
        showAlert(context, PosFail.fromThrowable(error).getErrorDescription(context).getDisplayText());
    }

    public static void showNotImplemented(Context context) {
        show(context, R.string.not_implemented);
    }

    /** Tells that a call came in while the caller screen cannot show. */
    public static void showCallScreen() {
        show(R.string.incoming_call);
    }
}

/*
 * Builds and shows alert dialogs from one shared layout. DialogBuilder keeps the title, message,
 * custom view, size and padding in its own fields. Buttons, the cancelable state and listeners go
 * straight to a wrapped AlertDialog.Builder. create() then inflates the layout, fills or hides its
 * parts, attaches the custom view and installs a key listener; show() runs create() and displays
 * the result through showDialog. Builder and the two static confirm methods only forward to
 * DialogBuilder and AlertDialogHelper.
 */
package com.ixtavex.ypos.terminal.common.util;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.views.LayoutHelper;
import com.ixtavex.ypos.terminal.core.helpers.ExternalKeyboardHandler;

public class DialogHelper {

  /**
   * Calls DeviceUtils.syncWindowState on each side of show() and returns the same dialog it was
   * given, so callers can keep chaining on it.
   */
  public static AlertDialog showDialog(
      AlertDialog dialog, Context context) {
    DeviceUtils.syncWindowState();
    dialog.show();
    DeviceUtils.syncWindowState();
    return dialog;
  }

  /** The same as DialogBuilder, under the name other screens use. */
  public static class Builder extends DialogBuilder {
    public Builder(Context context) {
      super(context);
    }
  }

  public static class DialogBuilder {
    private final AlertDialog.Builder builder;
    private final Context context;
    private String message;
    private CharSequence title;
    /**
     * Width and height are LinearLayout sizes for the custom view, WRAP_CONTENT by default; a
     * height of 0 makes create() give the view weight 1.
     */
    private int width = LinearLayout.LayoutParams.WRAP_CONTENT;
    private int height = LinearLayout.LayoutParams.WRAP_CONTENT;
    private View customView;
    private LinearLayout container;
    private AlertDialog dialog;
    /**
     * -1 means the custom view keeps its own padding; create() applies this value only when it is
     * zero or more.
     */
    private int customViewPadding = -1;

    public DialogBuilder(Context context) {
      this.builder = new AlertDialog.Builder(context);
      this.context = context;
    }

    /** Padding in pixels on every side of the custom view. */
    public DialogBuilder setViewPadding(int padding) {
      customViewPadding = padding;
      return this;
    }

    /** The same as setViewPadding. */
    public DialogBuilder setPadding(int padding) {
      return setViewPadding(padding);
    }

    /** The same as setTitleResId. */
    public DialogBuilder setTitle(int resId) {
      return setTitleResId(resId);
    }

    /** The same as setMessageResId. */
    public DialogBuilder setMessage(int resId) {
      return setMessageResId(resId);
    }

    /** The same as setCustomView. */
    public DialogBuilder setView(View view) {
      return setCustomView(view);
    }

    public DialogBuilder setTitleResId(int resId) {
      // The string is resolved at once from the builder's context, so a later
      // setTitle(CharSequence) replaces it and the last call wins.
      this.title = builder.getContext().getResources().getString(resId);
      return this;
    }

    public DialogBuilder setCustomView(View view) {
      this.customView = view;
      return this;
    }

    public DialogBuilder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
      this.builder.setPositiveButton(resId, listener);
      return this;
    }

    public DialogBuilder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
      this.builder.setNegativeButton(resId, listener);
      return this;
    }

    public DialogBuilder setNeutralButton(int resId, DialogInterface.OnClickListener listener) {
      this.builder.setNeutralButton(resId, listener);
      return this;
    }

    /**
     * Each call inflates a fresh copy of R.layout.dialog_pos, but the custom view is the same
     * object each time. Android refuses to add a view that already has a parent, so with a custom
     * view set, create() or show() should run only once per builder.
     */
    public AlertDialog create() {
      container =
          (LinearLayout)
              LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_pos, null);
      TextView titleView = container.findViewById(R.id.dialogTitle);
      TextView messageView = container.findViewById(R.id.dialogMessage);
      View messageContainer = container.findViewById(R.id.dialogMessageContainer);

      // A null or empty title hides the title view; an empty message hides the whole message
      // container rather than only its text.
      if (TextUtils.isEmpty(title)) {
        titleView.setVisibility(View.GONE);
      } else {
        titleView.setText(title);
      }
      if (Utilities.isEmptyText(message)) {
        messageContainer.setVisibility(View.GONE);
      } else {
        messageView.setText(message);
      }

      if (customView != null) {
        customView.setMinimumWidth(DeviceUtils.dpToPx(250.0F));
        LinearLayout.LayoutParams params =
            LayoutHelper.create(
                width,
                height,
                1);
        // With height 0 the view takes the vertical space left over in the container, so
        // setHeight(0) makes it fill the dialog instead of wrapping its content.
        if (height == 0) {
          params.weight = 1;
        }

        if (customViewPadding >= 0) {
          customView.setPadding(customViewPadding, customViewPadding, customViewPadding, customViewPadding);
        }
        // Index 2 places the view after the container's first two children, which the inflated
        // layout must supply, or addView throws IndexOutOfBoundsException.
        container.addView(customView, 2, params);
      }

      builder.setView(container);

      dialog = builder.create();
      dialog.setOnKeyListener(
          (dialogInterface, keyCode, event) -> shouldConsumeKey(dialogInterface, keyCode, event));

      return dialog;
    }

    /**
     * Returns true, consuming the key, only when ExternalKeyboardHandler handles it; false lets
     * the dialog's default key handling run.
     */
    private static boolean shouldConsumeKey(
        DialogInterface dialogInterface, int keyCode, KeyEvent event) {
      if (ExternalKeyboardHandler.dispatchKeyEvent(event)) {
        return true;
      }
      return false;
    }

    public DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
      this.builder.setOnCancelListener(listener);
      return this;
    }

    public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
      this.builder.setOnDismissListener(listener);
      return this;
    }

    public DialogBuilder setMessageResId(int resId) {
      this.message = builder.getContext().getResources().getString(resId);
      return this;
    }

    public AlertDialog show() {
      return DialogHelper.showDialog(create(), context);
    }

    /**
     * Overloads resolve by argument type: a String here is shown as given, while setMessage(int)
     * treats its argument as a string resource id.
     */
    public DialogBuilder setMessage(String message) {
      this.message = message;
      return this;
    }

    public DialogBuilder setTitle(CharSequence title) {
      this.title = title;
      return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
      this.builder.setCancelable(cancelable);
      return this;
    }

    public DialogBuilder setWidth(int width) {
      this.width = width;
      return this;
    }

    public DialogBuilder setHeight(int height) {
      this.height = height;
      return this;
    }
  }

  /** The same as AlertDialogHelper.showConfirmDialogById. */
  public static android.app.Dialog showConfirmDialogById(Context ctx, int messageId, rx.functions.Action0 onYes, DialogInterface.OnClickListener onNo) {
    return AlertDialogHelper.showConfirmDialogById(ctx, messageId, onYes, onNo);
  }

  /** The same as AlertDialogHelper.showConfirmDialog. */
  public static android.app.Dialog showConfirmDialog(Context ctx, String message, rx.functions.Action0 onYes, DialogInterface.OnClickListener onNo) {
    return AlertDialogHelper.showConfirmDialog(ctx, message, onYes, onNo);
  }
}

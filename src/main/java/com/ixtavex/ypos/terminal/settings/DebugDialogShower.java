/*
 * Puts a debug menu behind a masked code prompt and offers maintenance actions for the terminal
 * from that menu. show asks for the code. onSecretEntered compares it with a value derived from
 * the current hour and, on a match, showDebugMenu inflates the menu, binds a ViewHolder to it and
 * shows it. The holder's actions toggle HTTP logging in AppSettings, flip the static
 * BuildFlags.enabled switch, clear local orders through the payment module, log out, start an
 * install, and close all activities before ending the process. A wrong code produces no message.
 */
package com.ixtavex.ypos.terminal.settings;

import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatEditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import android.text.method.PasswordTransformationMethod;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.models.sup.ClearLocalOrdersResult;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;

public class DebugDialogShower
{
    private final BaseActivity activity;

    /**
     * Holds the holder of the most recently shown menu; each call to showDebugMenu replaces it.
     */
    private ViewHolder viewHolder;

    public DebugDialogShower( final BaseActivity _activity )
    {
        this.activity = _activity;
    }

    public void show()
    {
        final AppCompatEditText field = new AppCompatEditText( this.activity );
        // The password input type together with the transformation method hides the typed
        // characters; the filter below limits entry to 40 characters.
        field.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
        field.setTransformationMethod( PasswordTransformationMethod.getInstance() );
        field.setHint( R.string.secret_code );
        field.setFilters( new InputFilter[] { new InputFilter.LengthFilter( 40 ) } );

        new DialogHelper.DialogBuilder( this.activity )
            .setTitleResId( R.string.debug )
            .setCustomView( field )
            .setPositiveButton( R.string.ok_button_text, ( dialog, which ) ->
            {
                DebugDialogShower.this.onSecretEntered( field, dialog, which );
            } )
            .setNegativeButton( R.string.cancel_button_text, ( dialog, which ) ->
            {
                /* Do nothing */
            } )
            .create()
            .show();
    }

    private void onSecretEntered( final AppCompatEditText _field, final DialogInterface _dialog, final int _which )
    {
        // The debug code is the current hour plus seven
        final int hours = Clock.getNow().getHourOfDay() + 7;
        final String text = _field.getText().toString();
        // The comparison is an exact match against the unpadded decimal string, so leading zeros
        // or spaces fail. A mismatch, including an empty entry, does nothing.
        if ( String.valueOf( hours ).equals( text ) ) {
            this.showDebugMenu();
        }
    }

    private void showDebugMenu()
    {
        final ViewGroup root = (ViewGroup) LayoutInflater.from( this.activity ).inflate( R.layout.dialog_v_debug, null );
        // Creating the holder binds the menu's views and click handlers to it.
        final DebugDialogShower.ViewHolder viewHolder = new DebugDialogShower.ViewHolder( root, this );
        this.viewHolder = viewHolder;
        // Labels are filled before the dialog is shown, so both toggles display their current
        // state from the start.
        viewHolder.refreshLabels();

        new DialogHelper.DialogBuilder( this.activity )
            .setTitleResId( R.string.debug )
            .setCustomView( root )
            .setNegativeButton( R.string.cancel_button_text, ( dialog, which ) ->
            {
                /* Do nothing */
            } )
            .create()
            .show();
    }

    /**
     * Holds the bound menu buttons and handles every menu click; each toggle rewrites the labels
     * after changing its state.
     */
    public static class ViewHolder
    {
        private final ViewGroup root;
        private final DebugDialogShower owner;

        @BindView( R.id.force_http_logging ) Button forceHttpLogging;

        @BindView( R.id.debug_kitchen_printers ) Button debugKitchenPrinters;

        @BindView( R.id.clear_local_orders ) Button clear_local_orders;

        public ViewHolder( final ViewGroup _root, final DebugDialogShower _owner )
        {
            this.root = _root;
            this.owner = _owner;
            ButterKnife.bind( this, _root );
        }

        public void refreshLabels()
        {
            // Each label is the fixed text followed by a space and the current true or false
            // value.
            final String httpText = this.root.getResources().getString( R.string.force_http_logging ) + " " + AppSettings.isForceHttpLogging();
            this.forceHttpLogging.setText( httpText );

            final String debugKitchenPrinters = "Debug kitchen printers " + BuildFlags.enabled;
            this.debugKitchenPrinters.setText( debugKitchenPrinters );
        }

        @OnClick(R.id.force_http_logging)
        public void onForceHttpLoggingClick()
        {
            AppSettings.setForceHttpLogging( !AppSettings.isForceHttpLogging() );
            this.refreshLabels();
        }

        @OnClick(R.id.debug_kitchen_printers)
        public void onDebugKitchenPrintersClick()
        {
            // A plain static field change, so the new value holds only for the life of the
            // process.
            BuildFlags.enabled = !BuildFlags.enabled;
            this.refreshLabels();
        }

        @OnClick(R.id.clear_local_orders)
        public void onClearLocalOrdersClick()
        {
            // The clear request runs only after the user confirms; the negative button does
            // nothing.
            AlertDialogHelper.showConfirmDialog( this.root.getContext(), "Clear local orders",
                this::fetchClearLocalOrders, ( dialog, which ) -> { /* Do Nothing */} );
        }

        private void fetchClearLocalOrders()
        {
            // The result comes back through the subscribe callbacks; an error is logged and shown
            // in an error dialog instead of being thrown.
            PosAccount.getSession().getPaymentModule().clearLocalOrders().subscribe( this::showClearResult, ViewHolder::reportError );
        }

        private void showClearResult( ClearLocalOrdersResult result )
        {
            AlertDialogHelper.showInfoDialog( this.root.getContext(), result.getMessage() );
        }

        private static void reportError( final Throwable _e )
        {
            AppLogger.logException( _e );
            ErrorHandler.createErrorDialog( _e );
        }

        @OnClick(R.id.delete_account_and_logout)
        public void onDeleteAccountAndLogoutClick()
        {
            AlertDialogHelper.showConfirmDialogById( this.root.getContext(), R.string.delete_account_and_logout, ViewHolder::logout, ( dialog, which ) -> { /* Do Nothing */ } );
        }

        private static void logout()
        {
            // Logs out with no failure reason attached.
            PosAccount.logout( (PosFail) null );
        }

        @OnClick(R.id.install_button)
        public void onInstallClick()
        {
            final AppCompatEditText field = new AppCompatEditText( this.owner.activity );
            // Takes the text that installApk passes as the login, with the length filter below
            // capping it at 200 characters.
            field.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS );
            field.setHint( R.string.secret_code );
            field.setFilters( new InputFilter[] { new InputFilter.LengthFilter( 200 ) } );

            new DialogHelper.DialogBuilder( this.owner.activity )
                .setTitleResId( R.string.install )
                .setCustomView( field )
                .setPositiveButton( R.string.ok_button_text, ( dialog, which ) ->
                {
                    this.installApk( field, dialog, which );
                } )
                .setNegativeButton( R.string.cancel_button_text, ( dialog, which ) ->
                {
                    /* Do nothing */
                } )
                .create()
                .show();
        }

        private void installApk( AppCompatEditText _field, DialogInterface _dialog, int _which )
        {
            // The name is rebuilt from the current timestamp on every install, followed by a fixed
            // suffix.
            final String url = Clock.getTimestamp() + "_yumapos.apk";
            final String login = _field.getText().toString();
            DeviceUtils.install( this.owner.activity, url, login );
        }

        @OnClick(R.id.kill_app)
        public void onKillAppClick()
        {
            // finishAffinity closes this activity and the ones below it in the same task first;
            // the process is ended later, after the delay given to runDelayed.
            this.owner.activity.finishAffinity();
            ThreadUtils.runDelayed( ViewHolder::exitApp, 5000 );
        }

        private static void exitApp()
        {
            // Ends the process with status zero, stopping anything still running in it.
            System.exit( 0 );
        }
    }
}

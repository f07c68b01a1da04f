/*
 * Binds DebugDialogShower.ViewHolder to the debug menu layout. Three buttons are stored in holder
 * fields and also receive click handlers; three more views receive click handlers only. Each
 * clickable view is also kept in a field of this binding so unbind can detach its listener. unbind
 * clears the three holder fields and all six listeners, and a second call throws
 * IllegalStateException.
 */
package com.ixtavex.ypos.terminal.settings;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class DebugDialogShower$ViewHolder_ViewBinding implements Unbinder
{
    /**
     * Set to null by unbind; the null check there relies on this.
     */
    private DebugDialogShower.ViewHolder holder;

    /**
     * Despite the Listener suffix, this field and the five after it hold the bound views, kept
     * only so their click listeners can be removed later.
     */
    private View forceHttpLoggingListener;

    private View debugKitchenPrintersListener;

    private View clearLocalOrdersListener;

    private View deleteAccountListener;

    private View installListener;

    private View killAppListener;

    public DebugDialogShower$ViewHolder_ViewBinding( final DebugDialogShower.ViewHolder holder, final View view )
    {
        this.holder = holder;

        // If the id is missing, findRequiredView throws, and the message uses this description of
        // the field and method.
        View forceHttpLoggingView = Utils.findRequiredView( view, R.id.force_http_logging, "field 'forceHttpLogging' and method 'onForceHttpLoggingClick'" );

        holder.forceHttpLogging = Utils.castView( forceHttpLoggingView, R.id.force_http_logging, "field 'forceHttpLogging'", Button.class );

        this.forceHttpLoggingListener = forceHttpLoggingView;

        forceHttpLoggingView.setOnClickListener( new DebouncingOnClickListener ()
        {
            @Override
            public void doClick( final View clicked )
            {
                holder.onForceHttpLoggingClick();
            }
        } );

        View debugKitchenPrintersView = Utils.findRequiredView( view, R.id.debug_kitchen_printers, "field 'debugKitchenPrinters' and method 'onDebugKitchenPrintersClick'" );

        holder.debugKitchenPrinters = Utils.castView( debugKitchenPrintersView, R.id.debug_kitchen_printers, "field 'debugKitchenPrinters'", Button.class );

        this.debugKitchenPrintersListener = debugKitchenPrintersView;

        debugKitchenPrintersView.setOnClickListener( new DebouncingOnClickListener ()
        {
            @Override
            public void doClick( final View clicked )
            {
                holder.onDebugKitchenPrintersClick();
            }
        } );

        View clearLocalOrdersView = Utils.findRequiredView( view, R.id.clear_local_orders, "field 'clear_local_orders' and method 'onClearLocalOrdersClick'" );

        // The holder field keeps its underscore name here, matching its @BindView declaration.
        holder.clear_local_orders = Utils.castView( clearLocalOrdersView, R.id.clear_local_orders, "field 'clear_local_orders'", Button.class );

        this.clearLocalOrdersListener = clearLocalOrdersView;

        clearLocalOrdersView.setOnClickListener( new DebouncingOnClickListener ()
        {
            @Override
            public void doClick( final View clicked )
            {
                holder.onClearLocalOrdersClick();
            }
        } );

        // No holder field is set for this view, so only its click handler and the kept reference
        // exist; the install and kill views below follow the same pattern.
        View deleteAccountView = Utils.findRequiredView( view, R.id.delete_account_and_logout, "method 'onDeleteAccountAndLogoutClick'" );

        this.deleteAccountListener = deleteAccountView;

        deleteAccountView.setOnClickListener( new DebouncingOnClickListener ()
        {
            @Override
            public void doClick( final View clicked )
            {
                // Like the other handlers, this goes through DebouncingOnClickListener, so repeat
                // taps that arrive before it re-enables on the main thread are dropped.
                holder.onDeleteAccountAndLogoutClick();
            }
        } );

        View installView = Utils.findRequiredView( view, R.id.install_button, "method 'onInstallClick'" );

        this.installListener = installView;

        installView.setOnClickListener( new DebouncingOnClickListener ()
        {
            @Override
            public void doClick( final View clicked )
            {
                holder.onInstallClick();
            }
        } );

        View killAppView = Utils.findRequiredView( view, R.id.kill_app, "method 'onKillAppClick'" );

        this.killAppListener = killAppView;

        killAppView.setOnClickListener( new DebouncingOnClickListener ()
        {
            @Override
            public void doClick( final View clicked )
            {
                holder.onKillAppClick();
            }
        } );
    }

    @Override
    public void unbind()
    {
        DebugDialogShower.ViewHolder holder = this.holder;

        if ( holder == null )
        {
            throw new IllegalStateException( "Bindings already cleared." );
        }

        // Clearing the holder first makes a second unbind fail the check above.
        this.holder = null;

        // Only the three buttons stored on the holder are cleared here; the other three views were
        // never assigned to holder fields.
        holder.forceHttpLogging = null;

        holder.debugKitchenPrinters = null;

        holder.clear_local_orders = null;

        // Removing each listener cuts the link from the view to its anonymous handler, which
        // captures the holder.
        this.forceHttpLoggingListener.setOnClickListener( null );

        this.forceHttpLoggingListener = null;

        this.debugKitchenPrintersListener.setOnClickListener( null );

        this.debugKitchenPrintersListener = null;

        this.clearLocalOrdersListener.setOnClickListener( null );

        this.clearLocalOrdersListener = null;

        this.deleteAccountListener.setOnClickListener( null );

        this.deleteAccountListener = null;

        this.installListener.setOnClickListener( null );

        this.installListener = null;

        this.killAppListener.setOnClickListener( null );

        this.killAppListener = null;
    }
}

/*
 * Shows a dialog for editing the default country code kept in AppSettings, prefilled with the
 * current value. The OK button or the keyboard's done action saves the typed text and asks the
 * settings fragment to refresh its country-code item; cancel discards it. The dialog goes through
 * the fragment's processDialog before it is shown, and the keyboard is requested once it is
 * visible.
 */
package com.ixtavex.ypos.terminal.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.settings.fragments.SettingsFragment;

public class CountryCodeDialogShower
{
    private final SettingsFragment fragment;

    public CountryCodeDialogShower( final SettingsFragment _fragment )
    {
        this.fragment = _fragment;
    }

    public void show()
    {
        // Fragment.getContext returns null when the fragment is not attached, so show should only
        // be called while it is attached.
        final Context context = this.fragment.getContext();

        // The layout is inflated with a null parent, so layout params on the root of
        // countrycode_v_input are not applied.
        final View view = LayoutInflater.from( context ).inflate( R.layout.countrycode_v_input, null );

        final EditText field = view.findViewById( R.id.edit_text );
        field.setText( AppSettings.getDefaultCountryCode() );

        final AlertDialog dialog = new DialogHelper.DialogBuilder( context )
            .setTitleResId( R.string.address_filter_country_code )
            .setCustomView( view )
            .setPositiveButton( R.string.ok_button_text, ( dialog2, which ) ->
            {
                this.saveCountryCode( field, dialog2, which );
            } )
            .setNegativeButton( R.string.cancel_button_text, ( dialog2, which ) ->
            {
                /* Do nothing */
            } )
            .create();

        // The keyboard's done action confirms the dialog
        field.setOnEditorActionListener( ( v, actionId, event ) ->
        {
            if ( actionId == EditorInfo.IME_ACTION_DONE )
            {
                // Clicking the positive button from code runs the same saveCountryCode path as a
                // tap.
                dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
                // Returning true consumes the done action; any other action returns false and
                // falls through to the default editor handling.
                return true;
            }
            return false;
        } );

        this.fragment.processDialog( dialog );
        dialog.show();

        // Called after show, once the field belongs to a visible window.
        DeviceUtils.showKeyboard( field );
    }

    private void saveCountryCode( final EditText _field, final DialogInterface _dialog, final int _which )
    {
        // The text is saved exactly as typed, with no trimming or checks, so an empty field saves
        // an empty code.
        final String countryCode = _field.getText().toString();
        AppSettings.setDefaultCountryCode( countryCode );
        this.fragment.updateCountryCodeItem();
    }
}

/*
 * Shows a masked prompt titled with the given code and tells an OnUnblockListener whether the
 * entry matched a value computed from the current UTC time. OK checks the entry and notifies the
 * listener with true or false; cancel notifies nothing. Any exception while parsing or comparing
 * counts as a non-match.
 */
package com.ixtavex.ypos.terminal.settings;

import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixtavex.ypos.terminal.R;
import android.text.method.PasswordTransformationMethod;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class UnlockDialogShower
{
    /**
     * Called once for each OK press with the result of the check, and never on cancel.
     */
    public interface OnUnblockListener
    {
        void onUnblock( boolean unblocked );
    }

    private final BaseActivity activity;

    private final OnUnblockListener listener;

    /**
     * Used only as the dialog title.
     */
    private String code;

    public UnlockDialogShower( final BaseActivity _activity, final String _code, final OnUnblockListener _listener )
    {
        this.activity = _activity;
        this.listener = _listener;
        this.code = _code;
    }

    public void show()
    {
        final AppCompatEditText field = new AppCompatEditText( this.activity );
        field.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
        field.setTransformationMethod( PasswordTransformationMethod.getInstance() );
        field.setHint( R.string.secret_code );
        field.setFilters( new InputFilter[] { new InputFilter.LengthFilter( 40 ) } );
        new DialogHelper.DialogBuilder( this.activity )
            .setTitle( this.code )
            .setCustomView( field )
            .setPositiveButton( R.string.ok_button_text, ( dialog, which ) ->
            {
                onOkClicked( field, dialog, which );
            } )
            .setNegativeButton( R.string.cancel_button_text, ( dialog, which ) ->
            {
                /* Do nothing */
            } )
            .create()
            .show();
    }

    private void onOkClicked( AppCompatEditText _field, DialogInterface _dialog, int _which )
    {
        // With a null listener, pressing OK has no effect here.
        if ( this.listener != null )
        {
            this.listener.onUnblock( this.isCodeValid( _field ) );
        }
    }

    // The entered code, reversed, must be within 5 of the current UTC hour and minute written together
    private boolean isCodeValid( AppCompatEditText _field )
    {
        try
        {
            final String secret = _field.getText().toString();
            // The digits are parsed back to front; an empty or non-numeric entry throws
            // NumberFormatException, which the catch below turns into false.
            final int millis = Integer.valueOf( new StringBuilder( secret ).reverse().toString() );
            final DateTime now = Clock.getNow().withZone( DateTimeZone.UTC );
            // Hour and minute are joined without zero padding, so 10:05 gives 105 and 10:50 gives
            // 1050.
            final String ddmmss = "" + now.getHourOfDay() + now.getMinuteOfHour();
            final int now2 = Integer.valueOf( ddmmss );
            // The tolerance applies to the joined number, not to minutes, so across an hour change
            // such as 10:59 to 11:00 the values are 1059 and 110.
            final int delta = Math.abs( now2 - millis );
            if ( delta <= 5 )
            {
                return true;
            }

            return false;
        }
        catch ( Exception e )
        {
            // The exception is logged, and the method then falls through to the final false.
            AppLogger.logException( e );
        }

        return false;
    }
}

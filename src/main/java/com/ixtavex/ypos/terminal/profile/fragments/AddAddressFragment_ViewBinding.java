/*
 * Binds the views of an address-entry layout to fields of an AddAddressFragment, connects its
 * cancel and ok buttons to the fragment's handlers, and releases all of them on unbind. The
 * constructor finds each view by id under the given root through ButterKnife's required-view
 * lookup, which fails if an id is missing. It keeps the two clickable views so unbind can detach
 * their listeners. unbind may run once per binding; a second call throws IllegalStateException.
 */
package com.ixtavex.ypos.terminal.profile.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class AddAddressFragment_ViewBinding implements Unbinder
{
    /**
     * Set to null by unbind, and unbind's own check uses that null to detect a binding that was
     * already released.
     */
    private AddAddressFragment target;

    /**
     * Kept only so unbind can remove the click listener set here; the fragment's own button field
     * is cleared separately.
     */
    private View cancelClickView;

    private View okClickView;

    public AddAddressFragment_ViewBinding( final AddAddressFragment target, final View view )
    {
        this.target = target;

        target.zipEdit = Utils.findRequiredViewAsType( view, R.id.address_zip, "field 'zipEdit'", EditText.class );

        target.cityEdit = Utils.findRequiredViewAsType( view, R.id.address_city, "field 'cityEdit'", EditText.class );

        target.stateEdit = Utils.findRequiredViewAsType( view, R.id.address_state, "field 'stateEdit'", EditText.class );

        target.addressEdit = Utils.findRequiredViewAsType( view, R.id.address_address, "field 'addressEdit'", EditText.class );

        target.aptEdit = Utils.findRequiredViewAsType( view, R.id.address_apt, "field 'aptEdit'", EditText.class );

        target.entranceEdit = Utils.findRequiredViewAsType( view, R.id.entrance, "field 'entranceEdit'", EditText.class );

        target.floorEdit = Utils.findRequiredViewAsType( view, R.id.floor, "field 'floorEdit'", EditText.class );

        target.intercomEdit = Utils.findRequiredViewAsType( view, R.id.intercom, "field 'intercomEdit'", EditText.class );

        target.commentEdit = Utils.findRequiredViewAsType( view, R.id.address_comment, "field 'commentEdit'", EditText.class );

        // The button is looked up once as a plain View and then cast, so the same instance serves
        // both the cancelButton field and the click listener.
        View cancelView = Utils.findRequiredView( view, R.id.cancel_button, "field 'cancelButton' and method 'onCancelClick'" );

        target.cancelButton = Utils.castView( cancelView, R.id.cancel_button, "field 'cancelButton'", Button.class );

        this.cancelClickView = cancelView;

        // DebouncingOnClickListener ignores repeat clicks that arrive before it re-enables itself
        // on the main thread, so a fast double tap reaches onCancelClick once.
        cancelView.setOnClickListener( new DebouncingOnClickListener ()
        {
            @Override
            public void doClick( final View clicked )
            {
                target.onCancelClick();
            }
        } );

        View okView = Utils.findRequiredView( view, R.id.ok_button, "field 'okButton' and method 'onOkClick'" );

        target.okButton = Utils.castView( okView, R.id.ok_button, "field 'okButton'", Button.class );

        this.okClickView = okView;

        okView.setOnClickListener( new DebouncingOnClickListener ()
        {
            @Override
            public void doClick( final View clicked )
            {
                target.onOkClick();
            }
        } );

        // These two are bound as plain View with no cast, so any view type with these ids is
        // accepted.
        target.mapContainer = Utils.findRequiredView( view, R.id.map_container, "field 'mapContainer'" );

        target.fieldsContainer = Utils.findRequiredView( view, R.id.fields_scroll, "field 'fieldsContainer'" );
    }

    @Override
    public void unbind()
    {
        AddAddressFragment target = this.target;

        if ( target == null )
        {
            throw new IllegalStateException( "Bindings already cleared." );
        }

        // Clearing the target first makes any later unbind call fail the null check above.
        this.target = null;

        target.zipEdit = null;

        target.cityEdit = null;

        target.stateEdit = null;

        target.addressEdit = null;

        target.aptEdit = null;

        target.entranceEdit = null;

        target.floorEdit = null;

        target.intercomEdit = null;

        target.commentEdit = null;

        target.cancelButton = null;

        target.okButton = null;

        target.mapContainer = null;

        target.fieldsContainer = null;

        // Listeners are removed before the references are dropped, so the views stop holding the
        // anonymous listeners that capture the fragment.
        this.cancelClickView.setOnClickListener( null );

        this.cancelClickView = null;

        this.okClickView.setOnClickListener( null );

        this.okClickView = null;
    }
}

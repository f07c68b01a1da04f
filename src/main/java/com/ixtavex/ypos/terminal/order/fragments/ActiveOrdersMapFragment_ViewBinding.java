/*
 * Binds the map fragment's toolbar, shadow, empty and error labels and map container from the
 * source view into the fragment's fields. It routes taps on the try-again button to
 * onTryAgainClick through a debouncing listener. unbind releases the fields and the listener, and
 * it may run only once per binding.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

/**
 * Own view binder.
 */
public class ActiveOrdersMapFragment_ViewBinding implements Unbinder
{

  private ActiveOrdersMapFragment target;

  /**
   * The fragment has no field for this button, so the binder keeps it itself in order to detach
   * its listener in unbind.
   */
  private View tryAgainButtonView;

  public ActiveOrdersMapFragment_ViewBinding( final ActiveOrdersMapFragment target, View source )
  {
    this.target = target;

    // Each required lookup fails at bind time if the id is missing or has the wrong type, and the
    // quoted description names the field in the error.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class );
    target.toolbarShadow = Utils.findRequiredView(source, R.id.toolbar_shadow, "field 'toolbarShadow'" );
    target.emptyUiLabel = Utils.findRequiredViewAsType(source, R.id.empty_ui, "field 'emptyUiLabel'", TextView.class );
    target.errorLabel = Utils.findRequiredViewAsType(source, R.id.error_label, "field 'errorLabel'", TextView.class );
    target.mapContainer = Utils.findRequiredView(source, R.id.mapContainer, "field 'mapContainer'" );

    tryAgainButtonView = Utils.findRequiredView(source, R.id.try_again_button, "method 'onTryAgainClick'" );
    tryAgainButtonView.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick( View view )
      {
        target.onTryAgainClick();
      }
    });
  }

  @Override
  public void unbind()
  {
    ActiveOrdersMapFragment target = this.target;
    // A null target means unbind already ran, so a second call throws instead of clearing twice.
    if ( this.target == null ) throw new IllegalStateException( "Bindings already cleared." );

    this.target = null;

    target.toolbar = null;
    target.toolbarShadow = null;
    target.emptyUiLabel = null;
    target.errorLabel = null;
    target.mapContainer = null;

    // Removing the listener stops a late tap from calling onTryAgainClick on a fragment whose
    // views were released.
    tryAgainButtonView.setOnClickListener( null );
    tryAgainButtonView = null;
  }
}

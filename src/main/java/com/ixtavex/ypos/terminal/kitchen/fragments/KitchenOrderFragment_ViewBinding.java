/*
 * Fills the fragment's @BindView fields from the inflated layout and connects the four click
 * targets to the fragment's @OnClick methods; unbind reverses all of it. Each lookup except
 * order_number_label is required, and a required view that is missing makes construction throw,
 * using the quoted description. The fragment's fields stay valid only between construction and
 * unbind.
 */
package com.ixtavex.ypos.terminal.kitchen.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class KitchenOrderFragment_ViewBinding implements Unbinder {

    /**
     * Becomes null on unbind; that null is how a second unbind is detected.
     */
    private KitchenOrderFragment target;

    /**
     * The clickable views are kept so that unbind can detach their listeners.
     */
    private View hideButtonView;
    private View printButtonView;
    private View doneButtonView;
    private View updatedButtonView;

    public KitchenOrderFragment_ViewBinding(final KitchenOrderFragment target, final View source) {
        this.target = target;

        target.toolbarView = Utils.findRequiredViewAsType(source, R.id.toolbar_view, "field 'toolbarView'", FrameLayout.class);
        target.optionsButton = Utils.findRequiredViewAsType(source, R.id.options, "field 'optionsButton'", AppCompatImageView.class);
        target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
        target.backButton = Utils.findRequiredViewAsType(source, R.id.back_button, "field 'backButton'", AppCompatImageView.class);
        target.headerContainer = Utils.findRequiredViewAsType(source, R.id.header_container, "field 'headerContainer'", FrameLayout.class);
        // The only optional lookup; this field can be null, which is why KitchenOrderFragment
        // checks it before use.
        target.orderNumberLabel = Utils.findOptionalViewAsType(source, R.id.order_number_label, "field 'orderNumberLabel'", TextView.class);
        target.tsSinceCreateLabel = Utils.findRequiredViewAsType(source, R.id.ts_since_create, "field 'tsSinceCreateLabel'", TextView.class);
        target.readyStatus = Utils.findRequiredViewAsType(source, R.id.ready_status, "field 'readyStatus'", TextView.class);
        target.centerMessage = Utils.findRequiredViewAsType(source, R.id.center_message, "field 'centerMessage'", TextView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.notes = Utils.findRequiredViewAsType(source, R.id.notes, "field 'notes'", TextView.class);
        target.orderUpdatedLayout = Utils.findRequiredView(source, R.id.order_updated, "field 'orderUpdatedLayout'");
        target.orderUpdatedLabel = Utils.findRequiredViewAsType(source, R.id.order_updated_label, "field 'orderUpdatedLabel'", TextView.class);

        // One lookup serves both the field and the click handler; the description names both for
        // the error message.
        View view = Utils.findRequiredView(source, R.id.hide_button, "field 'hideOrderButton' and method 'onHideOrderClick'");
        target.hideOrderButton = Utils.castView(view, R.id.hide_button, "field 'hideOrderButton'", ImageButton.class);
        hideButtonView = view;
        // Each click target uses a DebouncingOnClickListener, which calls the fragment method from
        // doClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(final View p0) {
                target.onHideOrderClick();
            }
        });

        view = Utils.findRequiredView(source, R.id.print_button, "field 'printButton' and method 'onPrintClick'");
        target.printButton = Utils.castView(view, R.id.print_button, "field 'printButton'", ImageButton.class);
        printButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(final View p0) {
                target.onPrintClick();
            }
        });

        view = Utils.findRequiredView(source, R.id.done_button, "field 'doneButton' and method 'onDoneClick'");
        target.doneButton = Utils.castView(view, R.id.done_button, "field 'doneButton'", Button.class);
        doneButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(final View p0) {
                target.onDoneClick();
            }
        });

        // This view gets only a click handler and is not stored in a fragment field.
        view = Utils.findRequiredView(source, R.id.order_updated_button, "method 'onUpdatedButtonClick'");
        updatedButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(final View p0) {
                target.onUpdatedButtonClick();
            }
        });
    }

    @Override
    public void unbind() {
        final KitchenOrderFragment target = this.target;
        // A second unbind is an error, not a no-op.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        // Cleared first, so the binding drops its reference to the fragment.
        this.target = null;

        // The fragment's view fields are nulled so that it does not keep views alive after its
        // view is destroyed.
        target.toolbarView = null;
        target.optionsButton = null;
        target.titleView = null;
        target.backButton = null;
        target.headerContainer = null;
        target.orderNumberLabel = null;
        target.tsSinceCreateLabel = null;
        target.readyStatus = null;
        target.centerMessage = null;
        target.recyclerView = null;
        target.notes = null;
        target.orderUpdatedLayout = null;
        target.orderUpdatedLabel = null;
        target.hideOrderButton = null;
        target.printButton = null;
        target.doneButton = null;

        // Listeners are removed so that the views no longer hold the fragment through the click
        // handlers.
        hideButtonView.setOnClickListener(null);
        hideButtonView = null;
        printButtonView.setOnClickListener(null);
        printButtonView = null;
        doneButtonView.setOnClickListener(null);
        doneButtonView = null;
        updatedButtonView.setOnClickListener(null);
        updatedButtonView = null;
    }

}

/*
 * A ButterKnife-style binder for CheckInFragment. The constructor looks up each view by id in
 * source and assigns it to the fragment's package-visible fields. For the four clickable views, it
 * installs a DebouncingOnClickListener that calls the matching handler method. It keeps those four
 * views so that unbind can detach the listeners later. unbind clears every field, and a second
 * call throws.
 */
package com.ixtavex.ypos.terminal.checkin;

import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class CheckInFragment_ViewBinding implements Unbinder {
    /**
     * Doubles as the bound flag: unbind sets it to null and checks it first.
     */
    private CheckInFragment target;

    /**
     * The clickable views are held only so that unbind can remove their listeners.
     */
    private View addButtonView;
    private View qrButtonView;
    private View scanQrButtonView;
    private View verifyCustomerButtonView;

    public CheckInFragment_ViewBinding(final CheckInFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws if the id is missing or the view has the wrong type; the
        // description string names the field in that error.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
        target.searchEdit = Utils.findRequiredViewAsType(source, R.id.search_edit_text, "field 'searchEdit'", EditText.class);
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
        // Found as a plain View first, because the same reference is cast for the field and also
        // gets the click listener.
        view = Utils.findRequiredView(source, R.id.add_button, "field 'addButton' and method 'onAddClick'");
        target.addButton = Utils.castView(view, R.id.add_button, "field 'addButton'", ImageView.class);
        addButtonView = view;
        // DebouncingOnClickListener drops repeated clicks that arrive before the first one has
        // been handled, so the dialog opens once per tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAddClick();
            }
        });
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.numPadStub = Utils.findRequiredViewAsType(source, R.id.num_pad_stub, "field 'numPadStub'", ViewStub.class);
        view = Utils.findRequiredView(source, R.id.qr, "field 'qrButton' and method 'onQrButtonClick'");
        target.qrButton = Utils.castView(view, R.id.qr, "field 'qrButton'", ImageView.class);
        qrButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onQrButtonClick();
            }
        });
        target.country_code_label = Utils.findRequiredViewAsType(source, R.id.country_code_label, "field 'country_code_label'", TextView.class);
        view = Utils.findRequiredView(source, R.id.scan_qr_button, "field 'scanQrCodeButton' and method 'onScanQrButtonClick'");
        target.scanQrCodeButton = Utils.castView(view, R.id.scan_qr_button, "field 'scanQrCodeButton'", Button.class);
        scanQrButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onScanQrButtonClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.verify_customer_button, "field 'verifyCustomerButton' and method 'onVerifyCustomerButtonClick'");
        target.verifyCustomerButton = Utils.castView(view, R.id.verify_customer_button, "field 'verifyCustomerButton'", Button.class);
        verifyCustomerButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onVerifyCustomerButtonClick();
            }
        });
        // emptyUi is declared as View, so no type cast is needed.
        target.emptyUi = Utils.findRequiredView(source, R.id.empty_ui, "field 'emptyUi'");
    }

    @Override
    public void unbind() {
        CheckInFragment target = this.target;
        // A second unbind on the same binder fails here instead of dereferencing the null views
        // below.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.toolbar = null;
        target.searchEdit = null;
        target.swipeRefreshLayout = null;
        target.addButton = null;
        target.recyclerView = null;
        target.numPadStub = null;
        target.qrButton = null;
        target.country_code_label = null;
        target.scanQrCodeButton = null;
        target.verifyCustomerButton = null;
        target.emptyUi = null;

        // Detaching the listeners stops the views from keeping a reference to the fragment through
        // the anonymous listeners.
        addButtonView.setOnClickListener(null);
        addButtonView = null;
        qrButtonView.setOnClickListener(null);
        qrButtonView = null;
        scanQrButtonView.setOnClickListener(null);
        scanQrButtonView = null;
        verifyCustomerButtonView.setOnClickListener(null);
        verifyCustomerButtonView = null;
    }
}

/*
 * Hosts the check-in flow as a parent container. It shows the check-in screen first, and when
 * showCustomer is called it pushes a customer screen on top. One handler object, checkInHost, is
 * handed to both child fragments, so the two screens share it. When an activity result arrives and
 * the verification helper accepts it, the handler processes the result and the customer screen
 * then starts polling for the customer's verified status.
 */
package com.ixtavex.ypos.terminal.checkin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseParentFragment;
import com.ixtavex.ypos.terminal.checkin.CheckInFragment;
import com.ixtavex.ypos.terminal.checkin.JumioResultHandler;
import com.ixtavex.ypos.terminal.common.verification.VerificationHelperHolder;
import com.ixtavex.ypos.terminal.core.models.Customer;

public class CheckInParentFragment extends BaseParentFragment {

    private JumioResultHandler checkInHost = new JumioResultHandler();

    private CustomerFragment customerFragment;

    public static CheckInParentFragment create() {
        CheckInParentFragment fragment = new CheckInParentFragment();

        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.parent_f);

        fragment.setArguments(args);

        // Replaces the instance made by the field initializer; this is the object that later goes
        // to both children.
        fragment.checkInHost = new JumioResultHandler();

        return fragment;
    }

    @Override
    public String getLogTag() {
        return "CheckInParentFragment";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setPadding(0, 0, 0, 0);
        // The check-in screen is the first child, and it receives the shared handler.
        showFragment(CheckInFragment.newInstance(checkInHost), false);
    }

    public void showCustomer(Customer customer) {
        // The reference is kept because onActivityResult later calls startVerificationPolling on
        // this screen. CustomerFragment reads the JSON fallback argument only when customer is
        // null.
        customerFragment = CustomerFragment.newInstance(
                customer,
                false,
                getArguments().getString("EXTRA_CUSTOMER"),
                0,
                checkInHost
        );
        showFragment(customerFragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results the helper claims are forwarded. The handler runs first, and polling then
        // immediately marks the customer pending.
        if (VerificationHelperHolder.getHelper().handleActivityResult(requestCode, resultCode, data)) {
            checkInHost.handleActivityResult(requestCode, resultCode, data, getActivity());
            customerFragment.startVerificationPolling();
        }
    }
}

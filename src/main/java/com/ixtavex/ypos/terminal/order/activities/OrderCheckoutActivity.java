/*
 * Hosts the order checkout fragment in a drawer screen, building it from the launching intent's
 * extras. When order completion reports success, it closes itself and passes that same result back
 * to its caller.
 */
package com.ixtavex.ypos.terminal.order.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.order.fragments.OrderCheckoutFragment;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

public class OrderCheckoutActivity extends DrawerActivity {
    public static boolean resultHandled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On tablets the window is not resized when the keyboard opens, and the keyboard starts
        // hidden.
        if (DeviceUtils.isTablet()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.main_a_without_toolbar;
    }

    @Override
    protected BaseFragment createContentFragment() {
        // getExtras returns null when the intent carries no extras, so launchers must supply at
        // least one; absent booleans default to false, and an absent order or paid-by value
        // arrives as null.
        Bundle extras = getIntent().getExtras();

        return OrderCheckoutFragment.newInstance(
                extras.getString("EXTRA_ORDER"),
                extras.getBoolean("EXTRA_FORCE_CLOSED", false),
                extras.getBoolean("EXTRA_ALLOW_DELIVERY_PAYMENT", false),
                extras.getBoolean("EXTRA_ALLOW_DELIVERY_PAYMENT_WITHOUT_CUSTOMER", false),
                (PaidByStatus) extras.getSerializable("EXTRA_PRESELECT_PAID_BY"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful REQUEST_COMPLETE_ORDER result is copied to this activity's result
        // before finishing; any other result leaves checkout open.
        if ((requestCode == RequestCodes.REQUEST_COMPLETE_ORDER) && (resultCode == Activity.RESULT_OK)) {
            setResult(resultCode, data);
            finish();
        }
    }
}

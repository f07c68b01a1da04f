/*
 * Shows the cash drawer screen in a toolbar-less layout, handing DrawerActivity its layout and a
 * CashDrawerFragment built with the start mode from the launching intent.
 */
package com.ixtavex.ypos.terminal.cashdrawer.activities;

import android.os.Bundle;
import android.view.WindowManager;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.cashdrawer.fragments.CashDrawerFragment;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;

public class CashDrawerActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On devices where DeviceUtils asks for it, the soft keyboard starts hidden and the window
        // neither resizes nor pans for it.
        if (DeviceUtils.shouldHideSoftInput()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.main_a_without_toolbar;
    }

    @Override
    protected BaseFragment createContentFragment() {
        // If the intent lacks the start-mode extra, the fragment gets mode 0.
        return CashDrawerFragment.newInstance(getIntent().getIntExtra("EXTRA_CASH_DRAWER_START_MODE", 0));
    }
}

/*
 * Hosts one of several screens inside a drawer activity, chosen by the int extra
 * EXTRA_SHOW_FRAGMENT when the content fragment is created. Missing or unrecognised ids fall back
 * to the hardware configuration screen. The sales and inventory screens also receive every intent
 * extra as fragment arguments. Back presses go first to the current fragment, then to its child
 * back stack, and only then to the default activity handling.
 */
package com.ixtavex.ypos.terminal.hardware.activities;

import android.os.Bundle;
import android.view.WindowManager;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.basicsales.BasicSalesGodFragment;
import com.ixtavex.ypos.terminal.hardware.fragments.HardwareConfigurationFragment;
import com.ixtavex.ypos.terminal.inventory.fragments.InventoryActFragment;
import com.ixtavex.ypos.terminal.settings.fragments.CustomerScreenConfigurationFragment;
import com.ixtavex.ypos.terminal.settings.fragments.NotificationsConfigurationFragment;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

public class SimpleFragmentActivity extends DrawerActivity {
    /**
     * Callers put one of the FRAGMENT_* ids under this key.
     */
    public static final String EXTRA_SHOW_FRAGMENT = "EXTRA_SHOW_FRAGMENT";
    public static final int FRAGMENT_HARDWARE_CONFIG = 0;
    public static final int FRAGMENT_NOTIFICATION_CONFIG = 1;
    public static final int FRAGMENT_BASIC_SALES_SCREEN = 2;
    public static final int FRAGMENT_CUSTOMER_SCREEN_CONFIG = 3;
    public static final int FRAGMENT_INVENTORY_SCREEN = 4;

    @Override
    protected BaseFragment createContentFragment() {
        // The default of 0 makes an intent without the extra show hardware configuration.
        int fragmentId = getIntent().getIntExtra(EXTRA_SHOW_FRAGMENT, FRAGMENT_HARDWARE_CONFIG);
        if (fragmentId == FRAGMENT_BASIC_SALES_SCREEN) {
            // Keeps the soft keyboard hidden when the sales screen opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            BaseFragment res = BasicSalesGodFragment.Companion.newInstance();
            // Non-null here because the matching id was read from these extras; all of them, the
            // selector included, are merged into the fragment's arguments.
            Bundle newArgs = getIntent().getExtras();
            res.getArguments().putAll(newArgs);
            return res;
        } else if (fragmentId == FRAGMENT_NOTIFICATION_CONFIG) {
            return NotificationsConfigurationFragment.newInstance();
        } else if (fragmentId == FRAGMENT_CUSTOMER_SCREEN_CONFIG) {
            return CustomerScreenConfigurationFragment.newInstance();
        } else if (fragmentId == FRAGMENT_INVENTORY_SCREEN) {
            BaseFragment res = InventoryActFragment.newInstance();
            // Same merge of intent extras as for the sales screen.
            Bundle newArgs = getIntent().getExtras();
            res.getArguments().putAll(newArgs);
            return res;
        } else {
            return HardwareConfigurationFragment.newInstance();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.main_a_without_toolbar;
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to consume back.
        BaseFragment currentFragment = getCurrentFragment();
        if (currentFragment == null || !currentFragment.onBackPressed()) {
            // With no entries on either the activity or the child back stack, default handling
            // runs, which normally finishes the activity.
            if (getSupportFragmentManager().getBackStackEntryCount() <= 0 && (currentFragment == null || currentFragment.getChildFragmentManager().getBackStackEntryCount() <= 0)) {
                super.onBackPressed();
            } else if (currentFragment != null && !currentFragment.getChildFragmentManager().popBackStackImmediate()) {
                super.onBackPressed();
            }
        }
    }
}

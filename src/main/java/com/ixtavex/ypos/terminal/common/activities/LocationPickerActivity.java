/*
 * Hosts the location picker fragment and sends both the action bar's home button and the system
 * back key through one back path. onCreate installs a listener that calls onBackPressed, and
 * setting it also shows the up arrow; onOptionsItemSelected forwards the home item to it. Back
 * sends the task to the background while the passcode lock is set, otherwise closes an open search
 * in the picker, and only then falls to default back handling.
 */
package com.ixtavex.ypos.terminal.common.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.ixtavex.ypos.terminal.common.fragments.LocationPickerFragment;
import com.ixtavex.ypos.terminal.common.util.PasscodeStore;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

public class LocationPickerActivity extends BaseActivity {

    @Override
    protected BaseFragment createContentFragment() {
        return LocationPickerFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setNavigationListener(v -> onNavigationClick(v));
    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }

    /**
     * Null until setNavigationListener runs; while null, the home item gets the default handling.
     */
    private View.OnClickListener navigationListener;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && navigationListener != null) {
            navigationListener.onClick(getWindow().getDecorView());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setNavigationListener(View.OnClickListener listener) {
        navigationListener = listener;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Disable back button if in locked state
        if (PasscodeStore.locked) {
            moveTaskToBack(true);
            return;
        }

        BaseFragment fragment = getCurrentFragment();

        // Any other fragment, or none, gets the default back behaviour.
        if (fragment == null || !(fragment instanceof LocationPickerFragment)) {
            super.onBackPressed();
            return;
        }

        LocationPickerFragment locationPickerFragment = (LocationPickerFragment) fragment;

        // If search is active, collapse it instead
        if (locationPickerFragment.isSearchActive()) {
            locationPickerFragment.closeSearch();
            return;
        }

        super.onBackPressed();
    }
}

/*
 * Shows a RestaurantsMapFragment built from the "store" string extra of the launching intent, and
 * turns the action bar's home button into an up arrow that leads back.
 */
package com.ixtavex.ypos.terminal.store.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.ixtavex.ypos.terminal.restaurants.map.RestaurantsMapFragment;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

/**
 * Displays an Android map with emphasis on a specific store location.
 */
public class StoreOnMapActivity extends BaseActivity {

    @Override
    protected BaseFragment createContentFragment() {
        // If the intent has no "store" extra, getStringExtra returns null and that null goes to
        // newInstance.
        return RestaurantsMapFragment.newInstance(getIntent().getStringExtra("store"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This only sets up the up button, and it is skipped when there is no support action bar.
        applyPendingTransition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home goes through the normal back path, and the item is still passed to the
            // superclass afterwards.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void applyPendingTransition() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }
}

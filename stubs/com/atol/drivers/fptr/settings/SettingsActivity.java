// Stand-in for the Atol driver's settings screen (com.atol.drivers.fptr.settings.SettingsActivity),
// which no registry serves: it hands the device settings it was given straight back.
package com.atol.drivers.fptr.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent().putExtra("ECR_DEVICE_SETTINGS", getIntent().getStringExtra("ECR_DEVICE_SETTINGS"));
        setResult(RESULT_OK, result);
        finish();
    }
}

/*
 * Turns a stated reader requirement into the UI action that resolves it: a location permission
 * request, the location or Bluetooth settings screens, or an SDK login. Callers forward permission
 * results to onRequestPermissionsResult, which records a fine-location denial in private
 * preferences. The next location request reads that flag and opens the app's settings page instead
 * of asking again. Request codes 1001 to 1003 tell the fragment which screen has returned.
 */
package com.zalsavel.payments.android.ui.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.zalsavel.payments.android.readers.core.Requirement;
import com.zalsavel.payments.android.sdk.ZalsaVelSDK;

/**
 * {@code Helper} used to solve stated {@code Requirements}.
 */
public final class RequirementRequestDispatcher {
    //region Properties

    private final SharedPreferences preferences;

    //endregion

    //region Constructors

    /**
     * Default constructor.
     *
     * @param context The given {@code Context}.
     */
    public RequirementRequestDispatcher(final Context context) {
        // Private preferences file; here it holds only the fine-location denied flag.
        this.preferences = context.getSharedPreferences("zalsaVel-SDK-Permissions", Context.MODE_PRIVATE);
    }

    //endregion

    //region Core

    /**
     * Solves the stated requirement.
     *
     * @param fragment    the given {@link Fragment} used to perform the request with.
     * @param requirement the given stated {@link Requirement}.
     */
    public final void request(final Fragment fragment, final Requirement requirement) {
        // Any requirement value without a case here does nothing.
        switch (requirement) {
            case FineLocationPermission:
                onRequestLocationPermission(fragment);
                break;
            case LocationEnabled:
                onRequestLocationEnabled(fragment);
                break;
            case BluetoothEnabled:
                onRequestBluetoothEnabled(fragment);
                break;
            case Authentication:
                onRequestAuthentication(fragment);
                break;
        }
    }

    /**
     * Callback used for {@link Requirement#FineLocationPermission} requirement.
     *
     * @param requestCode  the given request code.
     * @param permissions  the given permissions.
     * @param grantResults the given results.
     */
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1001: {
                int indexOfPermission = -1;
                // Finds fine location among the returned permissions; if it is absent, as with
                // empty arrays, it counts as denied.
                for (int index = 0; index < permissions.length; index++) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[index])) {
                        indexOfPermission = index;
                        break;
                    }
                }
                // Stores true unless the permission was granted: one DENIED result stores true and
                // one GRANTED result stores false, so a later grant clears the flag.
                preferences.edit().putBoolean("zalsaVel-SDK-Permissions-Fine-Location-Denied", (indexOfPermission != -1 ? grantResults[indexOfPermission] : PackageManager.PERMISSION_DENIED) != PackageManager.PERMISSION_GRANTED).apply();
                break;
            }
        }
    }

    //endregion

    //region Lifecycle

    @TargetApi(Build.VERSION_CODES.M)
    private final void onRequestLocationPermission(final Fragment fragment) {
        // Once denied, or when Android suggests a rationale, the system dialog is skipped and the
        // app details screen opens, still under code 1001, where the user can grant the permission
        // by hand.
        if (preferences.getBoolean("zalsaVel-SDK-Permissions-Fine-Location-Denied", false) ||
                fragment.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", fragment.requireContext().getPackageName(), null));
            fragment.startActivityForResult(intent, 1001);
        } else {
            fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
        }
    }

    private final void onRequestLocationEnabled(final Fragment fragment) {
        // Code 1002 marks the return from location settings; 1003 below marks the Bluetooth enable
        // prompt.
        fragment.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1002);
    }

    private final void onRequestBluetoothEnabled(final Fragment fragment) {
        fragment.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1003);
    }

    private final void onRequestAuthentication(final Fragment fragment) {
        // Login runs on the fragment's host activity; requireActivity throws if the fragment is
        // not attached.
        ZalsaVelSDK.INSTANCE.getUser().login(fragment.requireActivity());
    }

    //endregion
}

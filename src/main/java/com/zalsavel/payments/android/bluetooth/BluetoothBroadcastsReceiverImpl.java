/*
 * Turns Bluetooth system broadcasts into BluetoothBroadcastsCallbacks calls. register stores the
 * callbacks and subscribes this receiver to eight actions. onReceive then sends each action to a
 * helper that pulls the device, name, signal strength or state from the intent extras and forwards
 * them. The callbacks field doubles as the registration flag, so a repeated register or unregister
 * does nothing, and helpers forward nothing while it is null.
 */
package com.zalsavel.payments.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class BluetoothBroadcastsReceiverImpl extends BroadcastReceiver implements BluetoothBroadcastsReceiver {
    /**
     * Non-null exactly while registered: set in register, cleared in unregister.
     */
    private BluetoothBroadcastsCallbacks callbacks;

    /**
     * A null intent, a null action or an action outside the switch is ignored.
     */
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case "android.bluetooth.adapter.action.DISCOVERY_FINISHED":
                    this.onScanStateChanged(false);
                    break;
                case "android.bluetooth.adapter.action.STATE_CHANGED":
                    this.onAdapterStateChanged(intent);
                    break;
                case "android.bluetooth.device.action.UUID":
                    this.onUUIDs(intent);
                    break;
                case "android.bluetooth.device.action.ACL_CONNECTED":
                    this.onDeviceConnected(intent);
                    break;
                case "android.bluetooth.adapter.action.DISCOVERY_STARTED":
                    this.onScanStateChanged(true);
                    break;
                case "android.bluetooth.device.action.FOUND":
                    this.onDeviceFound(intent);
                    break;
                case "android.bluetooth.device.action.ACL_DISCONNECTED":
                    this.onDeviceDisconnected(intent);
                    break;
                case "android.bluetooth.device.action.BOND_STATE_CHANGED":
                    this.onBondStatusChanged(intent);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * A second call while registered keeps the first callbacks and drops the new ones.
     */
    public void register(Context context, BluetoothBroadcastsCallbacks callbacks) {

        if (this.callbacks != null) {
            // already registered
            return;
        }

        // Set before registerReceiver, so callbacks is already in place once broadcasts can
        // arrive.
        this.callbacks = callbacks;

        IntentFilter filter = new IntentFilter();

        filter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
        filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        filter.addAction("android.bluetooth.device.action.UUID");
        filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        filter.addAction("android.bluetooth.device.action.FOUND");
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");

        // The filter must list every action onReceive handles; an action left out here is never
        // delivered.
        context.registerReceiver((BroadcastReceiver) this, filter);
    }

    public void unregister(Context context) {

        if (this.callbacks == null) {
            // no need to unregister
            return;
        }

        context.unregisterReceiver((BroadcastReceiver) this);

        // Cleared after unregistering, so a later register subscribes again.
        this.callbacks = null;
    }

    private final void onUUIDs(Intent intent) {
        BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        if (device != null) {
            // Read once into a local, so the null check and the call see the same reference.
            BluetoothBroadcastsCallbacks callbacks = this.callbacks;
            if (callbacks != null) {
                callbacks.onServicesDiscovered(device.getAddress());
            }
        }

    }

    private final void onDeviceConnected(Intent intent) {
        BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        if (device != null) {
            BluetoothBroadcastsCallbacks callbacks = this.callbacks;
            if (callbacks != null) {
                // A connection is reported as link state 1; the disconnect handler below passes 2.
                callbacks.onLinkStateChanged(device.getAddress(), 1);
            }
        }

    }

    private final void onDeviceDisconnected(Intent intent) {
        BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        if (device != null) {
            BluetoothBroadcastsCallbacks callbacks = this.callbacks;
            if (callbacks != null) {
                callbacks.onLinkStateChanged(device.getAddress(), 2);
            }
        }

    }

    private final void onDeviceFound(Intent intent) {
        BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        if (device != null) {
            String name = intent.getStringExtra("android.bluetooth.device.extra.NAME");
            // Null when the intent has no signal strength extra; the 0 default applies only if the
            // extra exists but cannot be read as a short.
            Short rssi = intent.hasExtra("android.bluetooth.device.extra.RSSI")
                         ? intent.getShortExtra("android.bluetooth.device.extra.RSSI", (short) 0) : null;

            // Devices of any other type, low-energy-only ones included, are dropped, so only
            // classic or dual-mode finds reach onDeviceFound.
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                BluetoothBroadcastsCallbacks callbacks = this.callbacks;
                if (callbacks != null) {
                    callbacks.onDeviceFound(device, name, rssi);
                }
            }
        }

    }

    private final void onScanStateChanged(boolean isStarted) {
        // Scan start is received but not forwarded; only scan finish calls back.
        if (!isStarted) {
            BluetoothBroadcastsCallbacks callbacks = this.callbacks;
            if (callbacks != null) {
                callbacks.onScanFinished();
            }
        }

    }

    private final void onBondStatusChanged(Intent intent) {
        BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        if (device != null) {
            // A missing bond state extra is forwarded as Integer.MIN_VALUE.
            int state = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", Integer.MIN_VALUE);
            BluetoothBroadcastsCallbacks callbacks = this.callbacks;
            if (callbacks != null) {
                callbacks.onBondStateChanged(device.getAddress(), state);
            }
        }

    }

    private final void onAdapterStateChanged(Intent intent) {
        // A missing state extra reads as 12, which matches no case, so nothing is reported. States
        // 13 and 16 go to onBluetoothTurningOff, 11 and 14 go to onBluetoothTurningOn, and any
        // other value is ignored.
        switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 12)) {
            case 13:
            case 16:
                BluetoothBroadcastsCallbacks callbacks = this.callbacks;
                if (callbacks != null) {
                    callbacks.onBluetoothTurningOff();
                }
                break;
            case 11:
            case 14:
                callbacks = this.callbacks;
                if (callbacks != null) {
                    callbacks.onBluetoothTurningOn();
                }
                break;
            default:
                break;
        }

    }
}

package com.zalsavel.payments.android.bluetooth.classic;

/**
 * Starts and stops the platform's classic discovery.
 */
public interface PlatformScannerWrapper {
    boolean start();

    void stop();
}

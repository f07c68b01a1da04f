/*
 * Mutable holder for one int read position, so several readers or calls can share it and each sees
 * the latest value set.
 */
package com.zalsavel.payments.android.bluetooth;

/**
 * Helper class for passing reader position by reference
 */
final class BufferPosition implements BufferReader {

    private int position;

    public BufferPosition(int position) {
        this.position = position;
    }

    public final int getPosition() {
        return this.position;
    }

    @SuppressWarnings("unused")
    public final void setPosition(int position) {
        this.position = position;
    }

}

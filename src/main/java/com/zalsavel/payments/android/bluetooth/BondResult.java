/*
 * Result of a bonding attempt: already bonded, newly bonded, or failed.
 */
package com.zalsavel.payments.android.bluetooth;

public enum BondResult {
    AlreadyBonded,
    Bonded,
    Failed
}

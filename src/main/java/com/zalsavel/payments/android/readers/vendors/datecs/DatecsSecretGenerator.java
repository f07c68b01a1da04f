/*
 * Declares a key-agreement helper: local nonce and public key, remote key intake, a derived secret
 * with KCV, and confirmation exchange and checks.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

public interface DatecsSecretGenerator {

    byte[] getNonce();
    byte[] getPublicKey();

    boolean remotePublicKey(byte[] remotePublicKey);
    byte[] secret();
    byte[] secretKCV();
    byte[] confirmValue();
    int confirmCode();

    void remoteConfirmValue(byte[] value);
    boolean validate(byte[] confirmCode);
}

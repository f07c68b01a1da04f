/*
 * Immutable request pairing a verification id with a card number, both fixed at construction.
 */
package com.ixtavex.ypos.terminal.core.models;

public class VerificationRequest {
    public final String verificationId;
    public final String CardNo;

    public VerificationRequest(String verificationId, String cardNo) {
        this.verificationId = verificationId;
        CardNo = cardNo;
    }
}

/*
 * Holds a transaction reply: a packet id, plus a PacketData block of card, amount, host and result
 * fields, all kept as strings, and a list of EMV tags.
 */
package com.taldetra.terminal.hardware.exadigm.models;

import java.util.List;

public class TransactionResponse {
    public String packetID;
    public PacketData packetData;

    /**
     * PacketData is a non-static inner class, so each instance belongs to an enclosing
     * TransactionResponse.
     */
    public class PacketData {
        public String transactionID;
        public String transactionType;
        public String cardIssuer;
        public String cardNumber;
        public String cashbackAmount;
        public String cardDataEntry;
        public String integratorVersion;
        public String FWVersion;
        public String referenceNumber;
        public String resultCode;
        public String hostResponse;
        public String baseAmount;
        public String tipAmount;
        public String hostMessage;
        public String authorizationCode;

        public List<String> emvTags;
    }
}

/*
 * Describes a transaction request in two nested parts: Action holds the user id, password and
 * processor name, and Payment holds the payment type and amount. Gson's @SerializedName gives the
 * camel-case fields the JSON keys user_id, tip_amount and transaction_id.
 */
package com.taldetra.terminal.hardware.exadigm.models;

import com.google.gson.annotations.SerializedName;

public class TransactionRequest {

    public static class Action {
        public Action(String userId, String password, String processor) {
            this.userId = userId;
            this.password = password;
            this.processor = processor;
        }
        @SerializedName("user_id")
        public final String userId;
        public final String password;
        public final String processor;
    }

    public static class Payment {
        public Payment(String type, String amount) {
            this.type = type;
            this.amount = amount;
        }
        public final String type;
        public final String amount;
        /**
         * Unlike type and amount, the tip and transaction id are neither final nor set by the
         * constructor, so they stay null until assigned.
         */
        @SerializedName("tip_amount")
        public String tipAmount;
        @SerializedName("transaction_id")
        public String transactionId;
    }

    public Action action;
    public Payment payment;

    public TransactionRequest(Action action, Payment payment) {
        this.action = action;
        this.payment = payment;
    }
}

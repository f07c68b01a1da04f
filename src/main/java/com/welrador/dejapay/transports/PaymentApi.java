/*
 * Declares four web calls, each taking at most one string and returning a string WebRequest.
 */
package com.welrador.dejapay.transports;

interface PaymentApi {
    WebRequest<String> getIndex();

    WebRequest<String> printout(String authKey);

    WebRequest<String> sendTransaction(String requestJson);

    WebRequest<String> status(String referenceId);
}

package com.welrador.dejapay.exception;

/**
 * Thrown when transaction request is cancelled
 */
public class DejavooRequestCancelledException extends DejavooThrowable {
}

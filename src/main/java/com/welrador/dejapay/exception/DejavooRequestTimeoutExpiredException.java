package com.welrador.dejapay.exception;

/**
 * Thrown when transaction request timeout expires
 */
public class DejavooRequestTimeoutExpiredException extends DejavooThrowable {
}

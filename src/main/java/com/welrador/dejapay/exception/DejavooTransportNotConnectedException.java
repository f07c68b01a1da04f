package com.welrador.dejapay.exception;

/**
 * Thrown when transaction request is made when transport is not in connected state
 */

public class DejavooTransportNotConnectedException extends DejavooThrowable {
}

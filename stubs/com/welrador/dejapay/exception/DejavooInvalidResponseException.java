// Stand-in for a class that the Dejavoo SPIn SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package com.welrador.dejapay.exception;

public class DejavooInvalidResponseException extends DejavooThrowable {
}

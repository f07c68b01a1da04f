// Stand-in for a class that the Dejavoo SPIn SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package com.welrador.dejapay.exception;

import java.util.List;

/** A request that failed validation; it carries the validation messages. */
public class DejavooInvalidRequestException extends DejavooThrowable {

    private final List<String> errors;

    public DejavooInvalidRequestException(List<String> errors) {
        super(String.valueOf(errors));
        this.errors = errors;
    }

    public List<String> getErrors() {
        return errors;
    }
}

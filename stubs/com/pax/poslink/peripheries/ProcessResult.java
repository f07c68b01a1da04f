// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.peripheries;

/** The outcome of a peripheral command: a code ("000000" for success) and a message. */
public class ProcessResult {
    private final String code;
    private final String message;

    public ProcessResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() { return code; }
    public String getMessage() { return message; }
}

// Stand-in for the PAX GL external printer library (vendor SDK, served by no registry): written from
// its callers in this tree, with only the members they use.
package com.pax.gl.extprinter.exception;

/** The link to the printer failed. */
public class CommException extends Exception {
    public CommException(String message) {
        super(message);
    }
}

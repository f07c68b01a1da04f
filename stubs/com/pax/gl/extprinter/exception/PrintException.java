// Stand-in for the PAX GL external printer library (vendor SDK, served by no registry): written from
// its callers in this tree, with only the members they use.
package com.pax.gl.extprinter.exception;

/** A print job failed; the code tells why (-2: data invalid for its barcode type). */
public class PrintException extends Exception {
    private final int errCode;

    public PrintException(int errCode) {
        super("print error " + errCode);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}

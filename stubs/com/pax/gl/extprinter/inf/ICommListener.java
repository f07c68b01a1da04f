// Stand-in for the PAX GL external printer library (vendor SDK, served by no registry): written from
// its callers in this tree, with only the members they use.
package com.pax.gl.extprinter.inf;

import com.pax.gl.extprinter.exception.CommException;

/** The link to the printer that the caller provides: bytes out, and up to n bytes back (null for none). */
public interface ICommListener {
    void onSend(byte[] data) throws CommException;

    byte[] onRecv(int n) throws CommException;
}

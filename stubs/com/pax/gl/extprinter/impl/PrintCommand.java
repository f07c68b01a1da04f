// Stand-in for the PAX GL external printer library (vendor SDK, served by no registry): written from
// its callers in this tree, with only the members they use.
package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.exception.PrintException;

/** One element of a print job, as the bytes it sends. */
abstract class PrintCommand {
    abstract byte[] toBytes() throws PrintException;
}

// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its callers, with only the members they use.
package com.jalmetro.paypoint.register2.barcodereader;

import android.content.Context;

/** The barcode reader handle of the second API. */
public class BarcodeReader {
    public BarcodeReader(Context context) {
    }
}

// Stand-in for the PAX GL external printer library (vendor SDK, served by no registry): written from
// its callers in this tree, with only the members they use.
package com.pax.gl.extprinter.entity;

import android.graphics.Bitmap;

/** One bitmap to print, with its alignment. */
public class BitmapLine {
    private Bitmap bitmap;
    private EAlign align = EAlign.CENTER;

    public Bitmap getBitmap() { return bitmap; }
    public BitmapLine setBitmap(Bitmap bitmap) { this.bitmap = bitmap; return this; }
    public EAlign getAlign() { return align; }
    public BitmapLine setAlign(EAlign align) { this.align = align; return this; }
}

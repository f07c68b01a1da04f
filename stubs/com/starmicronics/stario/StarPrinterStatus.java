// Stand-in for the StarIO SDK (vendor SDK, served by no registry): a printer status reading, with the
// fields its callers read.
package com.starmicronics.stario;

public class StarPrinterStatus {

    public boolean coverOpen;
    public boolean offline;
    public boolean compulsionSwitch;
    public boolean receiptPaperEmpty;
    public boolean receiptPaperNearEmptyInner;
    public boolean receiptPaperNearEmptyOuter;
    /** Length of the raw status reply; 0 means no reading. */
    public int rawLength;
}

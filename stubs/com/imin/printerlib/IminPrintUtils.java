// Stand-in for the iMin printer library (com.imin.printerlib.IminPrintUtils), which no registry
// serves: a built-in receipt printer that keeps what it prints in memory.
package com.imin.printerlib;

import android.content.Context;
import android.graphics.Typeface;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

public class IminPrintUtils {
    private static IminPrintUtils instance;

    /** -1 until initPrinter opens the port, then 0 (ready). */
    private int printerStatus = -1;
    private int textSize;
    private int textStyle;
    private final StringBuilder pending = new StringBuilder();
    /** Every piece of paper fed out of the printer, text joined as printed. */
    public final List<String> printedPages = new CopyOnWriteArrayList<>();

    public static synchronized IminPrintUtils getInstance(Context context) {
        if (instance == null) instance = new IminPrintUtils();
        return instance;
    }

    public void initPrinter(int port) {
        printerStatus = 0;
    }

    public int getPrinterStatus() {
        return printerStatus;
    }

    public void setTextSize(int size) {
        textSize = size;
    }

    public void setTextStyle(int style) {
        textStyle = style;
    }

    public void setTextTypeface(Typeface typeface) {
    }

    public void printText(String text) {
        pending.append(text);
    }

    /** Prints what was sent and feeds the paper out by the given distance, cut or not. */
    public void printAndFeedPaper(int distance) {
        printedPages.add(pending.toString());
        pending.setLength(0);
    }

    /** Cuts the paper already fed out. */
    public void fullCut() {
    }
}

/*
 * Declares the option enums that the command builders and width tables key on, and the job
 * operations that clear and flush buffered commands, print barcodes and images, open a drawer, cut
 * and read status. BarcodeMode is the key of every per-mode width table, so a new mode needs an
 * entry in each table or its lookup returns null.
 */
package com.starmicronics.printer;

import android.graphics.Bitmap;

public interface Printer {
    enum CutType {
        FullCut,
        PartialCut,
        FullCutWithFeed,
        PartialCutWithFeed
    }

    enum Alignment {
        Left,
        Center,
        Right
    }

    enum DrawerNumber {
        No1,
        No2
    }

    enum BarcodeMode {
        Mode1,
        Mode2,
        Mode3,
        Mode4,
        Mode5,
        Mode6,
        Mode7,
        Mode8,
        Mode9
    }

    enum BarcodeType {
        UPCE,
        UPCA,
        JAN8,
        JAN13,
        Code39,
        ITF,
        Code128,
        Code93,
        NW7
    }

    enum PrintRotation {
        Normal,
        Right90,
        Left90,
        Rotate180
    }

    void flushBuffer();

    void clearBuffer();

    void printBarcode(byte[] content, BarcodeType type, BarcodeMode printWidth, int position, boolean height);

    void openCashDrawer(DrawerNumber drawer);

    void cut(CutType cutType);

    byte[] readStatus();

    void printImage(Bitmap bitmap, boolean background, int printWidth, boolean threshold);

    void printImageAligned(Bitmap bitmap, boolean background, int printWidth, boolean threshold, Alignment alignment);

}

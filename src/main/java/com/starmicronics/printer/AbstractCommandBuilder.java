/*
 * Collects printer commands as byte arrays in a shared list and joins them end to end on request.
 * Image and cash-drawer calls are forwarded to three abstract hooks that subclasses implement:
 * setAlignment, feedWithCount and appendRaster. Overloads that take no rotation pass
 * PrintRotation.Normal. The aligned image path wraps the raster call between two alignment
 * changes.
 */
package com.starmicronics.printer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract implementation that keeps track of generated printer commands prior to emitting them.
 */
abstract class AbstractCommandBuilder implements Printer {
    /**
     * Ordered chunks of command bytes. readStatus reads them in insertion order and leaves the
     * list unchanged.
     */
    List<byte[]> commands = new ArrayList<>();

    @Override
    public byte[] readStatus() {
        // The first pass sums the lengths so the result is allocated once; for example, chunks of
        // 3 and 0 bytes give a 3-byte array. An empty list yields an empty array.
        int total = 0;
        for (byte[] command : commands) {
            total += command.length;
        }

        byte[] bytes = new byte[total];
        int offset = 0;
        for (byte[] command : commands) {
            // Each chunk is copied at the running offset, so the output holds the chunks back to
            // back in list order.
            System.arraycopy(command, 0, bytes, offset, command.length);
            offset += command.length;
        }
        return bytes;
    }

    @Override
    public void openCashDrawer(DrawerNumber drawerActuatingTime) {
        // Passes the given value through to the subclass hook with a fixed count of 200.
        feedWithCount(drawerActuatingTime, 200);
    }

    public void printImage(Bitmap bitmap, boolean allPoints, int threshold, boolean ecoPrint, PrintRotation rotation) {
        // The plain path passes a chunk height of 0 and alignMargins true.
        appendRaster(new RasterImage(bitmap, allPoints, threshold, ecoPrint, rotation), 0, true);
    }

    @Override
    public void printImage(Bitmap bitmap, boolean allPoints, int threshold, boolean ecoPrint) {
        printImage(bitmap, allPoints, threshold, ecoPrint, PrintRotation.Normal);
    }

    public void printImageAligned(Bitmap bitmap, boolean allPoints, int threshold, boolean ecoPrint, PrintRotation rotation, Alignment alignment) {
        RasterImage image = new RasterImage(bitmap, allPoints, threshold, ecoPrint, rotation);
        // Sets the alignment before the raster is appended and resets it to Left afterwards, so
        // later output does not inherit it. This path passes alignMargins false.
        setAlignment(alignment);
        appendRaster(image, 0, false);
        setAlignment(Alignment.Left);
    }

    @Override
    public void printImageAligned(Bitmap bitmap, boolean allPoints, int threshold, boolean ecoPrint, Alignment alignment) {
        printImageAligned(bitmap, allPoints, threshold, ecoPrint, PrintRotation.Normal, alignment);
    }

    public abstract void setAlignment(Alignment alignment);
    public abstract void feedWithCount(DrawerNumber drawerActuatingTime, int count);
    protected abstract void appendRaster(RasterImage image, int chunkHeight, boolean alignMargins);
}

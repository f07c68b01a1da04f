/*
 * Prints a bitmap line by streaming it through the ICommListener instead of through toBytes, which
 * returns nothing. printBitmap sends the alignment, splits the image into horizontal slices with
 * BitmapSlicer, and starts a BitmapProducer thread that converts each slice to image data and puts
 * it on a bounded queue. The calling thread takes chunks off the queue, queries printer status
 * before each one and sends one print command per chunk. The shared printing flag stops both
 * sides: the consumer clears it on error, interruption or after the last chunk, and the producer
 * leaves its loop once it sees it cleared.
 */
package com.pax.gl.extprinter.impl;

import android.graphics.Bitmap;

import com.pax.gl.extprinter.entity.BitmapLine;
import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.exception.CommException;
import com.pax.gl.extprinter.exception.PrintException;
import com.pax.gl.extprinter.inf.ICommListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class BitmapPrinter extends PrintCommand {
    private static final String TAG = "d";
    private ICommListener listener;
    private List<ImageChunk> chunks = new ArrayList<>();
    /**
     * Shared by the calling thread and BitmapProducer; set true when a print starts and cleared by
     * the consumer to end both loops.
     */
    public volatile AtomicBoolean printing = new AtomicBoolean(true);
    /**
     * Number of slices in the current print; the consumer stops after sending this many chunks.
     */
    private volatile int size = 0;
    private BitmapLine bitmapLine;

    /**
     * Error bit tested on the status reply; 0xff, which getStatus returns for every failure, has
     * this bit set as well.
     */
    private static byte errorMask = 0x08;

    public BitmapPrinter(ICommListener listener) {
        this.listener = listener;
    }

    public BitmapPrinter setBitmapLine(BitmapLine bitmapLine) {
        this.bitmapLine = bitmapLine;
        return this;
    }

    @Override
    byte[] toBytes() throws PrintException {
        // Bitmap output goes straight to the listener in printBitmap, so this yields no bytes.
        return new byte[0];
    }

    private byte[] alignCommand(EAlign align) {
        switch (align) {
            case LEFT:
                return PrinterCommands.alignLeft;
            case CENTER:
                return PrinterCommands.alignCenter;
            case RIGHT:
                return PrinterCommands.alignRight;
        }
        return PrinterCommands.alignCenter;
    }

    void printBitmap() throws CommException {
        BitmapLine bitmapLine = this.bitmapLine;
        if(bitmapLine == null){
            return;
        }
        if(bitmapLine.getBitmap() == null) {
            return;
        }
        // Holds at most 10 converted chunks, so the producer blocks in put when it runs ahead of
        // the printer.
        BlockingQueue<ImageChunk> queue = new LinkedBlockingQueue<ImageChunk>(10);
        listener.onSend(alignCommand(this.bitmapLine.getAlign()));

        //print bitmap data
        Bitmap bitmap = bitmapLine.getBitmap();
        //parse bitmap
        int width = bitmap.getWidth();
        // Bytes per row, rounded up: a 384-pixel width gives 48, a 385-pixel width gives 49.
        int w = width / 8;
        if (width % 8 > 0) {//if width is not integral multiple of 8
            w++;
        }

        //print bitmap
        ArrayList<Bitmap> bitmaps = BitmapSlicer.getCutBitmap(bitmap);
        size = bitmaps.size();
        // Set before the producer starts, because its loop runs only while the flag is true.
        printing.getAndSet(true);
        //start thread to process
        new Thread(new BitmapProducer(bitmaps, queue, w)).start();
        GLExtPrinterDebug.debug(TAG, "print bitmap start");
        int index = 0;
        while (printing.get()) {
            ImageChunk imageChunk = null;
            try {
                // A 10 ms timed poll returns null when no chunk is ready yet, and the loop simply
                // tries again.
                imageChunk = queue.poll(10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                GLExtPrinterDebug.error(TAG, "take image data error from queue");
                e.printStackTrace();
                // On interruption the flag is cleared and the queue emptied, freeing room for a
                // producer blocked in put so it can finish that put, see the flag cleared and
                // exit; the interrupt status is then restored for the caller.
                printing.getAndSet(false);
                queue.clear();
                Thread.currentThread().interrupt();
                return;
            }
            if (imageChunk == null) {
                continue;
            }
            // Status is queried before each chunk; a reply with bit 0x08 set, or any failure
            // reported as 0xff, stops the print and discards queued chunks.
            final int status = getStatus();
            if ((errorMask & status) != 0) {
                printing.getAndSet(false);
                queue.clear();
                GLExtPrinterDebug.error(TAG, "printer status: " + status);
                break;
            }
            // Width, in bytes per row, and height are split into low and high bytes: height 300
            // gives 44 and 1, width 48 gives 48 and 0.
            int width1 = imageChunk.getWidth() & 0xff;
            int width2 = (imageChunk.getWidth() >> 8) & 0xff;
            int height1 = imageChunk.getHeight() & 0xff;
            int height2 = (imageChunk.getHeight() >> 8) & 0xff;
            byte[] printCmd = PrinterCommands.printBitmapData(imageChunk.getData(),0, width1, width2, height1, height2);
            GLExtPrinterDebug.debug(TAG, "send image data");
            listener.onSend(printCmd);
            // Leaves after the last slice instead of waiting for the flag to change.
            if (++index == size) {
                break;
            }
        }
        printing.getAndSet(false);
        GLExtPrinterDebug.debug(TAG, "print bitmap end");
    }

    /**
     * bitmap process queue
     */
    private class BitmapProducer implements Runnable {
        BlockingQueue<ImageChunk> queue = null;
        private ArrayList<Bitmap> bitmaps = null;
        private int width;

        public BitmapProducer(ArrayList<Bitmap> bitmaps, BlockingQueue<ImageChunk> queue, int width) {
            this.bitmaps = bitmaps;
            this.queue = queue;
            this.width = width;
        }

        /**
         * Converts slices in order and queues them until all are queued or printing is cleared,
         * returning at once if the thread is already interrupted. The width it holds is the
         * bytes-per-row value w, not pixels.
         */
        @Override
        public void run() {
            Bitmap b;
            int index = 0;
            if (Thread.currentThread().isInterrupted()) {
                GLExtPrinterDebug.error(TAG, "bitmap process thread is interrupt");
                return;
            }
            int size = bitmaps.size();
            while (printing.get()) {
                b = bitmaps.get(index);
                byte[] imageData = PrinterCommands.getImageData(b, width);
                try {
                    queue.put(new ImageChunk(imageData, width, b.getHeight()));
                } catch (InterruptedException e) {
                    GLExtPrinterDebug.error(TAG, "put image data error to queue");
                    e.printStackTrace();

                    // Restores the interrupt status; the loop then moves on to the next slice.
                    Thread.currentThread().interrupt();
                }
                if (++index == size) {
                    break;
                }
            }
            GLExtPrinterDebug.debug(TAG, "process bitmap thread is over!");
        }
    }

    /**
     * Sends the status query and reads one byte, returning it as 0..255 when bit 0x08 is clear; a
     * null or empty reply, or a byte with bit 0x08 set, gives 0xff.
     */
    public int getStatus() throws CommException {
        listener.onSend(PrinterCommands.queryStatus);
        //get data
        byte[] data = listener.onRecv(1);

        if(data == null) {
            GLExtPrinterDebug.error(TAG, "no data received for printer status");
            return 0xff;
        }
        if (data.length > 0) {
            //check data
            if ((data[0] & errorMask) != 0) {
                GLExtPrinterDebug.error(TAG, "status is " + data[0]);
                // After an error byte, three more bytes are read and discarded.
                listener.onRecv(3);

                return 0xff;
            } else {
                return data[0] & 0xFF;
            }
        } else {
            GLExtPrinterDebug.error(TAG, "no data received");
            return 0xff;
        }
    }

    /**
     * One slice's image data with its width in bytes per row and its height in rows.
     */
    private static class ImageChunk {
        private byte[] data = null;
        private int width = 0;
        private int height = 0;

        public ImageChunk(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }

        public byte[] getData() {
            return data;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}

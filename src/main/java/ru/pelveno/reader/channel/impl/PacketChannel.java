/*
 * Connects an item queue to a writer: once registered as a queue listener, each addition makes it
 * write the bytes of the next unread item, and sendPrevious rewrites the item read last. Writer
 * and queue must both be set before either path runs.
 */
package ru.pelveno.reader.channel.impl;

import ru.pelveno.usb.ResponseReaderThread;
import ru.pelveno.reader.channel.Channel;
import ru.pelveno.reader.channel.DataListener;
import ru.pelveno.reader.channel.ItemQueue;

public class PacketChannel implements Channel<String>, DataListener {
    private ResponseReaderThread writer;
    private ItemQueue<String> itemQueue;
    @Override
    public void setWriter(ResponseReaderThread writer) {
        this.writer = writer;
    }

    @Override
    public void setQueue(ItemQueue<String> queue) {
        this.itemQueue = queue;
    }

    @Override
    public void sendPrevious() {
        writer.write(itemQueue.previous().getBytes());
    }

    public void sendNext() {
        String next = itemQueue.next();
        if (next != null) writer.write(next.getBytes());
    }

    @Override
    public void onDataAvailable() {
        sendNext();
    }


}

/*
 * Sends queued items through a writer, with resend of the last item.
 */
package ru.pelveno.reader.channel;

import ru.pelveno.usb.ResponseReaderThread;

public interface Channel<T> {
    void setWriter(ResponseReaderThread writer);
    void setQueue(ItemQueue<T> queue);
    void sendPrevious();

}

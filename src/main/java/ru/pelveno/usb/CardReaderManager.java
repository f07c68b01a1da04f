/*
 * Coordinates one USB reader connection and the transaction exchanges sent over it. init builds
 * the pipeline: a PacketChannel fed by a ListQueue, a FrameEncoder writing into that queue, and a
 * FrameRouter and FrameAssembler sharing one SharedString. It also wraps the external callback in
 * a GuardedCallback tied to the ExecutionGuard. UsbConnectorImpl later takes the assembler through
 * getHandler and registers its reader thread through enqueue. dispatch runs one exchange at a time
 * through the guard, and reset clears the guard when the connection is torn down.
 */
package ru.pelveno.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import ru.pelveno.reader.channel.Channel;
import ru.pelveno.reader.channel.DataListener;
import ru.pelveno.reader.channel.FrameEncoder;
import ru.pelveno.reader.channel.ItemQueue;
import ru.pelveno.reader.channel.impl.ListQueue;
import ru.pelveno.reader.channel.impl.PacketChannel;
import ru.pelveno.terminal.model.TransactionRequest;
import ru.pelveno.terminal.session.Exchange;
import ru.pelveno.terminal.session.ExecutionGuard;
import ru.pelveno.terminal.session.TransactionApduCommand;
import ru.pelveno.terminal.transport.ChannelListener;
import ru.pelveno.terminal.transport.SharedString;
import ru.pelveno.terminal.transport.TransactionCallback;
import ru.pelveno.terminal.transport.handler.FrameAssembler;
import ru.pelveno.terminal.transport.handler.FrameRouter;
import ru.pelveno.terminal.transport.handler.GuardedCallback;

public class CardReaderManager {
    private final ExecutionGuard queue = new ExecutionGuard();
    private ReaderCallback callback;
    private TransactionCallback transport;
    private UsbConnector connectionManager;
    private ChannelListener responseHandler;
    private Channel<String> responseQueue;
    private FrameEncoder parser;
    private FrameRouter commandSender;

    /**
     * The callback must be non-null. init must also run before connect or dispatch, because the
     * fields those methods use are set only there.
     */
    public CardReaderManager(ReaderCallback callback)  {
        if (callback == null)
            throw new IllegalArgumentException("External callback receiver required!");
        this.callback = callback;
    }

    public void init() {
        this.transport = new GuardedCallback(queue, callback);
        this.connectionManager = new UsbConnectorImpl(this, callback);
        this.responseQueue = new PacketChannel();
        // This local item queue is separate from the ExecutionGuard field of the same name. It is
        // filled by the encoder and observed by the response channel.
        ItemQueue<String> queue = new ListQueue();
        queue.addListener((DataListener) responseQueue);
        responseQueue.setQueue(queue);
        this.parser = new FrameEncoder(queue);
        SharedString telRef = new SharedString();
        commandSender = new FrameRouter(transport, telRef);
        this.responseHandler = new FrameAssembler(parser, responseQueue, commandSender, telRef);
    }

    ChannelListener getHandler() {
        return responseHandler;
    }

    /**
     * Called by UsbConnectorImpl once the reader thread has started, making that thread the writer
     * of the response channel.
     */
    void enqueue(ResponseReaderThread reader) {
        responseQueue.setWriter(reader);
    }

    public void connect(UsbDevice mUsbDevice, UsbManager usbManager) {
        connectionManager.connect(mUsbDevice, usbManager);
    }

    public void disconnect() {
        connectionManager.disconnect();
    }

    public void dispatch(TransactionRequest transactionParams) {
        dispatch(new TransactionApduCommand(transactionParams, this.parser, this.commandSender));
    }

    /**
     * Exchanges are dropped silently, not queued, while the connection is down or another exchange
     * is still running in the guard.
     */
    private void dispatch(Exchange transaction) {
        if (!connectionManager.isConnected()) return;
        if (queue.isRunning()) return;
        queue.runOnce(transaction);
    }

    public void reset() {
        queue.reset();
    }
}

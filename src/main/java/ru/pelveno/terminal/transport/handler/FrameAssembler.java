/*
 * Collects data frames from the channel into complete messages and hands each message to a sink.
 * Non-final frames are appended to a buffer. On the final frame, the whole message is copied out
 * and the buffer dropped, and its first byte picks the sink. Master-call frames go to a
 * printer-session FrameRouter; all other frames go to the terminal FrameRouter. A NAK control
 * makes the channel resend its previous frame.
 */
package ru.pelveno.terminal.transport.handler;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import ru.pelveno.reader.channel.Channel;
import ru.pelveno.reader.channel.FrameEncoder;
import ru.pelveno.reader.codec.HexUtils;
import ru.pelveno.terminal.protocol.CommandCode;
import ru.pelveno.terminal.protocol.ControlCode;
import ru.pelveno.terminal.transport.ChannelListener;
import ru.pelveno.terminal.transport.FrameSink;
import ru.pelveno.terminal.transport.SharedString;

/**
 * Represents component for terminal coms-channel dispatcher.
 */
public class FrameAssembler implements ChannelListener {

    private final Channel transport;

    /**
     * Created on the first non-final frame and set back to null after each complete message. It
     * holds 1600 bytes, and appending beyond that throws BufferOverflowException.
     */
    private ByteBuffer buffer;

    private final FrameSink masterCallSink;

    private final FrameSink defaultSink;

    public FrameAssembler(FrameEncoder encoder, Channel transport, FrameRouter defaultSink, SharedString session) {
        this.transport = transport;
        // Built here from the encoder and the shared session string instead of being passed in.
        this.masterCallSink = new ru.pelveno.printer.session.FrameRouter(encoder, session);
        this.defaultSink = defaultSink;
    }

    @Override
    public void onControl(byte code) {
        // Any control byte other than NAK is ignored.
        if (code ==  ControlCode.NAK.getCode()) {
            transport.sendPrevious();
        }
    }

    @Override
    public void onData(byte[] frame, boolean last) {
        try {
            // Exceptions from hex logging are caught, so logging cannot stop frame handling.
            Log.i("D200", "Decoded hex result: " + HexUtils.toHex(frame));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!last) {
            if (buffer == null) {
                buffer = ByteBuffer.allocate(1600);
            }
            buffer.put(frame, 0, frame.length);
        } else {
            byte controlByte;
            byte[] received;
            if (buffer != null) {
                buffer.put(frame, 0, frame.length);
                // The routing byte is the first byte of the first buffered frame. The absolute get
                // leaves the position unchanged for the copy below.
                controlByte = buffer.get(0);
                received = new byte[buffer.position()];
                ((Buffer) buffer).flip();
                buffer.get(received, 0, received.length);
                buffer = null;
            } else {
                // Single-frame message: the incoming array is passed on without copying.
                controlByte = frame[0];
                received = frame;
            }

            // MasterCall frames go to their own handler, all others to the default sink.
            if (controlByte == CommandCode.MASTERCALL.getCode()) {
                masterCallSink.accept(received);
            } else {
                defaultSink.accept(received);
            }
        }
    }
}

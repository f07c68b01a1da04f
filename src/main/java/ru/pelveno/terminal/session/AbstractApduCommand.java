/*
 * Base for outgoing command frames. execute first registers the command with the FrameRouter, so
 * that replies are dispatched to the right handler. It then sends, as one frame, the command code,
 * the header, a little-endian sequence number and the subclass body. Subclasses supply body and
 * may override header.
 */
package ru.pelveno.terminal.session;

import ru.pelveno.reader.channel.FrameEncoder;
import ru.pelveno.reader.codec.ByteUtils;
import ru.pelveno.terminal.protocol.CommandCode;
import ru.pelveno.terminal.transport.handler.FrameRouter;

/**
 * Base class for APDU commands.
 */
public abstract class AbstractApduCommand implements Exchange {

    protected final CommandCode command;

    private final FrameEncoder channel;

    private final FrameRouter router;

    /**
     * Counter kept per instance, so each new command object starts over and its first frame
     * carries 1.
     */
    private int sequence = 0x00;

    public AbstractApduCommand(CommandCode command, FrameEncoder channel, FrameRouter router) {
        this.command = command;
        this.channel = channel;
        this.router = router;
    }

    @Override
    public void execute() {
        // Set before sending so the router already knows the command when the reply arrives.
        router.setCommand(command);
        // body runs before header, so a subclass may make its header depend on state set in body,
        // as TransactionApduCommand does.
        byte[] body = body();
        byte[] frame = ByteUtils.concat(new byte[] {command.getCode()}, header(), nextSequence(), body);
        channel.send(frame);
    }

    private byte[] nextSequence() {
        sequence++;
        return ByteUtils.toLittleEndian(sequence);
    }

    protected byte[] header() {
        return command.getHeader();
    }

    protected abstract byte[] body();
}

/*
 * Builds the body of a transaction command frame from a TransactionRequest. The body holds the
 * amount, two zero bytes, the type byte, 40 zero bytes and a random negative number. When the
 * reference has at least 12 characters, those characters and a zero byte follow, and the header
 * switches to 0x40 0x00.
 */
package ru.pelveno.terminal.session;

import java.util.Random;

import ru.pelveno.reader.channel.FrameEncoder;
import ru.pelveno.reader.codec.ByteUtils;
import ru.pelveno.terminal.model.TransactionRequest;
import ru.pelveno.terminal.protocol.CommandCode;
import ru.pelveno.terminal.transport.handler.FrameRouter;

public class TransactionApduCommand extends AbstractApduCommand  {

    private final Random random = new Random();

    /**
     * Set in body and read in header. Because execute calls body first, the header already matches
     * the body it is sent with. Nothing in this class clears it, so once set it stays true for
     * later executions of the same object.
     */
    private volatile boolean panIncluded = false;

    private final TransactionRequest request;

    public TransactionApduCommand(TransactionRequest request, FrameEncoder channel, FrameRouter router) {
        super(CommandCode.TRANSACTION, channel, router);
        this.request = request;
    }

    @Override
    protected byte[] body() {
        int randomInt;
        // nextInt returns 0 to 0x7ffffffe, so the negated value lies between -0x7ffffffe and 0.
        // Only 0 fails the test and needs another draw.
        do {
            randomInt = -random.nextInt(0x7fff_ffff);
        } while (randomInt >= 0);
        byte[] amount = encodeAmount(request.getAmount());
        if (request.getReference() != null && request.getReference().length() >=12) {
            panIncluded = true;
            // The first 12 characters, encoded with the platform default charset, followed by one
            // zero byte.
            byte[] reference = ByteUtils.concat(request.getReference().substring(0, 12).getBytes(), new byte[1]);
            // Layout: amount, two zero bytes, type code, 40 zero bytes, random value, then the
            // reference.
            return ByteUtils.concat(amount, new byte[2], new byte[] {request.getType().getCode()},
                    new byte[40], ByteUtils.toLittleEndian(randomInt),
                    reference);
        }
        return ByteUtils.concat(amount, new byte[2], new byte[] {request.getType().getCode()},
                new byte[40], ByteUtils.toLittleEndian(randomInt));
    }

    @Override
    protected byte[] header() {
        return panIncluded ? new byte[] {0x40, 0x00} : command.getHeader();
    }

    private byte[] encodeAmount(long amount) {
        // The cast keeps only the low 32 bits. For example, 4294967396 (2^32 + 100) is sent as
        // 100.
        return ByteUtils.toLittleEndian((int) amount);
    }
}

/*
 * Wraps a byte-array slice as an APDU-style command. The constructor reads the first four bytes as
 * cla, ind and two parameters. packToContainer passes the whole slice, header included, to
 * RequestContainer.pack.
 */
package com.zalsavel.payments.android.readers.vendors.miura.command;

final class ApduCommand implements Command {
    private final byte[] data;
    private final int offset;
    private final int length;
    private final int cla;
    private final int ind;
    private final int param1;
    private final int param2;

    @Override
    public int getCla() {
        return cla;
    }

    @Override
    public int getInd() {
        return ind;
    }

    @Override
    public int getParam1() {
        return param1;
    }

    @Override
    public int getParam2() {
        return param2;
    }

    /**
     * The array reference is stored without copying, so later writes to it change what
     * packToContainer sends. data needs at least four bytes from offset, or the reads below throw
     * ArrayIndexOutOfBoundsException; length is not checked here.
     */
    public ApduCommand(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
        // Masking with 0xFF gives 0..255, so a byte 0x90 reads as 144 instead of -112.
        cla = (this.data[this.offset] & 0xFF);
        ind = (this.data[this.offset + 1] & 0xFF);
        param1 = (this.data[this.offset + 2] & 0xFF);
        param2 = (this.data[this.offset + 3] & 0xFF);
    }

    @Override
    public RequestContainer packToContainer() {
        return RequestContainer.Companion.pack(data, offset, length);
    }
}

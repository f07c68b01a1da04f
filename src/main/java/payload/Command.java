/*
 * Base for commands that are registered under a session key, serialised into a request and
 * completed from a response frame. storeResponse copies the key into the response field, so
 * hasResponse turns true after registration and buildRequest places the key right after the
 * command bytes. Subclasses set command, nonce and payload, gate sending with canComplete, and
 * report through complete or fail.
 */
package payload;

import kotlin.collections.ArraysKt;

public abstract class Command {
    public byte[] command;
    public boolean encrypted;
    public byte[] header;
    public byte[] nonce;
    public byte[] payload;
    public byte[] response;
    public int timeout;

    public Command() {
        this(0, true);
    }

    public Command(int timeout, boolean encrypted) {
        this.timeout = timeout;
        this.encrypted = encrypted;
        this.header = new byte[2];
        this.command = new byte[2];
        this.nonce = new byte[4];
        this.payload = new byte[0];
    }

    public abstract void complete();

    public abstract void fail();

    public abstract void handleResponse(byte[] frame);

    public final boolean hasResponse() {
        return this.response != null;
    }

    public final void storeResponse(byte[] key) {
        byte[] copy = new byte[key.length];
        ByteUtils.INSTANCE.copy(key, copy);
        this.response = copy;
    }

    public final void setCommand(byte[] command) {
        this.command = command;
    }

    public final void setNonce(byte[] nonce) {
        this.nonce = nonce;
    }

    public final void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public abstract boolean canComplete();

    // Layout: command, key, nonce, header, payload length, payload
    public byte[] buildRequest() {
        // The length prefix counts only payload bytes, so a 12-byte payload yields intToBytes(12).
        byte[] payloadSize = ByteUtils.INSTANCE.intToBytes(this.payload.length);
        return ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(this.command, this.response), this.nonce), this.header), payloadSize), this.payload);
    }
}

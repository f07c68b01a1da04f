package payload;

public final class DataPair {
    public final byte[] header;
    public byte[] body;

    public DataPair(byte[] header, byte[] body) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(header, StringDecoder.decodeAt(4, ""));
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(body, StringDecoder.decodeKeyed("", 1085));
        this.header = new byte[header.length];
        this.body = new byte[body.length];
        ByteUtils.INSTANCE.copy(header, this.header);
        ByteUtils.INSTANCE.copy(body, this.body);
    }
}

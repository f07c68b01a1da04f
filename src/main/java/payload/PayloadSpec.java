package payload;

public final class PayloadSpec {

    public final int code;
    public final byte[] data;
    public final boolean mustUse;

    public PayloadSpec(int code, byte[] data, boolean mustUse) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(data, StringDecoder.decodeKeyed("", 531));
        this.code = code;
        this.mustUse = mustUse;
        this.data = new byte[data.length];
        ByteUtils.INSTANCE.copy(data, this.data);
    }
}

package payload;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

public final class ByteUtils {
    public static final ByteUtils INSTANCE;

    public final void zero(byte[] data) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(data, StringDecoder.decodeAt(34, ""));
        int length = data.length;

        for (int i = 0; i < length; ++i) {
            data[i] = (byte) 0;
        }

    }

    public final void copy(byte[] source, byte[] body) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(source, StringDecoder.decodeKeyed("", 2));
        if (Integer.parseInt("") == 0) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(body, StringDecoder.decodeAt(-35, ""));
        }

        int length = source.length;

        for (int i = 0; i < length; ++i) {
            body[i] = source[i];
        }

    }

    public final byte[] intToBytes(int data) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        // The flag, state and step values only steer the control flow.
        int flag = Integer.parseInt("");
        byte[] checked = null;
        int step;
        byte[] buff;
        if (flag != 0) {
            step = 8;
            buff = null;
        } else {
            buff = buffer.putInt(data).array();
            step = 3;
        }
        int key;
        String state;
        if (step != 0) {
            key = 289;
            state = "";
            checked = buff;
        } else {
            key = 256;
            state = null;
        }

        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(checked, StringDecoder.decodeKeyed(state, key / 91));

        return buff;
    }

    public final byte[] decimalToBytes(BigDecimal d) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(d, StringDecoder.decodeKeyed("", -9));

        // Layout: scale, precision, length of the unscaled value, unscaled value.
        String state = "";
        int flag = Integer.parseInt("");
        int lenArg = 1;
        int step;
        int tag;
        if (flag != 0) {
            step = 11;
            tag = 1;
        } else {
            tag = d.scale();
            step = 2;
            state = "";
        }
        int step3 = 0;
        int len;
        if (step != 0) {
            len = d.precision();
            state = "";
            step = 0;
        } else {
            step += 7;
            len = 1;
        }
        int flag1 = Integer.parseInt(state);
        byte[] header = null;
        byte[] unscaled;
        if (flag1 != 0) {
            step += 7;
            unscaled = null;
        } else {
            unscaled = d.unscaledValue().toByteArray();
            step += 13;
            state = "";
        }
        int step2;
        int length;
        if (step != 0) {
            length = unscaled.length;
            step2 = 0;
            state = "";
        } else {
            step2 = step + 10;
            unscaled = null;
            length = 1;
        }
        ByteUtils first;
        if (Integer.parseInt(state) != 0) {
            step2 += 15;
            first = null;
            length = 1;
            tag = 1;
        } else {
            step2 += 11;
            state = "";
            first = this;
        }
        ByteUtils second;
        if (step2 != 0) {
            header = first.intToBytes(tag);
            state = "";
            second = this;
            lenArg = len;
        } else {
            step3 = step2 + 13;
            second = null;
        }
        if (Integer.parseInt(state) != 0) {
            step3 += 12;
        } else {
            header = kotlin.collections.ArraysKt.plus(header, second.intToBytes(lenArg));
            step3 += 5;
            second = this;
        }
        byte[] result = step3 != 0 ? kotlin.collections.ArraysKt.plus(header, second.intToBytes(length)) : header;
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(unscaled, StringDecoder.decodeAt(589, ""));
        return kotlin.collections.ArraysKt.plus(result, unscaled);
    }

    public final short bytesToShort(byte[] b) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(b, StringDecoder.decodeKeyed("", 60));
        ByteBuffer byteBuffer = (Integer.parseInt("") != 0) ? null : ByteBuffer.wrap(b);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(byteBuffer, StringDecoder.decodeAt(4, ""));
        return byteBuffer.getShort();
    }

    static {
        ByteUtils instance = new ByteUtils();
        INSTANCE = instance;
    }
}

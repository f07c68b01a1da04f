package payload;

import android.content.Intent;
import android.net.Uri;

import com.mirelor.wrapper.sdk.IntentPayload;

public final class PayloadBuilder {

    public final Intent baseIntent = new Intent(StringDecoder.decodeKeyed("", 153),
            Uri.parse(StringDecoder.decodeKeyed("", 29)));

    public final IntentPayload createPayload(int code, byte[] bytes, boolean mustUse) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(bytes, "");
        // The flag, state and step values only steer the control flow.
        int flag = Integer.parseInt("");
        IntentPayload payload = null;
        byte[] safeBytes;
        if (flag != 0) {
            safeBytes = null;
        } else {
            safeBytes = new byte[bytes.length];
        }
        ByteUtils.INSTANCE.copy(bytes, safeBytes);
        int step;
        String state;
        Intent intentPayload;
        if (Integer.parseInt("") != 0) {
            step = 12;
            state = "";
            intentPayload = null;
        } else {
            intentPayload = new Intent(StringDecoder.decodeKeyed("", 6),
                    Uri.parse(StringDecoder.decodeKeyed("", 29)));
            state = "";
            step = 4;
        }
        int nextStep;
        if (step != 0) {
            intentPayload.putExtra(StringDecoder.decodeAt(133, ""), safeBytes);
            nextStep = 0;
            state = "";
        } else {
            nextStep = step + 4;
            intentPayload = null;
        }
        IntentPayload created;
        if (Integer.parseInt(state) != 0) {
            nextStep += 8;
            created = null;
        } else {
            created = new IntentPayload();
            nextStep += 14;
            state = "";
        }
        if (nextStep != 0) {
            created.setCode(code);
            state = "";
            payload = created;
        }
        if (Integer.parseInt(state) == 0) {
            payload.setIntent(intentPayload);
        }
        payload.setMustUse(mustUse);
        return payload;
    }

    public final IntentPayload fromSpec(PayloadSpec spec) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(spec, StringDecoder.decodeAt(229, ""));
        PayloadBuilder builder;
        int code;
        if (Integer.parseInt("") != 0) {
            builder = null;
            code = 1;
        } else {
            code = spec.code;
            builder = this;
        }
        return builder.createPayload(code, spec.data, spec.mustUse);
    }

    public final DataPair fromIntent(Intent intent) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(intent, StringDecoder.decodeAt(3, ""));
        byte[] extra = intent.getByteArrayExtra(StringDecoder.decodeAt(133, ""));
        if (extra != null) {
            PayloadTransformer transformer = PayloadTransformer.INSTANCE;
            int step;
            String state;
            byte[] header;
            if (Integer.parseInt("") != 0) {
                step = 15;
                state = "";
                header = null;
            } else {
                header = transformer.transform(extra);
                state = "";
                step = 12;
            }
            DataPair pair;
            if (step != 0) {
                pair = new DataPair(header, extra);
                state = "";
            } else {
                pair = null;
            }
            if (Integer.parseInt(state) != 0) {
                pair = null;
            } else {
                ByteUtils.INSTANCE.zero(extra);
            }
            ByteUtils.INSTANCE.zero(header);
            return pair;
        }
        return new DataPair(new byte[0], new byte[0]);
    }

    public final IntentPayload emptyPayload() {
        IntentPayload payload = new IntentPayload();
        Intent intent = new Intent();
        payload.setIntent(intent);
        return payload;
    }
}

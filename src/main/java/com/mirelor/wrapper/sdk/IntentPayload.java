/*
 * Holds an Intent with an int code and a boolean flag for callers to read back. The code starts at
 * -1 until setCode runs, and the fields are public, so they can also be written directly.
 */
package com.mirelor.wrapper.sdk;

import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

import payload.StringDecoder;

public final class IntentPayload {
    public Intent intent;
    public boolean mustUse;
    public int code = -1;

    public final int getCode() {
        return code;
    }

    public final Intent getIntent() {
        Intent intent = this.intent;
        // A null intent raises Kotlin's uninitialized-property exception instead of returning
        // null.
        if (intent == null) {
            Intrinsics.throwUninitializedPropertyAccessException(StringDecoder.decodeKeyed("lhsmg~", 5));
        }
        return intent;
    }

    public final boolean getMustUse() {
        return mustUse;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final void setIntent(Intent intent) {
        this.intent = intent;
    }

    public final void setMustUse(boolean mustUse) {
        this.mustUse = mustUse;
    }
}

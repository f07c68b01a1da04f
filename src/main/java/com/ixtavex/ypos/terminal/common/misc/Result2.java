package com.ixtavex.ypos.terminal.common.misc;

import com.ixtavex.ypos.terminal.core.errors.PosFail;

/**
 * Carries either a value or a PosFail: success leaves error null, failure leaves value null, and
 * success(null) leaves both null.
 */
public class Result2<T> {
    public T     value;
    public PosFail error;

    static public <T> Result2<T> success(T v) {
        Result2<T> r = new Result2<>();
        r.value = v;
        return r;
    }

    static public <T> Result2<T> failure(PosFail e) {
        Result2<T> r = new Result2<>();
        r.error = e;
        return r;
    }
}

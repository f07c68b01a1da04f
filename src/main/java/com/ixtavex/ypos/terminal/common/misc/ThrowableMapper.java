package com.ixtavex.ypos.terminal.common.misc;

/**
 * Maps a Throwable to an RxJava Observable of Object.
 */
public interface ThrowableMapper {
    rx.Observable<Object> call(Throwable v);
}

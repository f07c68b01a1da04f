package com.ixtavex.ypos.terminal.common.ui;

/**
 * An action on one value that may throw; the MSPOS fiscal printer runs its device work through it.
 */
public interface ThrowingAction<T> {
    void call(T t) throws Exception;
}

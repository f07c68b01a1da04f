package com.ixtavex.ypos.terminal.common.ui;

/**
 * An action on two values that may throw; the MSPOS fiscal printer runs its device work through it.
 */
public interface ThrowingBiAction<A, B> {
    void call(A a, B b) throws Exception;
}

package com.ixtavex.ypos.terminal.common.util;

/**
 * A mutable holder, for values that lambdas and callbacks set and read.
 */
public class Ref<T> {
    public T value;

    public Ref() {
    }

    public Ref(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}

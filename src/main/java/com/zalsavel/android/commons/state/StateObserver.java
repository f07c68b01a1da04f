package com.zalsavel.android.commons.state;

/**
 * An observer of reactive state.
 */
public interface StateObserver<T> {
    /**
     * Called on the events loop the observer was added with.
     */
    void onNext(T value);
}

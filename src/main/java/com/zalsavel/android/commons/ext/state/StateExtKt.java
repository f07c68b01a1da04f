package com.zalsavel.android.commons.ext.state;

import androidx.lifecycle.LiveData;

import com.zalsavel.android.commons.state.State;

public final class StateExtKt {
    /**
     * returns LiveData wrapper which will track provided {@param state}
     */
    public static final <T> LiveData<T> toLiveData(State<T> state) {
        // The wrapper subscribes to the state only while it has active observers.
        return new StateLiveData<>(state);
    }
}

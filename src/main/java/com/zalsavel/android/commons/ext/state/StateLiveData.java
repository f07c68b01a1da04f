/*
 * Adapts a State to LiveData: it subscribes while the LiveData has active observers and
 * unsubscribes when it has none. Each delivered value goes to setValue, so the State's default
 * loop must run on the main thread.
 */
package com.zalsavel.android.commons.ext.state;

import androidx.lifecycle.LiveData;

import com.zalsavel.android.commons.state.State;
import com.zalsavel.android.commons.state.StateObserver;

final class StateLiveData<T> extends LiveData<T> implements StateObserver<T> {
    private final State<T> state;

    public StateLiveData(State<T> state) {
        this.state = state;
    }

    public void onNext(T newValue) {
        setValue(newValue);
    }

    protected void onActive() {
        super.onActive();

        state.addObserver(this);
    }

    protected void onInactive() {
        super.onInactive();

        state.removeObserver(this);
    }
}

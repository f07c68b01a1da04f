package com.zalsavel.android.commons.state;

import com.zalsavel.android.commons.thread.EventsLoop;

/**
 * Represents a reactive state holder.
 *
 * Calling {@param addObserver} will adds provided {@param observer} to the list of observer objects.
 *
 * A {@param observer} will be notified with the current {@param value} upon subscription and then
 * upon each state change, value of {@param value} will be provided copied from State implementor upon
 * subscription.
 */
public interface State<T> {
    /**
     * Adds provided {@param observer} to receive updates for this state
     *
     * A {@param observer} will be notified with the current {@param value} upon subscription and then
     * upon each state change, value of {@param value} will be provided copied from State implementor upon
     * subscription.
     *
     * If {@param observer} has already been added to the list, calling this method won't have any effect.
     */
    void addObserver(StateObserver<T> observer);

    /**
     * Adds provided {@param observer} to receive updates for this state and processes events using
     * provided {@param loop}
     *
     * A {@param observer} will be notified with the current {@param value} upon subscription and then
     * upon each state change, value of {@param value} will be provided copied from State implementor upon
     * subscription.
     *
     * If {@param observer} has already been added, calling this method won't have any effect.
     */
    void addObserver(StateObserver<T> observer, EventsLoop loop);

    /**
     * Removes provided {@param observer} from the list of observers
     *
     * If {@param observer} is not listed any longer, calling this method won't have any effect.
     */
    void removeObserver(StateObserver<T> observer);
}

/*
 * Queue read by a cursor, with look-back and addition listeners.
 */
package ru.pelveno.reader.channel;

public interface ItemQueue<T> {
    T next();
    void add(T item);
    void addAll(T... items);

    T previous();

    void addListener(DataListener dataListener);
}

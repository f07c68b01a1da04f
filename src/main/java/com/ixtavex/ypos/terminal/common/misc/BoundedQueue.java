/*
 * An ArrayDeque that drops its oldest element when add is called on a full queue; for example,
 * with capacity 2 holding a and b, add(c) leaves b and c.
 */
package com.ixtavex.ypos.terminal.common.misc;

import java.util.ArrayDeque;

public class BoundedQueue<T> extends ArrayDeque<T> {
    private final int capacity;

    public BoundedQueue(int capacity) {
        super(capacity);
        this.capacity = capacity;
    }

    @Override
    public boolean add(T t) {
        if (this.size() == capacity) pollFirst();
        return super.add(t);
    }
}

/*
 * List-backed string queue in which items are appended and never removed, and a cursor marks the
 * next one to read. Each add call notifies every listener once, so a listener that sends one item
 * per call sends only the first item of a batch.
 */
package ru.pelveno.reader.channel.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelveno.reader.channel.DataListener;
import ru.pelveno.reader.channel.ItemQueue;

public class ListQueue implements ItemQueue {
    private final List<String> list = new ArrayList<>();
    private AtomicInteger index = new AtomicInteger();
    private List<DataListener> listeners = new ArrayList<>();

    @Override
    public Object next() {
        return nextItem();
    }

    @Override
    public void add(Object item) {
        addItem((String) item);
    }

    @Override
    public void addAll(Object[] items) {
        addItems((String[]) items);
    }

    @Override
    public Object previous() {
        return previousItem();
    }

    public void addItem(String item) {
        list.add(item);
        for (DataListener listener : listeners) {
            listener.onDataAvailable();
        }
    }

    public void addItems(String... items) {
        list.addAll(Arrays.asList(items));
        for (DataListener listener : listeners) {
            listener.onDataAvailable();
        }
    }

    public String nextItem() {
        // Returns null when the cursor has reached the end, leaving it unchanged.
        if (index.get() >= list.size()) return null;
        return list.get(index.getAndIncrement());
    }

    public String previousItem() {
        // Returns the item just before the cursor without moving it, so at least one nextItem must
        // come first; after reading items 0 and 1 the cursor is 2, item 1 is returned and the
        // cursor stays 2.
        String item = list.get(index.decrementAndGet());
        index.incrementAndGet();
        return item;
    }

    @Override
    public void addListener(DataListener dataListener) {
        listeners.add(dataListener);
    }
}

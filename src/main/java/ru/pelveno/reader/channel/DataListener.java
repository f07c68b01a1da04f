/*
 * Callback an ItemQueue invokes after items are added to it.
 */
package ru.pelveno.reader.channel;

public interface DataListener {
    void onDataAvailable();
}

/*
 * Single-method callback that is handed a FieldExtractor to work with.
 */
package ru.pelveno.cardreaderlib.callbacks;

import ru.pelveno.cardreaderlib.extract.FieldExtractor;

public interface ReaderHandler {
    void handle(FieldExtractor fields);
}

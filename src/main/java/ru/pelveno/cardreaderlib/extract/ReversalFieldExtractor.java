/*
 * FieldExtractor that reads a DeviceInfo2, taking its name as the first field and its address as
 * the second; each call also stores the result in the inherited field.
 */
package ru.pelveno.cardreaderlib.extract;

import app.pos.transaction.DeviceInfo2;

public class ReversalFieldExtractor extends FieldExtractor
{
    @Override
    public String extractFirst(Object o) {
        first = ((DeviceInfo2) o).getName();
        return first;
    }

    @Override
    public String extractSecond(Object o) {
        second = ((DeviceInfo2) o).getAddress();
        return second;
    }
}

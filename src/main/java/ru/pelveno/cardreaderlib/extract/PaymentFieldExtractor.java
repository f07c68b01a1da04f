/*
 * FieldExtractor whose first field is a TerminalId's value, cached in first; the second field
 * keeps the base behaviour.
 */
package ru.pelveno.cardreaderlib.extract;

import ru.pelveno.terminal.model.TerminalId;

public class PaymentFieldExtractor extends FieldExtractor {


    @Override
    public String extractFirst(Object o) {
        first = ((TerminalId) o).getValue();
        return first;
    }
}

/*
 * Chooses the response validator for an operation. REVERSAL_LAST gets ReversalLastValidator, both
 * reconciliation types get ReconciliationValidator, and every other type, null included, gets
 * DefaultValidator; each call returns a new instance.
 */
package app.task;

import app.pos.util.card.command.OperationType;

public class ValidatorFactory {

    public ResponseValidator createValidator(OperationType type) {

        ResponseValidator validator;

        if (type == OperationType.REVERSAL_LAST) {
            validator = new ReversalLastValidator();
        } else if (type == OperationType.RECONCILIATION) {
            validator = new ReconciliationValidator();
        } else if (type == OperationType.RECONCILIATION_NOT_CLOSE_DAY) {
            validator = new ReconciliationValidator();
        } else {
            validator = new DefaultValidator();
        }

        return validator;
    }
}

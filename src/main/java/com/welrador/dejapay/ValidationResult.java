/*
 * Holds the error list it was given; it is valid exactly when that list is empty.
 */
package com.welrador.dejapay;

import java.util.List;

final class ValidationResult {

    private final List<String> errors;

    public ValidationResult(List<String> errors)
    {
        this.errors = errors;
    }

    public final List<String> getErrors()
    {
        return this.errors;
    }

    public final boolean isValid()
    {
        return errors.size() == 0;
    }
}

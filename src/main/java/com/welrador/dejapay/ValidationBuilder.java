/*
 * Collects value-and-rule pairs and, on build, runs them in the order they were added against one
 * shared ValidationMessages, returning its messages as the result.
 */
package com.welrador.dejapay;

import java.util.ArrayList;
import java.util.List;

final class ValidationBuilder {

    private final ValidationMessages context;
    private List<RuleBinding> entries;

    private ValidationBuilder(ValidationMessages context) {

        this.entries = new ArrayList<>();
        this.context = context;
    }

    public static ValidationBuilder create() {
        return new ValidationBuilder(new ValidationMessages());
    }

    public static ValidationBuilder create(ValidationMessages context) {
        return new ValidationBuilder(context);
    }

    public final <T> ValidationBuilder add(T obj, Validator<T> rule) {

        entries.add(new RuleBinding(obj, rule));
        return this;
    }

    public final ValidationResult build() {

        for(RuleBinding entry : entries)
        {
            // validate runs only when accept returns true, and its return value is ignored; only
            // messages added to the context decide validity.
            if(entry.getRule().accept(context, entry.getValue()))
                entry.getRule().validate(context, entry.getValue());
        }

        return new ValidationResult(context.getMessages());
    }
}

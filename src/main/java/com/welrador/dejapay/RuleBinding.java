/*
 * Pairs a value with the Validator that checks it; no setters exist, so both stay as passed to the
 * constructor.
 */
package com.welrador.dejapay;

final class RuleBinding {

    private Object value;
    private Validator rule;

    public RuleBinding(Object value, Validator rule) {
        this.value = value;
        this.rule = rule;
    }

    public final Object getValue() {
        return value;
    }

    public final Validator getRule() {
        return rule;
    }
}

/*
 * Two-step rule: accept decides whether validate runs on a value.
 */
package com.welrador.dejapay;

interface Validator<T> {

    boolean accept(ValidationMessages context, T obj);
    boolean validate(ValidationMessages context, T obj);
}

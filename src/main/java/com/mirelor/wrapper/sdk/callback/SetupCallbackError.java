/*
 * Unchecked exception that adds no fields, constructors or methods to RuntimeException.
 */
package com.mirelor.wrapper.sdk.callback;

public class SetupCallbackError extends RuntimeException {
}

/*
 * Unchecked exception that adds no fields, constructors or methods to RuntimeException.
 */
package com.mirelor.wrapper.sdk.result;

public class InitResultCodeError extends RuntimeException {
}

/*
 * Result contract with a single method, getResultJson, which returns the result as a String.
 */
package com.mirelor.wrapper.sdk.result;

public interface TransactionResult {
    public String getResultJson();
}

/*
 * Marker interface with no methods, so implementing it requires no behavior at all.
 */
package com.mirelor.wrapper.sdk.result;

public interface SetupResult {
}

/*
 * Empty ReadyResult handed to onComplete when readiness succeeds.
 */
package payload;

import com.mirelor.wrapper.sdk.result.ReadyResult;

public final class ReadyResultImpl implements ReadyResult {
}

/*
 * Empty SetupResult handed to onComplete when setup succeeds.
 */
package payload;

import com.mirelor.wrapper.sdk.result.SetupResult;

public final class SetupResultImpl implements SetupResult {
}

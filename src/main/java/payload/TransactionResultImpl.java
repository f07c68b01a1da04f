/*
 * Default TransactionResult with empty JSON, replaced by handleResponse once a valid frame
 * arrives.
 */
package payload;

import com.mirelor.wrapper.sdk.result.TransactionResult;

public final class TransactionResultImpl implements TransactionResult {
    public String resultJson;

    public TransactionResultImpl() {
        this.resultJson = "";
    }

    @Override
    public String getResultJson() {
        return this.resultJson;
    }
}

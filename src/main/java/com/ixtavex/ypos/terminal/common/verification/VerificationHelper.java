/*
 * Contract for a verification provider: starting it, handling activity results, parsing a result
 * intent into a PosFail, submitting a token, naming itself.
 */
package com.ixtavex.ypos.terminal.common.verification;

import android.content.Intent;

import com.ixtavex.ypos.terminal.core.errors.PosFail;

public interface VerificationHelper {
    void start();

    PosFail parseResult(Intent intent);

    String getProviderName();

    void submitToken(String token) throws Exception;

    boolean handleActivityResult(int requestCode, int resultCode, Intent intent);
}

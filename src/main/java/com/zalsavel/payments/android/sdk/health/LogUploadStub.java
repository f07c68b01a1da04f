/*
 * Implements a two-argument upload function that reports success without sending anything. invoke
 * unpacks the file and callback, and upload answers the callback at once with code 200, a
 * successful flag and no body.
 */
package com.zalsavel.payments.android.sdk.health;

import com.zalsavel.android.commons.network.NetworkClient;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class LogUploadStub implements Function2 {
    public LogUploadStub() {
    }

    @Override
    public Object invoke(Object file, Object callback) {
        upload((File) file, (NetworkClient.Callback) callback);
        return Unit.INSTANCE;
    }

    // Answers every upload with a successful empty response.
    public void upload(@NotNull File files, @NotNull NetworkClient.Callback uploadCallback) {
        // The callback runs on the caller's thread before upload returns, and the file is never
        // read.
        uploadCallback.onResponse((NetworkClient.Response) (new NetworkClient.Response() {
            private final boolean isSuccessful = true;
            private final int code = 200;

            @Override
            public int getCode() {
                return this.code;
            }

            @Override
            public boolean isSuccessful() {
                return this.isSuccessful;
            }

            @Nullable
            @Override
            public String body() {
                return null;
            }
        }));
    }
}

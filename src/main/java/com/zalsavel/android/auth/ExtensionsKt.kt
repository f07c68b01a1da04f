/*
 * Small helpers: one starts a HandlerThread and wraps its looper in a Handler. Others do unpadded,
 * single-line, URL-safe Base64 for bytes and strings, and one turns an HTTP response into an
 * HttpException carrying its code and error body.
 */
@file:JvmName("ExtensionsKt")

package com.zalsavel.android.auth

import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import com.zalsavel.android.auth.exceptions.HttpException
import com.zalsavel.android.net.Response
import java.nio.charset.Charset

/**
 * Calling this on a thread that was already started throws IllegalThreadStateException from start.
 */
fun HandlerThread.handler(): Handler {
    start()
    return Handler(looper)
}

fun ByteArray.toBase64(): String {
    return Base64.encodeToString(this, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}

fun String.toBase64(charset: Charset = Charsets.UTF_8): String {
    return toByteArray(charset).toBase64()
}

/**
 * Uses the same flags as toBase64, so it accepts that output.
 */
fun String.fromBase64(charset: Charset = Charsets.UTF_8): String {
    return Base64.decode(
        this,
        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    ).toString(charset)
}

internal fun Response<*>.toException(): HttpException {
    return HttpException(code, errorBody)
}

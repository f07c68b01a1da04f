package com.zalsavel.android.auth.dto

import com.zalsavel.android.auth.fromBase64
import com.zalsavel.android.json.Json

// Reads the claims from the token's payload segment; the signature is not checked here.
fun String.decodeAsJwt(): Jwt {
    // Input without a dot throws here, since the payload is segment 1.
    val payload = split(".")[1].fromBase64()

    return Json.factory.create().fromJson(payload, Jwt::class)
}

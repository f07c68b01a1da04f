/*
 * Carries details of the device and app build as strings, all of them required and non-null.
 */
package com.zalsavel.android.auth.dto

import androidx.annotation.Keep

@Keep
data class ClientInfo(
    val deviceName: String,
    val deviceModel: String,
    val devicePlatform: String,
    val deviceLocale: String,
    val appVersion: String,
    val appLanguage: String,
    val uniqueDeviceId: String
)

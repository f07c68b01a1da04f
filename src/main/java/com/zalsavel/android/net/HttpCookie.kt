package com.zalsavel.android.net

/**
 * Http cookie
 */
data class HttpCookie(val name: String,
                      val value: String,
                      val expiresAt: Long = EXPIRATION_DATE_UNSPECIFIED,
                      val domain: String? = null,
                      val path: String? = null,
                      val secure: Boolean = false) {
    companion object {
        const val EXPIRATION_DATE_UNSPECIFIED: Long = -1L
    }

    /**
     * expiresAt is an absolute epoch time in milliseconds, and -1 means the cookie never expires.
     */
    fun hasExpired(): Boolean = expiresAt != -1L && (expiresAt - System.currentTimeMillis()) < 0

    internal fun toNetCookie(): java.net.HttpCookie {
        return java.net.HttpCookie(name, value).also { cookie ->
            cookie.maxAge = when(expiresAt) {
                -1L -> -1L // not specified
                // An expiry of exactly 0 maps to maxAge 0, which deletes the cookie; otherwise the
                // remaining milliseconds become whole seconds, never below 0, so 1999 ms gives 1.
                0L -> 0L // remove cookie
                else -> ((expiresAt - System.currentTimeMillis()) / 1000).coerceAtLeast(0L)
            }

            cookie.domain = domain
            cookie.path = path
            cookie.secure = secure
        }
    }
}

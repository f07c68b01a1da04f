package com.zalsavel.payments.android.readers.core.network

import com.zalsavel.android.net.CookiesStorage
import com.zalsavel.android.net.HttpCookie

/**
 * Keeps the back-end's cookies for as long as the client lives.
 */
class InMemoryCookieJar : CookiesStorage {
    @Volatile
    private var cookies: List<HttpCookie> = emptyList()

    override fun load(): List<HttpCookie> = cookies

    override fun save(cookies: List<HttpCookie>) {
        this.cookies = cookies
    }
}

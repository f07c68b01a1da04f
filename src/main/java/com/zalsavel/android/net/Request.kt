/*
 * Describes HTTP requests and the DSL builders that assemble them. Request.Builder collects URL,
 * method, headers and body, and its body helpers turn JSON, form or multipart builders into a
 * RequestBody; build requires a URL. Field, FieldPart, FilePart and Header are filled in by small
 * builders that check required values. HttpUrl wraps an absolute java.net.URI, and its builder
 * appends encoded path segments and query parameters to the raw path and query of a base URL.
 */
package com.zalsavel.android.net

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.Charset

@DslMarker
annotation class RequestDsl

class Request(val url: HttpUrl, val method: HttpMethod, val headers: Headers, val body: RequestBody?) {

    /**
     * Each header's values are copied into a new list, so editing the builder does not touch this
     * request's lists; URL, method and body objects are shared.
     */
    fun newBuilder(): Builder = Builder().also {
        it.url = url
        it.method = method
        it.body = body
        headers.forEach { (name, values) -> it.headers[name] = values.toMutableList() }
    }

    @RequestDsl
    class Builder {
        var url: HttpUrl? = null
        var method: HttpMethod = HttpMethod.GET
        var body: RequestBody? = null
        val headers = Headers()

        /** Replaces every value of the header. */
        fun header(name: String, value: String) {
            // Drops every key that matches ignoring case before setting, so header("Content-Type",
            // v) after "content-type" leaves a single entry.
            headers.keys.filter { it.equals(name, ignoreCase = true) }.forEach { headers.remove(it) }
            headers[name] = mutableListOf(value)
        }

        fun headers(block: Headers.() -> Unit) {
            headers.block()
        }

        fun jsonBody(block: JsonBody.Builder.() -> Unit) {
            body = JsonBody.Builder().apply(block).build()
        }

        fun formUrlEncodedBody(block: FormUrlEncodedBody.Builder.() -> Unit) {
            body = FormUrlEncodedBody.Builder().apply(block).build()
        }

        fun multiPartBody(block: MultiPart.Builder.() -> Unit) {
            val multiPart = MultiPart.Builder().apply(block).build()
            // The multipart parts are sent as one stream with the media type the multipart builder
            // reports.
            body = RequestBody.companion.from(multiPart.inputStream, ContentType(multiPart.mediaType))
        }

        /**
         * Fails with IllegalArgumentException when no URL was set; the builder's own Headers
         * object goes into the request.
         */
        fun build(): Request = Request(requireNotNull(url) { "url must be set" }, method, headers, body)
    }
}

enum class HttpMethod(val value: String) { GET("GET"), POST("POST"), PUT("PUT") }

class ContentType(val mimeType: String, val charset: Charset? = null) {
    /**
     * For example APPLICATION_JSON shows as "application/json; charset=UTF-8".
     */
    val displayName: String = if (charset == null) mimeType else "$mimeType; charset=${charset.name()}"

    override fun toString() = displayName

    companion object {
        @JvmField val APPLICATION_JSON = ContentType("application/json", Charsets.UTF_8)
        @JvmField val FORM_URL_ENCODED = ContentType("application/x-www-form-urlencoded")
        @JvmField val TEXT_PLAIN_UTF_8 = ContentType("text/plain", Charsets.UTF_8)
        @JvmField val APPLICATION_OCTET_STREAM = ContentType("application/octet-stream")
    }
}

class Header(val name: String, val value: String) {
    @RequestDsl
    class Builder {
        var name: String? = null
        var value: String? = null

        /**
         * Fails with IllegalArgumentException when the name or value is missing.
         */
        fun build() = Header(requireNotNull(name), requireNotNull(value))
    }
}

/** A form field; the value is sent URL-encoded. */
class Field(val name: String, val value: String) {
    @RequestDsl
    class Builder {
        var name: String? = null
        var value: String? = null

        /**
         * Only the value is encoded, in form style: "a b&c" becomes "a+b%26c".
         */
        fun build() = Field(requireNotNull(name), URLEncoder.encode(requireNotNull(value), "UTF-8"))
    }
}

class FieldPart(val name: String, val value: String, val contentType: ContentType) {
    @RequestDsl
    class Builder {
        var name: String? = null
        var value: String? = null
        var contentType: ContentType = ContentType.TEXT_PLAIN_UTF_8

        fun build() = FieldPart(requireNotNull(name), requireNotNull(value), contentType)
    }
}

class FilePart(val name: String, val file: java.io.File, val fileName: String?, val contentType: ContentType) {
    @RequestDsl
    class Builder {
        var name: String? = null
        var file: java.io.File? = null
        var fileName: String? = null
        var contentType: ContentType = ContentType.APPLICATION_OCTET_STREAM

        fun build() = FilePart(requireNotNull(name), requireNotNull(file), fileName, contentType)
    }
}

/** An absolute URL; the builder appends path segments and query parameters. */
class HttpUrl private constructor(private val uri: URI) {
    val url: String get() = uri.toString()
    val scheme: String get() = uri.scheme
    val host: String get() = uri.host
    /**
     * A URL without an explicit port reports the scheme's default, 443 for https and 80 for
     * anything else.
     */
    val port: Int get() = if (uri.port != -1) uri.port else if (scheme == "https") 443 else 80

    fun newBuilder() = Builder(this)

    override fun equals(other: Any?) = other is HttpUrl && other.uri == uri

    override fun hashCode() = uri.hashCode()

    override fun toString() = url

    class Builder(base: HttpUrl) {
        private val uri = base.uri
        /**
         * The raw, still encoded path and query of the base are kept so appended parts are not
         * encoded twice.
         */
        private var path: String = uri.rawPath ?: ""
        private var query: String? = uri.rawQuery

        fun pathSegments(vararg segments: String) = apply {
            // Trailing slashes are trimmed before each segment is added, and form encoding's '+'
            // becomes %20; base path "/v1/" plus "a b" gives "/v1/a%20b".
            segments.forEach { path = path.trimEnd('/') + "/" + URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        }

        fun queryParam(name: String, value: String) = apply {
            val pair = URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
            // Parameters are added after any existing query, joined with '&'.
            query = if (query.isNullOrEmpty()) pair else "$query&$pair"
        }

        fun build(): HttpUrl {
            val authority = uri.rawAuthority
            // Rebuilt from scheme, raw authority, path and query, so a fragment of the base URL is
            // dropped.
            return HttpUrl(URI(uri.scheme + "://" + authority + path + (query?.let { "?$it" } ?: "")))
        }
    }

    companion object {
        @JvmStatic
        fun parse(url: String): HttpUrl = HttpUrl(URI(url)).also {
            // Rejects relative URLs and ones without a host, e.g. "mailto:x" is absolute but has
            // no host; malformed text already throws in the URI constructor.
            require(it.uri.isAbsolute && it.uri.host != null) { "Not an absolute URL: $url" }
        }
    }
}

/*
 * Collects form fields through a builder DSL and joins them into one name=value&name=value string,
 * served as a byte stream with the form content type.
 */
package com.zalsavel.android.net

import java.io.ByteArrayInputStream
import java.io.InputStream

class FormUrlEncodedBody private constructor(
		private val inputStream: InputStream,
		private val contentType: ContentType) : RequestBody {
    override fun getInputStream() = inputStream

    override fun getContentType() = contentType

	@RequestDsl
	class Builder : RequestBody.Builder {
		private val fields: MutableMap<String, Any> = LinkedHashMap()

		fun field(block: Field.Builder.() -> Unit) = apply {
			val field = Field.Builder().apply(block).build()
			// A name set twice keeps its first position but its last value, because LinkedHashMap
			// replaces values in place.
			fields[field.name] = field.value
		}

		override fun build(): FormUrlEncodedBody {
			val fieldsEncoded = fields.entries.joinToString("&") { (key, value) -> "$key=$value" }

			return FormUrlEncodedBody(ByteArrayInputStream(fieldsEncoded.toByteArray()), ContentType.FORM_URL_ENCODED)
		}
	}
}

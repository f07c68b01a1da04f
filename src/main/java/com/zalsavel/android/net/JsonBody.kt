/*
 * Serializes an entity to JSON with the default ObjectSerializer and exposes the UTF-8 bytes as an
 * in-memory stream typed application/json. The Builder holds the entity until build creates the
 * body.
 */
package com.zalsavel.android.net

import com.zalsavel.android.json.ObjectSerializer
import java.io.ByteArrayInputStream
import java.io.InputStream

class JsonBody private constructor(
    private val inputStream: InputStream,
    private val contentType: ContentType,
) : RequestBody {
    override fun getInputStream() = inputStream

    override fun getContentType() = contentType

    @RequestDsl
    class Builder : RequestBody.Builder {

        var entity: Any? = null

        fun entity(entity: Any): Builder {
            this.entity = entity
            return this
        }

        /**
         * requireNotNull makes build throw IllegalArgumentException when no entity was set.
         */
        override fun build(): JsonBody = JsonBody(
            ObjectSerializer
                .DEFAULT
                .serialize(requireNotNull(entity))
                .toByteArray(Charsets.UTF_8)
                .let(::ByteArrayInputStream),
            ContentType.APPLICATION_JSON
        )
    }
}

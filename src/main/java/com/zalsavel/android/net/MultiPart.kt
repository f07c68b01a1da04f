/*
 * Assembles a multipart/form-data body in memory. The Builder writes each text field or file as a
 * part into one byte buffer, each part opened by a delimiter line built from a random boundary.
 * build appends the closing delimiter and wraps the bytes in a stream, and MultiPart pairs that
 * stream with a media type naming the same boundary.
 */
package com.zalsavel.android.net

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.util.UUID

class MultiPart private constructor(
    val inputStream: InputStream,
    boundary: String,
) {

    val mediaType: String = "multipart/form-data; boundary=\"${boundary}\""

    @RequestDsl
    class Builder {

        /**
         * A dashless UUID between triple equals signs gives each builder its own boundary,
         * unlikely to occur inside part content.
         */
        private val boundary = "===${UUID.randomUUID().toString().replace("-", "")}===" // random

        private val outputStream = ByteArrayOutputStream()

        private val charset = Charsets.UTF_8

        private val writer = PrintWriter(OutputStreamWriter(outputStream, charset))

        fun field(
            name: String,
            value: String,
            contentType: ContentType = ContentType.TEXT_PLAIN_UTF_8,
        ): Builder = apply {
            // A part is written as delimiter, headers, blank line, value, then CRLF; flush pushes
            // the text into outputStream at once.
            writer.append("--$boundary").append("\r\n")
                .append("Content-Disposition: form-data; name=\"$name\"").append("\r\n")
                .append("Content-Type: ${contentType.displayName}").append("\r\n")
                .append("\r\n")
                .append(value).append("\r\n")
                .flush()
        }

        fun field(block: FieldPart.Builder.() -> Unit): Builder = apply {
            with(MultiPartKt.fieldPart(block)) {
                field(name, value, contentType)
            }
        }

        fun file(
            name: String,
            file: File,
            fileName: String? = null,
            contentType: ContentType = ContentType.APPLICATION_OCTET_STREAM,
        ): Builder = apply {
            writer.append("--$boundary").append("\r\n")
                .append("Content-Disposition: form-data; name=\"$name\"; filename=\"${fileName ?: file.name}\"").append("\r\n")
                .append("Content-Type: ${contentType.displayName}").append("\r\n")
                .append("Content-Transfer-Encoding: binary").append("\r\n")
                .append("\r\n")
                .flush()
            // File bytes go straight to outputStream, bypassing the writer, so the flush above is
            // needed or the header text would land after them; the whole file is read into memory.
            outputStream.write(file.readBytes())
            writer.append("\r\n").flush()
        }

        fun file(block: FilePart.Builder.() -> Unit): Builder = apply {
            with(MultiPartKt.filePart(block)) {
                file(name, file, fileName, contentType)
            }
        }

        fun build(): MultiPart {
            // The closing delimiter is added only when some part was written, so a builder with no
            // parts yields an empty body.
            if (outputStream.size() > 0) writer.append("--$boundary--").flush()
            return MultiPart(outputStream.toByteArray().inputStream(), boundary)
        }
    }
}

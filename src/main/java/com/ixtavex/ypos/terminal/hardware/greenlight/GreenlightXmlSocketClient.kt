/*
 * Sends one request to a Greenlight endpoint over a plain TCP socket and returns its reply as a
 * map of strings. load runs the blocking sendRequest on the IO scheduler with a timeout.
 * sendRequest serializes the argument map into XML, writes it without its declaration, and reads a
 * single response line. It then hands that line to parseResponse, which parses it with parseXml
 * and flattens the root's direct children into name-to-text pairs. Debug logging happens only when
 * the beta flag is on.
 */
package com.ixtavex.ypos.terminal.hardware.greenlight

import android.os.SystemClock
import android.util.Xml
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags
import org.w3c.dom.Document
import org.xml.sax.InputSource
import rx.Single
import rx.schedulers.Schedulers
import java.io.IOException
import java.io.InputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.math.BigDecimal
import java.net.Socket
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

class GreenlightXmlSocketClient(
        private val settings: GreenlightSettings)
    : SettingsSource {

    /**
     * Always uses "TransRequest" as the root element. The Single fails if the exchange takes
     * longer than 5 minutes with the beta flag on, or 15 minutes otherwise.
     */
    override fun load(args: Map<String, Any>): Single<Map<String, String>> {

        return Single
                .fromCallable(Callable<Map<String, String>> { sendRequest("TransRequest", args) })
                .timeout((if (BuildFlags.isBetaEnabled()) 5L else null) ?: 15L, TimeUnit.MINUTES, Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    /**
     * Each map entry becomes one child element under root, in the map's iteration order.
     */
    private fun sendRequest(root: String, values: Map<String, Any>): Map<String, String> {

        val thenTimestampMilliseconds = SystemClock.elapsedRealtime()

        val openMessage = "try open socket to ${settings.host!!} ${settings.port!!}"
        if (BuildFlags.isBetaEnabled()) {
            AppLogger.logDebug(XmlSocketApiTag.tag, openMessage)
        }

        val socket = Socket(settings.host!!, settings.port!!)
        // Matches the Single timeout for socket reads, e.g. 15 minutes gives 900000 ms.
        socket.soTimeout = TimeUnit.MINUTES.toMillis(if (BuildFlags.isBetaEnabled()) 5L else 15L).toInt()
        val openedMessage = "Socket opened $socket"
        if (BuildFlags.isBetaEnabled()) {
            AppLogger.logDebug(XmlSocketApiTag.tag, openedMessage)
        }

        val buffer = StringWriter()
        // Closing this PrintWriter also closes the socket's output stream, which closes the socket
        // itself.
        val writer = PrintWriter(socket.getOutputStream())

        try {

            val serializer = Xml.newSerializer()
            serializer.setOutput(buffer)
            serializer.startDocument("", true)
            serializer.startTag("", root)

            values.forEach { (key, untypedValue) ->
                serializer.startTag("", key)
                // A BigDecimal always gets two decimals and a dot separator, e.g. 12.5 becomes
                // "12.50" whatever the device locale is.
                val value = when (untypedValue) {
                    is String -> untypedValue
                    is BigDecimal -> String.format(Locale.US, "%.2f", untypedValue)
                    else -> untypedValue.toString()
                }
                serializer.text(value)
                serializer.endTag("", key)
            }

            serializer.endTag("", root)
            serializer.endDocument()

            // Drops everything up to and including the serializer's "?>", so only the elements go
            // on the wire.
            with(buffer.toString()) {
                val template = this
                        .substring(this.indexOf("?>") + 2)

                // No line terminator is added, and the bytes leave only when flush runs.
                writer.print(template)
                val flushMessage = "flush writer > $template"
                if (BuildFlags.isBetaEnabled()) {
                    AppLogger.logDebug(XmlSocketApiTag.tag, flushMessage)
                }
            }

            writer.flush()
            if (BuildFlags.isBetaEnabled()) {
                AppLogger.logDebug(XmlSocketApiTag.tag, "flush writer - DONE")
            }

            // Only the first line is read, so the reply must fit on one line. A null line means
            // the peer closed first.
            val response = socket.getInputStream()
                    .bufferedReader()
                    .use { it.readLine() } ?: throw IOException("Connection closed without a response")
            val responseMessage = "get response $response"
            if (BuildFlags.isBetaEnabled()) {
                AppLogger.logDebug(XmlSocketApiTag.tag, responseMessage)
            }

            val source = response
                    .let { value ->
                        // Prepend the xml declaration when the response lacks it
                        if (!value.startsWith("<?")) {
                            AppLogger.logDebug(XmlSocketApiTag.tag, "add mising meta tag to xml")

                            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n$value"
                        } else value
                    }
                    .byteInputStream()

            // parseXml wraps any parse failure in a RuntimeException, which fails the Single
            // returned by load.
            return parseResponse(source)
        } finally {
            // Runs on success and on failure, so the stream is closed and the elapsed time logged
            // either way.
            writer.close()
            val closeMilliseconds = SystemClock.elapsedRealtime()
            val completeMsg = "request for $root took ${closeMilliseconds - thenTimestampMilliseconds}ms"
            if (BuildFlags.isBetaEnabled()) {
                AppLogger.logDebug(XmlSocketApiTag.tag, completeMsg)
            }
        }
    }

    /**
     * Disabling external entities is best effort: if the parser rejects a feature, parsing goes
     * ahead without it.
     */
    private fun parseXml(source: InputStream): Document {
        val documentBuilderFactory = DocumentBuilderFactory.newInstance()
        // Keep the parser from loading external entities
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        } catch (ex: ParserConfigurationException) {
            // The platform parser does not support these features
        }
        try {
            val builder = documentBuilderFactory.newDocumentBuilder()
            return builder.parse(InputSource(source))
        } catch (ex: Exception) {
            ex.printStackTrace()
            throw RuntimeException(ex)
        }

    }

    /**
     * Only the root's direct children are kept, with nested text concatenated. A repeated name
     * keeps its last value, and whitespace-only text appears under "#text". For example,
     * <R><Code>00</Code></R> yields {Code=00}.
     */
    private fun parseResponse(source: InputStream): Map<String, String> {
        val result = HashMap<String, String>()

        val xml = parseXml(source)
        val root = xml.firstChild
        val children = root.childNodes

        (0..(children.length - 1)).forEach { i ->
            val item = children.item(i)
            result[item.nodeName] = item.textContent
        }

        return result
    }

}

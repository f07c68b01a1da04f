package com.zalsavel.payments.android.analytics

import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.commons.util.PlatformClock
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Keeps each tag's events in batch files of at most limit events, one JSON object a line, named
 * "<tag>-<time of the first event>" (a millisecond on where that is a handed-out batch's name); query
 * returns the oldest batch, which then takes no more events.
 */
internal class EventStorageImpl(private val directory: File, private val clock: PlatformClock) : EventStorage {
    private val queried = mutableSetOf<String>()

    private fun batches(tag: String): List<File> =
        directory.listFiles { file -> file.name.startsWith("$tag-") }.orEmpty().sortedBy { it.name.substringAfterLast('-').toLongOrNull() ?: 0L }

    @Synchronized
    override fun query(tag: String): Pair<String, List<JSONObject>>? {
        val file = batches(tag).firstOrNull() ?: return null
        val events = file.readLines().filter { it.isNotBlank() }.mapNotNull {
            try {
                JSONObject(it)
            } catch (e: JSONException) {
                null
            }
        }
        queried += file.name
        return file.name to events
    }

    @Synchronized
    override fun put(tag: String, payload: JSONObject, limit: Int): Boolean = try {
        directory.mkdirs()
        val last = batches(tag).lastOrNull()?.takeIf { it.name !in queried && it.readLines().count { line -> line.isNotBlank() } < limit }
        val file = last ?: generateSequence(clock.timeMillis) { it + 1 }.map { File(directory, "$tag-$it") }.first { it.name !in queried }
        file.appendText(payload.toString() + "\n")
        true
    } catch (e: IOException) {
        AnalyticsKt.getAnalytics(Log).e("Can't store event for $tag", e)
        false
    }

    @Synchronized
    override fun delete(name: String) {
        File(directory, name).delete()
    }
}

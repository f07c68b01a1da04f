/*
 * Saves reader configurations in a configuration table and restores them for a given tag, merchant
 * and API level. store writes one row per call, including a user info hash. get takes the first
 * matching row and returns it only when its stored hash equals the caller's hash. A different
 * hash, or a row that fails to rebuild with IOException, is logged and yields null.
 */
package com.zalsavel.payments.android.readers.storage

import com.zalsavel.payments.android.readers.configuration.ConfiguratorKt
import android.content.ContentValues
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.readers.core.configuration.PinByPassSupported
import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration
import com.zalsavel.payments.android.readers.core.configuration.ReaderSoftwareUpdate
import java.io.IOException

/**
 * The indices used in get follow this order, with 3 holding the commands blob and 6 the stored
 * user info hash.
 */
private val PROJECTION = arrayOf("update_time", "software_update", "pin_by_pass", "commands", "software_version",
        "firmware_version", "user_info_hash")

internal class SqliteConfigurationStorage(private val database: DatabaseWrapper) : ConfigurationStorage {
    override fun store(tag: String, merchantId: String, userInfoHash: String, planetApiLevel: Int,
                       configuration: ReaderConfiguration) {
        val values = ContentValues()
        values.put("tag", tag)
        values.put("user_id", merchantId)
        values.put("user_info_hash", userInfoHash)
        values.put("planet_api_level", planetApiLevel)
        values.put("update_time", configuration.timestamp)
        values.put("software_version", configuration.softwareVersion)
        values.put("firmware_version", configuration.firmwareVersion)
        values.put("pin_by_pass", configuration.pinByPassSupport.serialize())
        values.put("software_update", configuration.softwareUpdate.serialize())
        values.put("commands", configuration.serializeCommands())
        database.insert("configuration", values)
    }

    override fun get(tag: String, merchantId: String, userInfoHash: String, planetApiLevel: Int): ReaderConfiguration? {
        // The hash is not part of the filter; it is compared after the row is read, so a changed
        // hash can be logged rather than just missing.
        return database.query("configuration", PROJECTION,
                "tag=? AND user_id=? AND planet_api_level=?",
                arrayOf(tag, merchantId, planetApiLevel.toString()))?.use { cursor ->
            if (cursor.moveToFirst()) {
                try {
                    val hash = cursor.getString(6)
                    // Example: a stored hash "a" and a caller hash "b" log a warning and return
                    // null even though tag, user and API level match.
                    if (hash != userInfoHash) {
                        ConfiguratorKt.getReaderConfigurator(Log).w("User info hash changed. " + hash + " != " + userInfoHash)

                        null
                    } else {
                        ReaderConfiguration.Companion.INSTANCE.create(
                                cursor.getLong(0),
                                cursor.getString(4),
                                cursor.getString(5),
                                PinByPassSupported.deserialize(cursor.getInt(2)),
                                ReaderSoftwareUpdate.deserialize(cursor.getInt(1)),
                                cursor.getBlob(3))
                    }
                } catch (e: IOException) {
                    // Failures while rebuilding the configuration are logged with the tag and
                    // reported to the caller as null, not thrown.
                    ConfiguratorKt.getReaderConfigurator(Log).e("Can't restore previous configuration for $tag", e)
                    null
                }
            } else {
                null
            }
        }
    }
}

/*
 * Persists known card readers in a SQLite table keyed by tag and reads back the ones not marked
 * removed. The companion creates the table. replace writes a full row and clears the removed flag,
 * disable only sets that flag, and query maps every remaining row back into a tag and
 * CardReaderInfo pair.
 */
package com.zalsavel.payments.android.readers.storage

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.ReaderCapabilities
import com.zalsavel.payments.android.readers.core.ReaderColor
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderSoftwareInfo

/**
 * The order matters: query reads columns by index, so 0 is tag, 2 is model, 5 to 8 are the version
 * fields and 9 is hw_capabilities.
 */
private val PROJECTION = arrayOf("tag", "name", "model", "color", "serial", "pa_version_code", "pa_version_name",
        "fw_version", "ble_version", "hw_capabilities")

internal class ReadersStorageImpl(private val database: DatabaseWrapper) : ReadersStorage {
    companion object : Storage.Helper {
        override fun onCreate(database: SQLiteDatabase) {
            // Because tag is UNIQUE ON CONFLICT REPLACE, the insert in replace overwrites an
            // existing row for the same tag instead of failing.
            database.execSQL("""CREATE TABLE readers (
     tag TEXT UNIQUE ON CONFLICT REPLACE NOT NULL,
     removed NUMERIC NOT NULL DEFAULT(0),
     name TEXT NOT NULL,
     model NUMERIC NOT NULL,
     color NUMERIC NOT NULL,
     serial TEXT NOT NULL,
     pa_version_code NUMERIC NOT NULL,
     pa_version_name TEXT NOT NULL,
     fw_version TEXT NOT NULL,
     ble_version TEXT,
     hw_capabilities NUMERIC NOT NULL
)
""")
        }

        override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    // A soft delete that keeps the row; it returns false when no row has this tag.
    override fun disable(tag: String): Boolean {
        val values = ContentValues()
        values.put("removed", 1)
        return database.update("readers", values, "tag = ?", arrayOf(tag)) != 0
    }

    override fun replace(tag: String, reader: CardReaderInfo) {
        val values = ContentValues()
        values.put("tag", tag)
        values.put("name", reader.name)
        // Clearing removed makes a reader that was disabled earlier visible to query again.
        values.put("removed", 0)
        values.put("model", reader.model.serialize())
        values.put("color", reader.color.serialize())
        values.put("serial", reader.serial)
        values.put("pa_version_code", reader.software.softwareVersionCode)
        values.put("pa_version_name", reader.software.softwareVersionName)
        values.put("fw_version", reader.software.firmwareVersion)
        values.put("ble_version", reader.software.bluetoothVersion)
        values.put("hw_capabilities", reader.capabilities.encodeToLong())
        database.insert("readers", values)
    }

    override fun query(): List<Pair<String, CardReaderInfo>> {
        return database.query("readers", PROJECTION, "removed = 0").use { cursor ->
            generateSequence { if (cursor != null && cursor.moveToNext()) cursor else null }.map {
                val capabilities = ReaderCapabilities.decodeFromInt(it.getLong(9))
                val software = ReaderSoftwareInfo(it.getLong(5),
                        it.getString(6),
                        it.getString(7),
                        it.getString(8))

                it.getString(0) to CardReaderInfo(ReaderModel.deserialize(it.getInt(2)),
                        it.getString(1), ReaderColor.deserialize(it.getInt(3)),
                        it.getString(4), capabilities, software)
            }.toList()
        }
    }
}

/*
 * Database contract that the storage classes call with a table name and ContentValues; query may
 * return null, and ReadersStorageImpl reads a zero result from update as no matching row.
 */
package com.zalsavel.payments.android.readers.storage

import android.content.ContentValues
import android.database.Cursor

internal interface DatabaseWrapper {
    fun insert(table: String, values: ContentValues): Long

    fun query(table: String, columns: Array<out String>?, selection: String? = null,
              selectionArgs: Array<out String>? = null, groupBy: String? = null,
              having: String? = null, orderBy: String? = null): Cursor?

    fun update(table: String, values: ContentValues, whereClause: String, whereArgs: Array<String>): Int
}

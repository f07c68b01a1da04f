/*
 * Adapts a lazily supplied SQLiteDatabase to the DatabaseWrapper interface by forwarding insert,
 * update and query unchanged. The provider function is invoked on every call rather than once, so
 * each operation asks the supplier for the database at that moment.
 */
package com.zalsavel.payments.android.readers.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import kotlin.jvm.functions.Function0;

final class SQLiteDatabaseWrapper implements DatabaseWrapper {
    /**
     * Invoked once per operation and never cached here.
     */
    private final Function0<SQLiteDatabase> databaseProvider;

    public SQLiteDatabaseWrapper(Function0<SQLiteDatabase> databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    @Override
    public long insert(String tableName, ContentValues values) {
        // Android's insert returns the new row id, or -1 when the insert fails.
        return this.databaseProvider.invoke().insert(tableName, null, values);
    }

    @Override
    public int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        return this.databaseProvider.invoke().update(tableName, values, whereClause, whereArgs);
    }

    @Override
    public Cursor query(String tableName,
                        String[] columns,
                        String selection,
                        String[] selectionArgs,
                        String groupBy,
                        String having,
                        String orderBy) {
        return this.databaseProvider.invoke().query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
    }
}

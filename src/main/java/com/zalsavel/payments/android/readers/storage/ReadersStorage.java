/*
 * Defines storage of paired reader details by tag: replacing a reader's record, disabling it, and
 * listing tag and info pairs. Companion creates the readers table and builds the implementation
 * over a database wrapper.
 */
package com.zalsavel.payments.android.readers.storage;

import android.database.sqlite.SQLiteDatabase;

import com.zalsavel.payments.android.readers.core.CardReaderInfo;

import java.util.List;

import kotlin.Pair;

public interface ReadersStorage {
    Companion Companion = new Companion();

    void replace(String tag, CardReaderInfo readerInfo);

    boolean disable(String tag);

    List<Pair<String, CardReaderInfo>> query();

    final class Companion implements Storage.Helper {
        private Companion() {}

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tag is unique with ON CONFLICT REPLACE, so one row exists per reader; removed
            // defaults to 0, and ble_version is the only column that may be null.
            db.execSQL(
                    "CREATE TABLE readers (\n" +
                    "     tag TEXT UNIQUE ON CONFLICT REPLACE NOT NULL,\n" +
                    "     removed NUMERIC NOT NULL DEFAULT(0),\n" +
                    "     name TEXT NOT NULL,\n" +
                    "     model NUMERIC NOT NULL,\n" +
                    "     color NUMERIC NOT NULL,\n" +
                    "     serial TEXT NOT NULL,\n" +
                    "     pa_version_code NUMERIC NOT NULL,\n" +
                    "     pa_version_name TEXT NOT NULL,\n" +
                    "     fw_version TEXT NOT NULL,\n" +
                    "     ble_version TEXT,\n" +
                    "     hw_capabilities NUMERIC NOT NULL\n" +
                    ")\n"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

        public final ReadersStorage create(DatabaseWrapper databaseWrapper) {
            return new ReadersStorageImpl(databaseWrapper);
        }
    }
}

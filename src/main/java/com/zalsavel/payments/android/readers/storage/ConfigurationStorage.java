/*
 * Defines storage of reader configurations keyed by reader tag, together with the user id, user
 * info hash and API level they were obtained for. Companion acts as the database helper for the
 * configuration table and as the factory of the SQLite-backed implementation.
 */
package com.zalsavel.payments.android.readers.storage;

import android.database.sqlite.SQLiteDatabase;

import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration;

public interface ConfigurationStorage {
    Companion Companion = new Companion();

    /**
     * Store and get take the same four keys, and a stored row holds them beside the configuration
     * fields.
     */
    void store(String tag, String userId, String userInfoHash, int planetApiLevel, ReaderConfiguration configuration);

    ReaderConfiguration get(String tag, String userId, String userInfoHash, int planetApiLevel);

    final class Companion implements Storage.Helper {
        private Companion() {}

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The tag column is unique with ON CONFLICT REPLACE, so storing for a known tag
            // overwrites its single row instead of adding a second one.
            db.execSQL(
                    "CREATE TABLE configuration (\n" +
                    "     tag TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,\n" +
                    "     user_id TEXT NOT NULL,\n" +
                    "     user_info_hash TEXT NOT NULL,\n" +
                    "     planet_api_level NUMERIC NOT NULL,\n" +
                    "     update_time NUMERIC NOT NULL,\n" +
                    "     software_version TEXT NOT NULL,\n" +
                    "     firmware_version TEXT NOT NULL,\n" +
                    "     software_update NUMERIC NOT NULL,\n" +
                    "     pin_by_pass NUMERIC NOT NULL,\n" +
                    "     commands BLOB NOT NULL\n" +
                    ")\n"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading from any schema version below 3 drops the table and recreates it in the
            // current layout, discarding stored configurations; from version 3 on nothing changes.
            // For example, going from 2 to 4 rebuilds the table, while going from 3 to 4 keeps the
            // data.
            if (oldVersion < 3) {
                db.execSQL("DROP TABLE configuration");
                db.execSQL(
                        "CREATE TABLE configuration (\n" +
                        "     tag TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,\n" +
                        "     user_id TEXT NOT NULL,\n" +
                        "     user_info_hash TEXT NOT NULL,\n" +
                        "     planet_api_level NUMERIC NOT NULL,\n" +
                        "     update_time NUMERIC NOT NULL,\n" +
                        "     software_version TEXT NOT NULL,\n" +
                        "     firmware_version TEXT NOT NULL,\n" +
                        "     software_update NUMERIC NOT NULL,\n" +
                        "     pin_by_pass NUMERIC NOT NULL,\n" +
                        "     commands BLOB NOT NULL\n" +
                        ")\n"
                );
            }
        }

        public final ConfigurationStorage create(DatabaseWrapper databaseWrapper) {
            return new SqliteConfigurationStorage(databaseWrapper);
        }
    }
}

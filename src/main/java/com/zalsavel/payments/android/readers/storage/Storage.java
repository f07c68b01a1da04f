/*
 * Groups the four storages used for readers (update, encryption keys, readers and configuration)
 * behind one interface; Companion.create returns a database-backed instance for a context and
 * name.
 */
package com.zalsavel.payments.android.readers.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public interface Storage {
    Companion Companion = new Companion();

    UpdateStorage getUpdate();

    EncryptionKeysStorage getEncryptionKeys();

    ReadersStorage getReaders();

    ConfigurationStorage getConfiguration();

    /**
     * Lets each storage create and upgrade its own tables.
     */
    interface Helper {
        void onCreate(SQLiteDatabase db);

        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    final class Companion {
        private Companion() {}

        public final Storage create(Context context, String name) {
            return new StorageDatabase(context, name);
        }
    }
}

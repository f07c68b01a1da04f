/*
 * Opens the shared readers-data.db SQLite file and hands out four storage objects, each built on
 * first use. Readers and configuration storages each get a SQLiteDatabaseWrapper whose provider
 * calls getWritableDatabase on this helper. The first database operation therefore triggers
 * SQLiteOpenHelper's create or upgrade callbacks, which let each storage set up or migrate its own
 * tables. Encryption-key storage receives the context and the name given to the constructor, and
 * update storage receives only the context, so neither of those two touches this database.
 */
package com.zalsavel.payments.android.readers.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;
import kotlin.reflect.KProperty;

final class StorageDatabase extends SQLiteOpenHelper implements Storage {

    /**
     * This is not the database file name; it is passed only to EncryptionKeysStorage.create.
     */
    private final String name;
    private final Context context;

    /**
     * Provider for the readers Lazy; it runs on the first getReaders call.
     */
    final class ReadersStorageProvider extends Lambda implements Function0 {
        @Override
        public ReadersStorage invoke() {
            return ReadersStorage.Companion.create(new SQLiteDatabaseWrapper(new ReadersDatabaseAccessor(StorageDatabase.this)));
        }

        ReadersStorageProvider() {
            super(0);
        }
    }

    final class ConfigurationStorageProvider extends Lambda implements Function0 {
        @Override
        public ConfigurationStorage invoke() {
            return ConfigurationStorage.Companion.create(new SQLiteDatabaseWrapper(new ConfigurationDatabaseAccessor(StorageDatabase.this)));
        }

        ConfigurationStorageProvider() {
            super(0);
        }
    }

    /**
     * This provider reads the outer context and name fields, which the constructor has set before
     * any getter can run it.
     */
    final class EncryptionKeysStorageProvider extends Lambda implements Function0 {
        @Override
        public EncryptionKeysStorage invoke() {
            return EncryptionKeysStorage.Companion.create(context, name);
        }

        EncryptionKeysStorageProvider() {
            super(0);
        }
    }

    final class UpdateStorageProvider extends Lambda implements Function0 {
        @Override
        public UpdateStorage invoke() {
            return UpdateStorage.FACTORY.create(context);
        }

        UpdateStorageProvider() {
            super(0);
        }
    }

    /**
     * Kotlin's lazy(initializer) defaults to synchronized mode, so concurrent first calls still
     * build one instance.
     */
    private final Lazy updateStorage = LazyKt.lazy(new UpdateStorageProvider());

    private final Lazy readersStorage = LazyKt.lazy(new ReadersStorageProvider());

    private final Lazy configurationStorage = LazyKt.lazy(new ConfigurationStorageProvider());

    private final Lazy encryptionKeysStorage = LazyKt.lazy(new EncryptionKeysStorageProvider());


    public StorageDatabase(Context context, String name) {
        // The file name and schema version 3 are fixed; a file stored at version 2 makes
        // SQLiteOpenHelper call onUpgrade(db, 2, 3) on the next open.
        super(context, "readers-data.db", null, 3);
        this.context = context;
        this.name = name;
    }

    @Override
    public UpdateStorage getUpdate() {
        Lazy lazy = this.updateStorage;

        // Index 0 of PROPERTIES describes the update property; the returned value comes only from
        // the Lazy.
        KProperty property = PROPERTIES[0];
        return (UpdateStorage) lazy.getValue();
    }

    /**
     * Function reference to getWritableDatabase, bound to the given helper through the receiver
     * field; each invoke opens or reuses the writable database through SQLiteOpenHelper.
     */
    private class ReadersDatabaseAccessor extends FunctionReference implements Function0 {
        ReadersDatabaseAccessor(StorageDatabase database) {
            super(0, database);
        }

        @Override
        public SQLiteDatabase invoke() {
            return getDatabase();
        }

        public SQLiteDatabase getDatabase() {
            return ((StorageDatabase) receiver).getWritableDatabase();
        }

        /**
         * Name, owner and JVM signature describe the referenced method to Kotlin reflection; they
         * do not affect what invoke returns.
         */
        @Override
        public final String getName() {
            return "getWritableDatabase";
        }

        @Override
        public final KDeclarationContainer getOwner() {
            return Reflection.getOrCreateKotlinClass(StorageDatabase.class);
        }

        @Override
        public final String getSignature() {
            return "getWritableDatabase()Landroid/database/sqlite/SQLiteDatabase;";
        }

    }

    /**
     * Same body as ReadersDatabaseAccessor, used by the configuration storage provider.
     */
    private class ConfigurationDatabaseAccessor extends FunctionReference implements Function0 {
        ConfigurationDatabaseAccessor(StorageDatabase database) {
            super(0, database);
        }

        @Override
        public SQLiteDatabase invoke() {
            return getDatabase();
        }

        public SQLiteDatabase getDatabase() {
            return ((StorageDatabase) receiver).getWritableDatabase();
        }

        @Override
        public final String getName() {
            return "getWritableDatabase";
        }

        @Override
        public final KDeclarationContainer getOwner() {
            return Reflection.getOrCreateKotlinClass(StorageDatabase.class);
        }

        @Override
        public final String getSignature() {
            return "getWritableDatabase()Landroid/database/sqlite/SQLiteDatabase;";
        }

    }

    /**
     * SQLiteOpenHelper calls this only when the file has no schema yet, inside a transaction it
     * opens; readers tables are created before configuration tables.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        ReadersStorage.Companion.onCreate(sqLiteDatabase);
        ConfigurationStorage.Companion.onCreate(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        ReadersStorage.Companion.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        ConfigurationStorage.Companion.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
    }

    @Override
    public ReadersStorage getReaders() {
        Lazy lazy = this.readersStorage;

        KProperty property = PROPERTIES[1];
        return (ReadersStorage) lazy.getValue();
    }

    @Override
    public ConfigurationStorage getConfiguration() {
        Lazy lazy = this.configurationStorage;

        KProperty property = PROPERTIES[2];
        return (ConfigurationStorage) lazy.getValue();
    }

    @Override
    public EncryptionKeysStorage getEncryptionKeys() {
        Lazy lazy = this.encryptionKeysStorage;

        // First access runs EncryptionKeysStorage.create with the stored context and name.
        KProperty property = PROPERTIES[3];
        return (EncryptionKeysStorage) lazy.getValue();
    }

    /**
     * Property descriptors in getter order: update, readers, configuration, encryptionKeys. The
     * getters index this array by position, so reordering it pairs them with the wrong descriptor.
     */
    static final KProperty[] PROPERTIES = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(StorageDatabase.class), "update", "getUpdate()Lcom/zalsavel/payments/android/readers/storage/UpdateStorage;")),
                                                          (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(StorageDatabase.class), "readers", "getReaders()Lcom/zalsavel/payments/android/readers/storage/ReadersStorage;")),
                                                          (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(StorageDatabase.class), "configuration", "getConfiguration()Lcom/zalsavel/payments/android/readers/storage/ConfigurationStorage;")),
                                                          (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(StorageDatabase.class), "encryptionKeys", "getEncryptionKeys()Lcom/zalsavel/payments/android/readers/storage/EncryptionKeysStorage;"))};
}

/*
 * Holds per-currency transaction settings, an idle timeout in milliseconds and a set of supported
 * reader names, and carries them through a Parcel. writeToParcel nests the map into Bundles: an
 * outer Bundle holds one inner Bundle per currency, and each inner Bundle maps config keys to
 * parcelable entries. It then writes the timeout and the reader names as a list. The Parcel
 * constructor reads these back in the same order, rebuilding LinkedHashMaps and matching each
 * outer key to a CurrencyId by name(). equals and hashCode cover all three fields.
 */
package com.zalsavel.android.auth.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class TransactionConfigImpl implements TransactionConfig {
    private final Map<CurrencyId, Map<String, TransactionConfigEntryImpl>> configByCurrency;
    private final long paymentSessionMaxIdleTimeMs;
    private final Set<String> supportedReaders;

    /**
     * The map and the set are stored as given, without a copy, so later changes by the caller show
     * through the getters.
     */
    public TransactionConfigImpl(Map<CurrencyId, ? extends Map<String, TransactionConfigEntryImpl>> configByCurrency, long paymentSessionMaxIdleTimeMs, Set<String> supportedReaders) {
        Intrinsics.checkParameterIsNotNull(configByCurrency, "configByCurrency");
        Intrinsics.checkParameterIsNotNull(supportedReaders, "supportedReaders");
        // The cast only drops the wildcard from the value type so that the map can be kept in the
        // field.
        this.configByCurrency = (Map<CurrencyId, Map<String, TransactionConfigEntryImpl>>) configByCurrency;
        this.paymentSessionMaxIdleTimeMs = paymentSessionMaxIdleTimeMs;
        this.supportedReaders = supportedReaders;
    }

    @Override
    public Map<CurrencyId, Map<String, TransactionConfigEntryImpl>> getConfigByCurrency() {
        return configByCurrency;
    }

    @Override
    public long getPaymentSessionMaxIdleTimeMs() {
        return paymentSessionMaxIdleTimeMs;
    }

    @Override
    public Set<String> getSupportedReaders() {
        return supportedReaders;
    }

    public TransactionConfigImpl(Parcel parcel) {
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        // Passing this class's loader lets the nested entry parcelables be resolved when the
        // Bundle is unpacked.
        Bundle bundle = parcel.readBundle(TransactionConfigImpl.class.getClassLoader());
        if (bundle == null) {
            // A missing outer Bundle throws NullPointerException rather than producing an empty
            // config.
            Intrinsics.throwNpe();
        }
        Set<String> key = bundle.keySet();
        Intrinsics.checkExpressionValueIsNotNull(key, "keySet()");
        // Capacity follows the key count. mapCapacity adds a third for the load factor and
        // coerceAtLeast raises it to at least 16. Thirty currencies give 30 + 10 = 40, while three
        // still get 16.
        Map<CurrencyId, Map<String, TransactionConfigEntryImpl>> byCurrency = new LinkedHashMap<>(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(key, 10)), 16));
        for (String currencyKey : key) {
            // Each top-level key is the name of a CurrencyId
            CurrencyId currencyId = null;
            // A linear search compares each constant's name() with the key. A key that matches no
            // CurrencyId fails the whole read with the NoSuchElementException below.
            for (CurrencyId candidate : CurrencyId.values()) {
                if (Intrinsics.areEqual(candidate.name(), currencyKey)) {
                    currencyId = candidate;
                    break;
                }
            }
            if (currencyId == null) {
                throw new NoSuchElementException("Array contains no element matching the predicate.");
            }
            Bundle currencyBundle = bundle.getBundle(currencyKey);
            if (currencyBundle == null) {
                // A currency key whose value is not a Bundle, or is missing, ends the read with
                // NullPointerException.
                Intrinsics.throwNpe();
            }
            Set<String> configKeys = currencyBundle.keySet();
            Intrinsics.checkExpressionValueIsNotNull(configKeys, "bundle.keySet()");
            Map<String, TransactionConfigEntryImpl> entries = new LinkedHashMap<>(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(configKeys, 10)), 16));
            for (String configKey : configKeys) {
                // A null value throws, and a parcelable of another type fails the cast to
                // TransactionConfigEntryImpl with ClassCastException.
                Parcelable parcelable = currencyBundle.getParcelable(configKey);
                if (parcelable == null) {
                    Intrinsics.throwNpe();
                }
                entries.put(configKey, (TransactionConfigEntryImpl) parcelable);
            }
            // The Pair only groups the currency with its entry map before insertion. Bundle keys
            // are unique, so each currency is put once.
            Pair<CurrencyId, Map<String, TransactionConfigEntryImpl>> pair = TuplesKt.to(currencyId, entries);
            byCurrency.put(pair.getFirst(), pair.getSecond());
        }
        // The timeout and reader list follow the Bundle, matching the write order. Reading them
        // earlier would misalign every later read.
        final long readLong = parcel.readLong();
        ArrayList<String> readString = parcel.createStringArrayList();
        if (readString == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(readString, "parcel.createStringArrayList()!!");
        this.configByCurrency = byCurrency;
        this.paymentSessionMaxIdleTimeMs = readLong;
        // Turning the list into a set removes any duplicate reader names.
        this.supportedReaders = CollectionsKt.toSet(readString);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        // One nested bundle of entries per currency
        Bundle bundle = new Bundle();
        // Iterating entrySet yields every currency and its config map in the map's own order.
        for (Map.Entry<CurrencyId, Map<String, TransactionConfigEntryImpl>> entry : getConfigByCurrency().entrySet()) {
            CurrencyId currentCurrency = entry.getKey();
            Map<String, TransactionConfigEntryImpl> config = entry.getValue();
            // The reader matches this string against CurrencyId name() values, so for a round trip
            // to succeed toString must return the constant's name.
            String serializedCurrency = currentCurrency.toString();
            Bundle currencyBundle = new Bundle();
            for (Map.Entry<String, TransactionConfigEntryImpl> configEntry : config.entrySet()) {
                // Each entry is stored under its config key. On read, the inner Bundle's key set
                // becomes the keys of the rebuilt map.
                currencyBundle.putParcelable(configEntry.getKey(), configEntry.getValue());
            }
            bundle.putBundle(serializedCurrency, currencyBundle);
        }
        parcel.writeBundle(bundle);
        parcel.writeLong(getPaymentSessionMaxIdleTimeMs());
        // Parcel has no set writer, so the set goes out as a list in the set's iteration order and
        // is turned back into a set on read.
        parcel.writeStringList(CollectionsKt.toList(getSupportedReaders()));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TransactionConfigImpl ?
                Intrinsics.areEqual(((TransactionConfigImpl) other).getConfigByCurrency(), getConfigByCurrency()) &&
                        ((TransactionConfigImpl) other).getPaymentSessionMaxIdleTimeMs() == getPaymentSessionMaxIdleTimeMs() &&
                        Intrinsics.areEqual(((TransactionConfigImpl) other).getSupportedReaders(), getSupportedReaders())
                        : false;
    }

    @Override
    public int hashCode() {
        // The primitive timeout is boxed for Objects.hash, so equal configs hash alike as long as
        // their maps and sets do.
        return Objects.hash(getConfigByCurrency(), getPaymentSessionMaxIdleTimeMs(), getSupportedReaders());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final class CREATOR implements Parcelable.Creator<TransactionConfigImpl> {
        private CREATOR() {
        }

        public CREATOR(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public TransactionConfigImpl createFromParcel(Parcel parcel) {
            Intrinsics.checkParameterIsNotNull(parcel, "parcel");
            return new TransactionConfigImpl(parcel);
        }

        @Override
        public TransactionConfigImpl[] newArray(int size) {
            return new TransactionConfigImpl[size];
        }
    }

    /**
     * Android looks up this static field by name to rebuild TransactionConfigImpl instances.
     */
    public static final CREATOR CREATOR = new CREATOR(null);
}

/*
 * Immutable scan filter made of a scanner type plus an optional service UUID and device address,
 * built through Builder. match() accepts a scan result only if it advertises the service and has
 * the address, and each check is skipped when its field is null. The type takes no part in
 * matching. equals and hashCode use all three fields, so settings built from the same values
 * compare equal.
 */
package com.zalsavel.payments.android.bluetooth;

import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

/**
 * Scanner settings.
 */
public final class ScannerSettings {

    private ScannerSettings(ScannerType type, UUID service, String address) {
        this.type = type;
        this.service = service;
        this.address = address;
    }

    private final ScannerType type;

    public final ScannerType getType() {
        return type;
    }

    private final UUID service;

    public final UUID getService() {
        return service;
    }

    private final String address;

    public final String getAddress() {
        return address;
    }

    public final boolean match(ScanResult scanResult) {
        if (service != null && !scanResult.getServices().contains(service)) {
            return false;
        }

        // Exact, case-sensitive string comparison, so "aa:bb" does not match "AA:BB".
        if (address != null && !address.equals(scanResult.getAddress())) {
            return false;
        }

        return true;
    }

    @Override
    @SuppressWarnings("EqualsReplaceableByObjectsCall")
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other != null && other instanceof ScannerSettings) {
                return type == ((ScannerSettings) other).type &&
                        Intrinsics.areEqual(service, ((ScannerSettings) other).service) &&
                        Intrinsics.areEqual(address, ((ScannerSettings) other).address);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // type is used without a null check, so settings need a non-null type to be hashed.
        int result = type.hashCode();
        result = 31 * result + (service != null ? service.hashCode() : 0);
        result = 31 * result + (address != null ? address.hashCode() : 0);

        return result;
    }

    /**
     * Fields left unset stay null, so new Builder(type).build() yields settings that match every
     * scan result.
     */
    public static final class Builder {
        private UUID service;
        private String address;
        private final ScannerType type;

        public Builder(ScannerType type) {
            this.type = type;
        }

        public final Builder service(UUID service) {
            this.service = service;
            return this;
        }

        public final Builder address(String address) {
            this.address = address;
            return this;
        }

        public final ScannerSettings build() {
            return new ScannerSettings(type, service, address);
        }

    }

}

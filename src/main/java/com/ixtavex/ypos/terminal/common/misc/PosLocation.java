/*
 * Geographic point with an optional address text. The SerializedName annotations fix the JSON keys
 * Gson uses for each field.
 */
package com.ixtavex.ypos.terminal.common.misc;

import android.location.Location;

public class PosLocation {
    @com.google.gson.annotations.SerializedName("longitude") public double longitude;
    @com.google.gson.annotations.SerializedName("latitude") public double latitude;
    @com.google.gson.annotations.SerializedName("addressDescription") public String addressDescription;

    /**
     * Copies only the coordinates, so addressDescription starts out null.
     */
    public PosLocation(Location location) {
        longitude = location.getLongitude();
        latitude = location.getLatitude();
    }

    /**
     * Takes latitude first, although the fields declare longitude first.
     */
    public PosLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "PosLocation{" +
                "longitude=" + longitude +
                ", latitude=" + latitude +
                ", addressDescription='" + addressDescription + '\'' +
                '}';
    }

    /**
     * Double.compare makes NaN equal to NaN but 0.0 unequal to -0.0. Two points with the same
     * coordinates but different address text are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PosLocation that = (PosLocation)o;

        if (Double.compare(that.longitude, longitude) != 0) return false;
        if (Double.compare(that.latitude, latitude) != 0) return false;
        return addressDescription != null ? addressDescription.equals(that.addressDescription) : that.addressDescription == null;
    }

    /**
     * Hashes the same bit patterns (doubleToLongBits) that equals compares, which keeps the two
     * consistent.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(longitude);
        result = (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(latitude);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        result = 31 * result + (addressDescription != null ? addressDescription.hashCode() : 0);
        return result;
    }

}

/*
 * Holds a latitude and longitude pair, both of which may be null.
 */
package com.ixtavex.ypos.terminal.core.models;

public class StoreCoordinate {
    public Double latitude;
    public Double longitude;
    public StoreCoordinate(){}
}

/*
 * Request body naming how many loyalty points to spend.
 */
package com.ixtavex.ypos.terminal.core.models;

public class UsePointsRequest {
    public int numberOfPoints;

    public UsePointsRequest(int numberOfPoints) {
        this.numberOfPoints = numberOfPoints;
    }
}

/*
 * Implements the customer display adapter for API 1.0 by forwarding backlight, clear and line
 * calls to one CFD object created in the constructor.
 */
package com.jalmetro.miami.testapp.apiadapter;

import com.jalmetro.paypoint.register.cfd.CFD;

/**
 * This is adapter for the Customer Facing Display for API 1.0.
 */
public class CfdAdapter1_0 implements CfdAdapter {

    private CFD cfd;

    CfdAdapter1_0() {
        cfd = new CFD();
    }


    @Override
    public void cfdSetBacklight(boolean backlight) {
        cfd.setBacklight(backlight);
    }

    @Override
    public void cfdClear() {
        cfd.clearDisplay();
    }

    @Override
    public void cfdSetLine(int line, String msg) {
        // Only 1 selects the first line; any other value, such as 0 or 3, writes the second line.
        if(line == 1) {
            cfd.setLine1(msg);
        }else{
            cfd.setLine2(msg);
        }

    }
}

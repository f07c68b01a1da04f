/*
 * Payment option whose isEnabled check returns true unconditionally.
 */
package com.ixtavex.ypos.terminal.hardware;

public class AlwaysAvailableDevice implements PaymentOptions
{
    @Override
    public boolean isEnabled()
    {
        return true;
    }
}

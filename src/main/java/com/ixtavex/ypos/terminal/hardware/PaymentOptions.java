/*
 * Deprecated interface that reports whether payment options are enabled.
 */
package com.ixtavex.ypos.terminal.hardware;

@Deprecated
public interface PaymentOptions
{
	boolean isEnabled();
}

/*
 * Device contract with one asynchronous call that opens the cash drawer.
 */
package com.ixtavex.ypos.terminal.hardware;

import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;

import rx.Single;

public interface CashDrawer extends HardwareDevice
{
	Single<Object> openCashDrawer(ThrowableMapper tm);
}

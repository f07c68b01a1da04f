/*
 * Common contract for every device that HardwareRegister lists and selects. A device reports an id
 * and display name, can be hidden per server endpoint, and can load itself from a saved id. It may
 * hand back another instance when the user selects it, offers warm-up and test as rx Singles, and
 * can claim activity results.
 */
package com.ixtavex.ypos.terminal.hardware;

import android.app.Activity;
import android.content.Intent;

import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister.DeviceType;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;

import rx.Single;

public interface HardwareDevice {

	void openConfiguration(BaseActivity activity);

	boolean isConfigurable();

	String getDisplayname();

	HardwareDevice tryLoad(String id, DeviceType type);

	HardwareDevice onUserSelect();

	Single<Object> test(ThrowableMapper tm, DeviceType hrType);

	Single<Object> warmUp();

	boolean isHidden(ServerEndpoints.Endpoint selected);

	String getId();

	boolean onActivityResult(int requestCode, int resultCode, Activity activity, Intent data);
}

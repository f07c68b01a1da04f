/*
 * Stands in for a physical cash drawer by asking the user to confirm each opening in a dialog. In
 * beta builds, the shared instance registers itself with HardwareRegister when the class is
 * initialized. openCashDrawer and test both return a Single that shows a confirm dialog over the
 * current activity on the UI thread. That Single succeeds with an empty string on confirm, or
 * fails with PosFailThrowable on the other button. Nothing needs warming up, loading or
 * configuring, so those methods return fixed values.
 */
package com.ixtavex.ypos.terminal.hardware

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.core.ServerEndpoints
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import rx.Single
import rx.functions.Action0

class AlertCashDrawer : CashDrawer {

    companion object {
        private val INSTANCE = AlertCashDrawer()

        init {
            if (BuildFlags.isBetaEnabled()) {
                HardwareRegister.registerCashDrawer(INSTANCE)
            }
        }
    }

    /**
     * Returns the object it is called on, so it yields INSTANCE only when called on INSTANCE.
     */
    fun getInstance() = this

    override fun onUserSelect(): HardwareDevice = this

    override fun warmUp(): Single<Any> {
        return Single.just("")
    }

    override fun openCashDrawer(throwableMapper: ThrowableMapper): Single<Any> {
        return Single.create<Any> { emitter ->
            ThreadUtils.runOnUiThread(Runnable {
                // Read inside the UI-thread runnable, so the dialog attaches to whichever activity
                // is current when the runnable runs, not when the Single was built.
                val activity = Application.getInstance().currentActivity
                // Each button completes the Single once: confirm emits success, and the other
                // listener emits the error.
                AlertDialogHelper.showConfirmDialog(activity, DeviceUtils.getString(R.string.cash_drawer_wants_to_open), Action0 {
                    emitter.onSuccess("")
                }, DialogInterface.OnClickListener { _, _ ->
                    emitter.onError(PosFailThrowable("Cash drawer operation failed"))
                })
            })
        }
    }

    override fun test(throwableMapper: ThrowableMapper, deviceType: HardwareRegister.DeviceType): Single<Any> {
        return openCashDrawer(throwableMapper);
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity, data: Intent): Boolean {
        return false
    }

    override fun isConfigurable(): Boolean = false

    override fun openConfiguration(activity: BaseActivity) {}

    override fun getId(): String {
        return "ALERT_CASH_DRAWER"
    }

    override fun getDisplayname(): String {
        return "Alert Cash Drawer"
    }

    override fun tryLoad(deviceClass: String, deviceType: HardwareRegister.DeviceType): HardwareDevice? {
        return null
    }

    override fun isHidden(endpoint: ServerEndpoints.Endpoint): Boolean {
        // Hidden only in non-beta builds when the selected endpoint's id is neither 5 nor 1.
        return !BuildFlags.isBetaEnabled() && ServerEndpoints.getSelected().id != 5
                && ServerEndpoints.getSelected().id != 1
    }
}

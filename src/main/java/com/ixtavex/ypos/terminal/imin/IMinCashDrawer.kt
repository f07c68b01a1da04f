/*
 * Exposes the iMin terminal's built-in cash drawer as a CashDrawer and registers one shared
 * instance with HardwareRegister when the class is initialized. Opening runs through a lazy Single
 * that makes one SDK call and then reports success, and testing reuses that same path. Loading,
 * warm-up, configuration and activity results need no work here.
 */
package com.ixtavex.ypos.terminal.imin

import android.app.Activity
import android.content.Intent
import com.imin.library.IminSDKManager
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.core.ServerEndpoints
import com.ixtavex.ypos.terminal.hardware.CashDrawer
import com.ixtavex.ypos.terminal.hardware.HardwareDevice
import com.ixtavex.ypos.terminal.hardware.HardwareRegister
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import rx.Single
import rx.SingleSubscriber

class IMinCashDrawer : CashDrawer {
    companion object {
        const val LOG_TAG = "IMinCashDrawer"

        /**
         * Created in the companion so that this instance is the one registered below.
         */
        private val instance = IMinCashDrawer()

        init {
            HardwareRegister.registerCashDrawer(instance)
        }
    }

    /**
     * Runs the SDK call synchronously on whichever thread subscribes, since no scheduler is
     * applied; each subscription opens the drawer again.
     */
    private object OpenDrawerAction : Single.OnSubscribe<Any> {

        override fun call(subscriber: SingleSubscriber<in Any>) {
            openDrawerSync(subscriber)
        }

        private fun openDrawerSync(subscriber: SingleSubscriber<in Any>) {
            IminSDKManager.opencashBox()

            // Success is signalled only after opencashBox returns, with true as the value.
            subscriber.onSuccess(true)
        }
    }

    override fun tryLoad(id: String?, deviceType: HardwareRegister.DeviceType?): HardwareDevice? {
        // No device is produced from an id or type here.
        return null
    }

    override fun warmUp(): Single<Any> {
        return Single.just("")
    }

    override fun openCashDrawer(retryHandler: ThrowableMapper?): Single<Any> {
        // Nothing happens until subscription, so callers choose when and on which thread the
        // drawer opens.
        return Single.create(OpenDrawerAction)
    }

    override fun test(retryHandler: ThrowableMapper?, deviceType: HardwareRegister.DeviceType?): Single<Any> {
        // a test simply opens the drawer
        return openCashDrawer(retryHandler)
    }

    override fun getDisplayname(): String {
        return "IMin"
    }

    override fun getId(): String {
        return "IMIN_CASH_DRAWER"
    }

    override fun openConfiguration(activity: BaseActivity?) {

    }

    override fun isHidden(endpoint: ServerEndpoints.Endpoint?): Boolean {
        return false
    }

    override fun isConfigurable(): Boolean {
        return false
    }

    fun getDebugInfo(): String? {
        return null
    }

    override fun onUserSelect(): IMinCashDrawer {
        return this
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity?, data: Intent?): Boolean {
        return false
    }
}

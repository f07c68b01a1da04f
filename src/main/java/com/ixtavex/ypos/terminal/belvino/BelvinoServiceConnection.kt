/*
 * Holds bindings to Belvino's business and session services and exposes their interfaces as public
 * nullable fields. connectAsSingle keeps one pending subscriber, fails any earlier one, and clears
 * it after it ends only if it is still current. connect binds both services through the
 * application context. If the business service disconnects, its field is cleared and a pending
 * subscriber fails. The session connection only sets and clears its own field.
 */
package com.ixtavex.ypos.terminal.belvino

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import co.belvino.os.model.Intents
import co.belvino.os.services.v1.IBelvinoBusinessService
import co.belvino.os.services.v1.IBelvinoSessionService
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import rx.Single
import rx.SingleSubscriber
import rx.functions.Action0

/**
 * Binds two services: the business service through this object and the session service through
 * belvinoSessionConnection. Only the business-service callback completes connectAsSingle.
 */
class BelvinoServiceConnection : ServiceConnection {
    private val LOG_TAG = "BelvinoServiceConnection"

    /**
     * Set only by the session callback. A successful connectAsSingle does not wait for it, so it
     * can still be null and callers must check.
     */
    var belvinoSessionService: IBelvinoSessionService? = null
    var belvinoBusinessService: IBelvinoBusinessService? = null
    /**
     * The single pending connectAsSingle subscriber, completed by the business-service callbacks
     * or a bind failure.
     */
    private var currentSubscriber: SingleSubscriber<in Any>? = null

    private val belvinoSessionConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            belvinoSessionService = IBelvinoSessionService.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            belvinoSessionService = null
        }
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        AppLogger.logInfo(LOG_TAG, "onServiceConnected")
        belvinoBusinessService = IBelvinoBusinessService.Stub.asInterface(binder)

        // Delivers success only to a subscriber that is still listening, then drops it.
        currentSubscriber?.let {
            if (!it.isUnsubscribed) {
                it.onSuccess(true)
            }
            currentSubscriber = null
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        AppLogger.logInfo(LOG_TAG, "onServiceDisconnected")
        belvinoBusinessService = null
        // Clearing the failed subscriber is left to doAfterTerminate in connectAsSingle.
        currentSubscriber?.onError(PosFailThrowable("BelvinoBusinessServiceConnection onServiceDisconnected"))
    }

    fun connectAsSingle(): Single<Any> {
        var subscriber: SingleSubscriber<in Any>? = null
        return Single.create<Any> { sub ->
            currentSubscriber?.onError(PosFailThrowable("connectAsSingle called again"))
            currentSubscriber = sub
            subscriber = sub
            connect()
        }.doAfterTerminate(Action0 {
            // Compares by reference, so a subscriber that replaced this one is not cleared.
            if (currentSubscriber === subscriber) {
                currentSubscriber = null
            }
        })
    }

    private fun connect() {
        // Both binds are attempted only while the business service is unbound.
        if (belvinoBusinessService == null) {
            if (Application.getInstance().applicationContext.bindService(Intents.getComponentIntent(Intents.COMPONENT_BELVINO_BUSINESS_SERVICE),
                            this, Context.BIND_AUTO_CREATE)) {
                AppLogger.logInfo(LOG_TAG, "Service bind success")
            } else {
                // The session bind is still attempted after this failure, and a failed session
                // bind is not reported to the subscriber.
                currentSubscriber?.onError(PosFailThrowable("BelvinoBusinessService bind failed"))
            }

            if (Application.getInstance().applicationContext.bindService(Intents.getComponentIntent(Intents.COMPONENT_BELVINO_SESSION_SERVICE),
                            belvinoSessionConnection, Context.BIND_AUTO_CREATE)) {
                AppLogger.logInfo(LOG_TAG, "Service bind success")
            }
        } else {
            // When the business service is already bound, the subscriber completes at once,
            // without rebinding and without checking the session service.
            currentSubscriber?.onSuccess(true)
        }
    }
}

/*
 * Sends failure reports to a Castle server in the background. One lazily created client builds its
 * Retrofit API once. reportPsFail gathers session, terminal and store details into a
 * ReportPsFailRequest, posts it on an IO thread, and passes the outcome to ReportSuccessLogger or
 * ReportErrorLogger. Callers get nothing back and never see errors.
 */
package com.ixtavex.ypos.terminal.castle

import android.util.Base64
import com.ixtavex.ypos.terminal.auth.PosAccount
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.util.Clock
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.common.util.MainThreadRunner
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Observable
import rx.schedulers.Schedulers

class CastleClient {

    private val api: CastleApi

    init {
        // Every Castle request gets a JSON Content-Type from JsonContentInterceptor. The
        // CASTLE_BASE_URL setting points the reports at another server.
        api = Retrofit.Builder()
                .baseUrl(AppSettings.getStringSetting("CASTLE_BASE_URL", "https://castle-host.example:8001/castle/"))
                .client(MainThreadRunner.buildClient(JsonContentInterceptor))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(JsonUtils.getIdentityGson()))
                .build()
                .create(CastleApi::class.java)
    }

    fun reportPsFail(posFailThrowable: PosFailThrowable) {
        // posFail is read on the caller's thread; everything inside fromCallable runs later, on
        // the IO scheduler, once the chain is subscribed.
        val posFail = posFailThrowable.posFail
        // Errors thrown while building the request, for example by getErrorDescription, reach
        // ReportErrorLogger just like network errors do.
        Observable.fromCallable {
            val session = PosAccount.getSession()
            val credentials = session?.credentials
            val terminalInfo = credentials?.terminalInfo
            // A missing session, credentials or terminal info gives null fields instead of an
            // error: the terminal name then becomes "unknown" and the store name stays null.
            ReportPsFailRequest(
                    token = encodeDeviceId(),
                    failMessage = posFail.getErrorDescription(Application.getInstance()).displayText,
                    failType = posFail.type,
                    terminalName = terminalInfo?.nameSafe ?: "unknown",
                    storeName = credentials?.storeInfo?.nameSafe
            )
        }
                .flatMap { request -> api.reportPsFail(request).map { request } }
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { ReportSuccessLogger.logReported(it) },
                        { ReportErrorLogger.logError(it) }
                )
    }

    /**
     * The token is the Base64 of the device id string's bytes in the platform default charset; the
     * DEFAULT flag wraps long output and ends it with a newline.
     */
    private fun encodeDeviceId(): String {
        val deviceId = Clock.deviceId().toString()
        val bytes = deviceId.toByteArray()
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }

    companion object {

        private var instance: CastleClient? = null

        /**
         * The client is created on the first call; because the accessor is synchronized,
         * concurrent first calls share one client.
         */
        @Synchronized
        fun getInstance(): CastleClient {
            return instance ?: run {
                val client = CastleClient()
                this.instance = client
                client
            }
        }
    }

}

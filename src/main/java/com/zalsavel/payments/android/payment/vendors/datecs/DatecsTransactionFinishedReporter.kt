/*
 * Sends a finalize or abort report to the backend when a Datecs reader finishes a card
 * transaction, separately for each registered reader. The outer class keeps one observer per
 * reader tag. Each observer listens to network, login and reader state on the given events loop,
 * and folds the first two into a small State that records connectivity and whether the user is
 * logged in. A validated transaction with no signature, an uploaded signature or a decline then
 * triggers a request, but only while that State shows both a connection and a login. Responses and
 * failures are only logged.
 */
package com.zalsavel.payments.android.payment.vendors.datecs

import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.commons.network.Network
import com.zalsavel.android.commons.network.NetworkClient
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.commons.util.Platform
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.core.LocationInfo
import com.zalsavel.payments.android.payment.TransactionConfig
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.payment.TransactionReaderStates
import com.zalsavel.payments.android.payment.TransactionSignatureCollectorState
import com.zalsavel.payments.android.payment.TransactionValidatorState
import com.zalsavel.payments.android.payment.network.AbortRequest
import com.zalsavel.payments.android.payment.network.FinalizeRequest
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.ReaderStateManager
import java.io.IOException

/**
 * Implements ReaderStateManager so it can be registered per reader; the observer map is guarded by
 * this instance's monitor.
 */
internal class DatecsTransactionFinishedReporter(
  private val network: Network,
  private val appInfo: AppInfo,
  private val platform: Platform,
  private val locationInfo: LocationInfo,
  private val authState: com.zalsavel.android.commons.state.State<AuthState>,
  private val eventsLoop: EventsLoop
) : ReaderStateManager {

  /**
   * Keyed by reader tag and touched only inside synchronized(this), while each observer's own
   * register and unregister calls run outside the lock.
   */
  private val observers: MutableMap<String, ReaderStateObserver> = mutableMapOf()

  override fun register(tag: String, model: ReaderModel, reader: Reader) {
    when (model) {
      // Only these three Datecs models get an observer; any other model is ignored without error.
      ReaderModel.DatecsV1, ReaderModel.DatecsV2, ReaderModel.DatecsTouchV1 -> {
        synchronized(this@DatecsTransactionFinishedReporter) {
          // A second registration under the same tag throws rather than replacing the observer, so
          // a tag must be forgotten before it is reused.
          if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
          // The observer is stored in the map under the lock, then subscribed to its three sources
          // after the lock is released.
          ReaderStateObserver(
            tag,
            reader,
            network,
            appInfo,
            platform,
            locationInfo,
            authState
          ).also { observers[tag] = it }
        }.also { it.register(eventsLoop) }
      }
      else -> {}
    }

  }

  override fun forget(tag: String) {
    synchronized(this@DatecsTransactionFinishedReporter) {
      // Removal happens under the lock and unsubscribing happens afterwards; for an unknown tag
      // remove yields null and nothing is unsubscribed.
      observers.remove(tag)
    }?.unregister()
  }

  /**
   * Per-reader subscriber; its observer properties are initialised at construction, so they
   * already exist when register subscribes them.
   */
  private class ReaderStateObserver(tag: String,
                                    private val reader: Reader,
                                    private val network: Network,
                                    private val appInfo: AppInfo,
                                    private val platform: Platform,
                                    private val locationInfo: LocationInfo,
                                    private val authState: com.zalsavel.android.commons.state.State<AuthState>) {

    private val logger = DatecsTransactionFinishedReporterKt.getDatecsTransactionFinishedReporter(Log).get(tag)

    /**
     * Starts as online but not logged in, so no request is sent until a LOGGED_IN auth state
     * arrives.
     */
    internal val state = MutableState.create<State>(State.HasInternetConnection(isAuthorized = false))

    /**
     * unregister must remove the same three observer instances that are added here.
     */
    fun register(eventsLoop: EventsLoop) {
      network.state.addObserver(networkObserver, eventsLoop)
      authState.addObserver(authStateObserver, eventsLoop)
      reader.state.addObserver(readerStateObserver, eventsLoop)
    }

    fun unregister() {
      network.state.removeObserver(networkObserver)
      authState.removeObserver(authStateObserver)
      reader.state.removeObserver(readerStateObserver)
    }

    private val readerStateObserver = object : StateObserver<ReaderState> {
      override fun onNext(value: ReaderState) {
        // The handlers only send requests and the block returns the current State unchanged, so
        // reader states never alter the connectivity or login flags; reader states other than the
        // three listed fall through the when.
        state.update {
          when (value) {
            is TransactionValidatorState.Validated -> onTransactionValidated(it, value)
            is TransactionReaderStates.Declined -> onTransactionDeclined(it, value)
            is TransactionSignatureCollectorState.Uploaded -> onSignatureUploaded(it, value)
          }
          it
        }
      }
    }

    private val networkObserver = object : StateObserver<Network.State> {
      override fun onNext(value: Network.State) {
        // Unknown is treated like Disconnected, and the login flag is carried over into the new
        // variant.
        state.update {
          when (value) {
            is Network.State.Unknown,
            is Network.State.Disconnected ->
              State.HasNoInternetConnection(
                isAuthorized = it.isAuthorized
              )
            is Network.State.Connected ->
              State.HasInternetConnection(
                isAuthorized = it.isAuthorized
              )
          }
        }
      }
    }

    private val authStateObserver = object : StateObserver<AuthState> {
      override fun onNext(value: AuthState) {
        // Any auth value other than LOGGED_IN counts as not authorised.
        val isAuthorized = value == AuthState.LOGGED_IN
        state.update {
          // A repeated auth value keeps the same State object; a change rebuilds the current
          // connectivity variant with the new flag, e.g. HasNoInternetConnection(false) followed
          // by LOGGED_IN becomes HasNoInternetConnection(true).
          if (it.isAuthorized == isAuthorized) {
            it
          } else {
            when (it) {
              is State.HasNoInternetConnection -> State.HasNoInternetConnection(isAuthorized = isAuthorized)
              is State.HasInternetConnection -> State.HasInternetConnection(isAuthorized = isAuthorized)
            }
          }
        }
      }
    }

    /**
     * Shared by the abort and finalize requests; it only logs, so a failed report is not retried
     * here.
     */
    private val networkCallback = object : NetworkClient.Callback {
      override fun onFailure(e: IOException) {
        logger.e("Request failed", e)
      }

      override fun onResponse(response: NetworkClient.Response) {
        if (!response.isSuccessful) {
          logger.d("App <- Backend http code: ${response.code}")
        } else {
          response.body().also { body ->
            logger.d("App <- Backend ${body}")
          }
        }
      }
    }

    internal fun onTransactionValidated(state: State, value: TransactionValidatorState.Validated) {
      // When a signature is required the finalize report is left to onSignatureUploaded instead.
      if (value.payload.signatureRequired) return

      reportTransactionFinished(state, value.info, value.transactionConfig, value.transaction)
    }

    internal fun onSignatureUploaded(state: State, value: TransactionSignatureCollectorState.Uploaded) {
      reportTransactionFinished(state, value.info, value.transactionConfig, value.transaction)
    }

    internal fun onTransactionDeclined(state: State, value: TransactionReaderStates.Declined) {
      // Both checks read the State handed in by state.update, i.e. the value current when the
      // reader state arrived.
      val isOnline = state !is State.HasNoInternetConnection
      val isLoggedIn = state.isAuthorized

      if (!isOnline || !isLoggedIn) return

      // A decline without a transaction config has no network client to send through, so it is not
      // reported.
      val transactionConfig: TransactionConfig = value.transactionConfig ?: return

      // The abort request carries the decline reason's title, the reader identifier derived from
      // its model and capabilities, and the transaction's reference and local id.
      AbortRequest.FACTORY.create(appInfo, platform.info, locationInfo.lastKnown)
        .reason(value.reason.title)
        .identifier(value.info.model!!.identifier(value.info.capabilities))
        .reference(value.transaction.reference)
        .localId(value.transaction.id)
        .build()
        .also { request ->
          logger.d("App -> Backend [datecs/abort] $request")
          // The request goes through the transaction config's own network client; the injected
          // Network is used only for connectivity state.
          transactionConfig.networkClient!!.request("datecs/abort", request, networkCallback)
        }
    }

    /**
     * Shared by the validated and signature-uploaded paths; it applies the same online and login
     * gate as the abort path and sends the same fields minus the reason.
     */
    private fun reportTransactionFinished(
      state: State,
      info: CardReaderInfo,
      config: TransactionConfig,
      transaction: TransactionInfo
    ) {
      val isOnline = state !is State.HasNoInternetConnection
      val isLoggedIn = state.isAuthorized

      if (!isOnline || !isLoggedIn) return

      FinalizeRequest.FACTORY.create(appInfo, platform.info, locationInfo.lastKnown)
        .identifier(info.model!!.identifier(info.capabilities))
        .reference(transaction.reference)
        .localId(transaction.id)
        .build()
        .also { request ->
          logger.d("App -> Backend [datecs/finalize] $request")
          config.networkClient!!.request("datecs/finalize", request, networkCallback)
        }
    }

    /**
     * The two variants encode connectivity, and isAuthorized sits on the base so handlers can read
     * it without matching on the variant.
     */
    sealed class State(val isAuthorized: Boolean) {
      class HasNoInternetConnection(isAuthorized: Boolean) : State(isAuthorized)
      class HasInternetConnection(isAuthorized: Boolean) : State(isAuthorized)
    }

  }

}

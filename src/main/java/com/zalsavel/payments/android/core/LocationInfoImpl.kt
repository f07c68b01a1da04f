/*
 * Publishes whether location can be used (Enabled, Disabled, or Denied from Marshmallow on) as
 * observable state, and supplies a last known position. start() refreshes the state, registers
 * this receiver for location mode broadcasts and, from Marshmallow on, begins a self-rescheduling
 * 250 ms permission check; stop() undoes both, so each start needs one matching stop.
 * getLastKnown() tries cached GPS and then network fixes, and waits up to 3 s for a single fresh
 * update when the fix is missing or older than 30 minutes. LocationReceiver hands that update from
 * the main looper to the waiting thread through a shared lock.
 */
package com.zalsavel.payments.android.core

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.AndroidVersion
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.commons.util.PlatformClock
import com.zalsavel.android.commons.util.PlatformVersion
import java.util.concurrent.TimeUnit

internal class LocationInfoImpl(private val context: Context,
                                private val platformVersion: PlatformVersion,
                                private val clock: PlatformClock,
                                private val eventsLoop: EventsLoop) : BroadcastReceiver(), LocationInfoController {

    // Must be initialized before state, which reads the current state through it
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val state = MutableState.create(getCurrentState())

    override fun getState(): com.zalsavel.android.commons.state.State<LocationInfo.State> = state

    @get:SuppressLint("NewApi")
    private val isEnabled: Boolean
        get() {
            // From Pie on, the single system location switch decides; before that, location counts
            // as enabled if either the network or the GPS provider is on.
            return if (platformVersion.isAtLeast(AndroidVersion.Pie)) {
                locationManager.isLocationEnabled
            } else {
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            }
        }

    private var lastKnownLocation: LocationData? = null

    /**
     * A null from the system keeps the previous value, so once a location is obtained it is
     * returned until a newer one replaces it; it is never cleared.
     */
    override fun getLastKnown(): LocationData? {
        val systemLocation = getLastKnownLocationFromSystem()
        if (systemLocation != null) {
            lastKnownLocation = systemLocation
        }

        return lastKnownLocation
    }

    override fun start() {
        state.update { getCurrentState() }

        // unregisterReceiver in stop() throws if this receiver is not registered, so stop() must
        // follow a start().
        context.registerReceiver(this, IntentFilter(LocationManager.MODE_CHANGED_ACTION))

        if (platformVersion.isAtLeast(AndroidVersion.Marshmallow)) {
            // A permission change does not arrive as a mode broadcast, so it is picked up by
            // polling while started.
            schedulePermissionCheck(250, TimeUnit.MILLISECONDS)
        }
    }

    override fun stop() {
        context.unregisterReceiver(this)

        if (platformVersion.isAtLeast(AndroidVersion.Marshmallow)) {
            // Cancelling the shared tag ends the whole chain, because every reschedule reuses the
            // same tag.
            eventsLoop.cancel(LOCATION_PERMISSION_CHECK_TAG)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The intent's contents are ignored; the whole state is recomputed from permission and
        // enabled checks.
        state.update { getCurrentState() }
    }

    @get:SuppressLint("NewApi")
    private val isAllowed: Boolean
        get() {
            // Only fine location counts, so an app holding only coarse permission reports Denied.
            return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }

    private fun schedulePermissionCheck(delay: Long, timeUnit: TimeUnit) {
        // Each run schedules the next with the same delay, so checks repeat until stop() cancels
        // the tag.
        eventsLoop.schedule(LOCATION_PERMISSION_CHECK_TAG, delay, timeUnit) {
            state.update { getCurrentState() }
            schedulePermissionCheck(delay, timeUnit)
        }
    }

    @SuppressLint("MissingPermission")
    private fun getLastKnownLocationFromSystem(): LocationData? {
        try {
            LocationInfoKt.getLocation(Log).d("requesting last known location")

            // A GPS fix is preferred; if it is missing or stale, the network fix is used instead.
            // For example, a GPS fix from 40 minutes ago is dropped and the network fix is taken.
            var location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)

            if (location != null) {
                if (location.isNullOrOutdated) location = null
                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                }
            } else {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            }

            if (location.isNullOrOutdated) {
                // If no fresh fix arrives within the wait, the stale fix is kept rather than
                // returning null; null results only when both cached fixes are missing as well.
                location = requestLocationFromSystem() ?: location
            }

            if (location != null) {
                // Accuracy is truncated to two decimals, for example 12.3456 becomes 1234 and then
                // 12.34.
                return LocationData(longitude = location.longitude,
                        latitude = location.latitude,
                        accuracy = (location.accuracy * 100).toInt() / 100.0)
            }
        } catch (ex: SecurityException) {
            // Both failures return null, so getLastKnown() falls back to its earlier cached value.
            LocationInfoKt.getLocation(Log).w("Insufficient permission while getting location", ex)
        } catch (ex: RuntimeException) {
            LocationInfoKt.getLocation(Log).e("Error while getting location", ex)
        }

        return null
    }

    @SuppressLint("MissingPermission")
    private fun requestLocationFromSystem(): Location? {
        val receiver = LocationReceiver(clock)

        LocationInfoKt.getLocation(Log).d("requesting location from system")

        val criteria = Criteria()
        criteria.accuracy = Criteria.ACCURACY_FINE
        criteria.isBearingRequired = false
        criteria.isSpeedRequired = false
        criteria.isCostAllowed = false

        locationManager.requestSingleUpdate(criteria, receiver, Looper.getMainLooper())

        // Updates are removed once the wait ends, whether or not a location arrived.
        return receiver.awaitLocation(3000L).also { locationManager.removeUpdates(receiver) }
    }

    private fun getCurrentState(): LocationInfo.State {
        // Below Marshmallow no permission check is made, so Denied never results there.
        return if (platformVersion.isAtLeast(AndroidVersion.Marshmallow)) {
            if (isAllowed) {
                if (isEnabled) LocationInfo.State.Enabled.INSTANCE else LocationInfo.State.Disabled.INSTANCE
            } else LocationInfo.State.Denied.INSTANCE
        } else {
            if (isEnabled) LocationInfo.State.Enabled.INSTANCE else LocationInfo.State.Disabled.INSTANCE
        }
    }

    private val Location?.isNullOrOutdated: Boolean
        get() = this == null || (clock.timeNanos - this.elapsedRealtimeNanos) > TimeUnit.MINUTES.toNanos(30L)

    companion object {
        private const val LOCATION_PERMISSION_CHECK_TAG = "LOCATION_PERMISSION_CHECK_TAG"
    }

    private class LocationReceiver(private val clock: PlatformClock) : LocationListener {

        private val lock = Object()

        /**
         * Empty means no callback yet, and NoValue means a callback with a null location; both
         * make awaitLocation return null, but only Empty keeps it waiting.
         */
        private var lastValue: LocationValue = LocationValue.Empty

        override fun onLocationChanged(location: Location?) {
            LocationInfoKt.getLocation(Log).d("Location received $location")

            synchronized(lock) {
                lastValue = if (location == null) LocationValue.NoValue else LocationValue.Value(location)

                // Wakes the thread blocked in awaitLocation so it sees the new value at once
                // instead of sleeping out the timeout.
                lock.notifyAll()
            }
        }

        override fun onProviderDisabled(provider: String?) {
            // Do nothing
        }

        override fun onProviderEnabled(provider: String?) {
            // Do nothing
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            // Do nothing
        }

        fun awaitLocation(timeout: Long): Location? = synchronized(lock) {
            try {
                val startTime = clock.timeMillis

                // Rechecking the value and the elapsed time after every wake keeps a spurious
                // wakeup from ending the wait early.
                while (lastValue is LocationValue.Empty &&
                        (clock.timeMillis - startTime) < timeout) {
                    lock.wait(timeout)
                }

                (lastValue as? LocationValue.Value)?.location
            } catch (e: InterruptedException) {
                // An interrupted wait is treated as no location being available.
                null
            }
        }

        private sealed class LocationValue {
            object Empty : LocationValue()
            object NoValue : LocationValue()

            class Value(val location: Location) : LocationValue()
        }
    }
}

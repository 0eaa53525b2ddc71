/*
 * Wraps the platform location service to publish the latest accepted fix as a GpsInfo flow and the
 * receiver's permission, enable and satellite status as a GnssInfo flow. start() checks
 * permission, registers one listener for the gps and network providers plus a satellite callback
 * on the main looper, seeds state from last known locations and refreshes the GNSS flags; stop()
 * unregisters both. Every location, live or last known, goes through onNewLocation, which filters
 * it, derives speed and bearing, replaces the state and then notifies point listeners.
 */
package com.valbenex.app.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.valbenex.app.util.PermissionUtils

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Обёртка над LocationManager: текущая позиция, скорость, курс и состояние GNSS. */
class LocationTracker(private val context: Context) {

    private var locationManager: LocationManager? = null
    /**
     * Makes start() a no-op while registered; stop() clears it so a later start() registers again.
     */
    private var isStarted = false
    val started: Boolean get() = isStarted

    private val _state = MutableStateFlow(GpsInfo())
    val state: StateFlow<GpsInfo> = _state.asStateFlow()

    /** Подписчики на каждый принятый фикс. */
    private val pointListeners = CopyOnWriteArrayList<(GpsInfo) -> Unit>()
    /**
     * Listeners run synchronously on the delivering thread after the state flow is updated; the
     * copy-on-write list lets a listener be added during dispatch.
     */
    fun addPointListener(l: (GpsInfo) -> Unit) { pointListeners.add(l) }

  /**
   * GNSS satellites + GPS enabled flag
   */
  private val _gnss = MutableStateFlow(GnssInfo())
  val gnss: StateFlow<GnssInfo> = _gnss.asStateFlow()

  /**
   * Looks up the service itself instead of using the stored manager, so it also works before
   * start(); satellite counts are kept from the current value and only the three flags are
   * replaced, with a throwing enabled check read as disabled.
   */
  @SuppressLint("MissingPermission")
  fun refreshGnss() {
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    val cur = _gnss.value
    val hasPerm = PermissionUtils.hasLocationPermission(context)
    val hasGps = lm?.allProviders?.contains(LocationManager.GPS_PROVIDER) == true
    val enabled = runCatching { lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true }.getOrDefault(false)
    _gnss.value = cur.copy(permission = hasPerm, hasGps = hasGps, gpsEnabled = enabled)
  }

  @SuppressLint("MissingPermission")
  private val gnssCallback = object : GnssStatus.Callback() {
    // For example, 12 satellites of which 7 report usedInFix give satellitesVisible 12 and
    // satellitesUsed 7; statusKnown marks that at least one report has arrived.
    override fun onSatelliteStatusChanged(status: GnssStatus) {
      var used = 0
      for (i in 0 until status.satelliteCount) if (status.usedInFix(i)) used++
      _gnss.value = _gnss.value.copy(
        satellitesVisible = status.satelliteCount,
        satellitesUsed = used,
        statusKnown = true
      )
    }
  }

    @SuppressLint("MissingPermission")
    fun start() {
        if (isStarted) return
        if (!PermissionUtils.hasLocationPermission(context)) return
        // Each early return leaves isStarted false, so the caller can retry later.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        locationManager = lm
        // Регистрируем провайдеры gps и network, если они есть; последнюю известную
        // координату отдаём сразу.
        val providers = lm.allProviders
        // Each provider is wrapped separately so a failure with gps does not prevent network
        // registration.
        runCatching {
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper())
                lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { onNewLocation(it) }
            }
        }
        runCatching {
            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper())
                lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)?.let { onNewLocation(it) }
            }
        }
    runCatching {
      lm.registerGnssStatusCallback(gnssCallback, Handler(Looper.getMainLooper()))
    }
    refreshGnss()
        isStarted = true
    }

  @SuppressLint("MissingPermission")
  fun stop() {
    // The last GpsInfo and the previous position are not reset, so after a restart the first
    // displacement bearing is measured from the pre-stop position.
    locationManager?.removeUpdates(listener)
    runCatching { locationManager?.unregisterGnssStatusCallback(gnssCallback) }
    locationManager = null
    isStarted = false
  }

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) { onNewLocation(location) }
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    private var prevLat = 0.0
    private var prevLon = 0.0
    private var prevValid = false

    private fun onNewLocation(location: Location) {
        val prev = _state.value
        // Отбрасываем устаревшие фиксы.
        if (prev.hasFix && location.time < prev.timestampMs) return
        // Не-GPS фиксы отбрасываем, пока есть свежий фикс с точностью 0.1..50 м.
        val isGps = location.provider == LocationManager.GPS_PROVIDER
        val now = SystemClock.elapsedRealtime()
        // A fresh GPS fix 2 s old with accuracy 12 m drops this network fix; accuracy 0 (not
        // reported) or 80 m lets it through.
        if (!isGps && prev.isFresh(now)) {
            val a = prev.accuracyM
            if (a in 0.1f..50f) return
        }
        // Speed arrives in m/s, so 5 m/s becomes 18 km/h; a fix without speed keeps the previous
        // value.
        val speedKmh = if (location.hasSpeed()) location.speed * 3.6f else prev.speedKmh
        // Курс: нативный, если он есть и скорость > 8 км/ч, иначе считаем по смещению.
        var bearing: Float? = if (location.hasBearing() && speedKmh > 8f) location.bearing else null
        // Курс по смещению между двумя последовательными фиксами (если сдвиг > 5 м).
        if (bearing == null && prevValid && speedKmh > 8f) {
            val out = FloatArray(2)
            // out[0] receives the distance in metres and out[1] the initial bearing in -180..180,
            // which the next line maps so that -90 becomes 270.
            Location.distanceBetween(prevLat, prevLon, location.latitude, location.longitude, out)
            if (out[0] > 5f) bearing = ((out[1] + 360f) % 360f)
        }
        // Below 8 km/h the bearing stays null even if one was held before.
        if (bearing == null && speedKmh > 8f) bearing = prev.bearing // hold last
        // The previous position advances on every accepted fix, whether or not a bearing was
        // derived from it.
        prevLat = location.latitude
        prevLon = location.longitude
        prevValid = true
        // elapsedMs converts nanoseconds to milliseconds (5_000_000_000 ns gives 5000), falling
        // back to now when the fix carries no elapsed time.
        val newState = GpsInfo(
            latitude = location.latitude,
            longitude = location.longitude,
            speedKmh = speedKmh,
            hasFix = true,
            timestampMs = location.time,
            bearing = bearing,
            accuracyM = if (location.hasAccuracy()) location.accuracy else 0f,
            // Время фикса в elapsedRealtime (монотонные часы), а не в системном времени.
            elapsedMs = if (location.elapsedRealtimeNanos > 0L) location.elapsedRealtimeNanos / 1_000_000 else now,
        )
        _state.value = newState
        pointListeners.forEach {
            runCatching { it(newState) }
        }
    }

    companion object {
        /**
         * A zero minimum distance keeps updates arriving about once a second even when stationary.
         */
        private const val MIN_TIME_MS = 1_000L
        private const val MIN_DISTANCE_M = 0f
    }
}

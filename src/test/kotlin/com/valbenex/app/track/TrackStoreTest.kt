/*
 * Tests TrackStore building trips from fixes: close or inaccurate fixes are dropped, a long gap
 * starts a new trip, and a trip's point count, top speed and distance are summed. It also checks
 * GPX export into the phone's Downloads and deleting a trip.
 */
package com.valbenex.app.track

import com.valbenex.app.app
import com.valbenex.app.location.GpsInfo
import com.valbenex.stubs.PhoneDownloads
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TrackStoreTest {
    private fun fix(t: Long, lat: Double, speed: Float = 50f, acc: Float = 5f) =
        GpsInfo(lat, 37.6, speed, hasFix = true, timestampMs = t, accuracyM = acc)

    @Test fun buildsTripsFromFixesAndExportsGpx() {
        val store = TrackStore(app())
        val t0 = 1_700_000_000_000L
        // Five fixes 5 s apart, 0.0002° (about 22 m) apart, at 40 to 44 km/h, so the top speed is
        // 44.
        for (i in 0 until 5) store.onLocation(fix(t0 + i * 5_000L, 55.0 + i * 0.0002, speed = 40f + i))
        store.onLocation(fix(t0 + 26_000L, 55.0008))               // under 8 m and 15 s: dropped
        store.onLocation(fix(t0 + 27_000L, 55.5, acc = 100f))     // inaccurate: dropped
        store.onLocation(fix(t0 + 20 * 60_000L, 55.1))            // after a 10-minute gap: a new trip
        store.onLocation(fix(t0 + 20 * 60_000L + 5_000L, 55.1002))
        val trips = store.trips()
        assertEquals(2, trips.size)
        // trips() lists newest first, so the earlier trip is last.
        val first = trips.last()
        assertEquals(5, first.points)
        assertEquals(44, first.maxSpeedKmh)
        // Four 22.2 m steps make about 0.089 km.
        assertEquals(0.089, first.distanceKm, 0.003)

        PhoneDownloads.install()
        val path = store.exportGpx(app(), first.id)
        assertEquals("Download/ValbeNex/trip_${first.id}.gpx", path)
        val gpx = File(PhoneDownloads.ROOT, path!!).readText()
        // Matches latitudes 55.000000 to 55.000800, one for each of the five points.
        assertEquals(5, Regex("<trkpt lat=\"55\\.000[0-8]00\" lon=\"37\\.600000\">").findAll(gpx).count())
        assertTrue(gpx.trimEnd().endsWith("</gpx>"))

        store.delete(first.id)
        assertEquals(listOf(trips.first().id), store.trips().map { it.id })
    }
}

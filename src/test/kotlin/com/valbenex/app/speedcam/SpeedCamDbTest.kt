/*
 * Tests SpeedCamDb and SpeedCamWarner against a LocalServer that serves the Overpass endpoints set
 * in AppPrefs. A fix makes the database download the cameras around it. A later fix finds the
 * camera ahead and raises a visual alert. Other tests check that a failing first server falls back
 * to the second, that two failing servers leave an error text and no cameras, and that a truncated
 * stored area is downloaded again.
 */
package com.valbenex.app.speedcam

import com.valbenex.app.alerts.AlertCenter
import com.valbenex.app.alerts.AlertKind
import com.valbenex.app.app
import com.valbenex.app.data.AdasSettings
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.location.GpsInfo
import com.valbenex.app.resetSingletons
import com.valbenex.app.voice.VoicePlayer
import com.valbenex.stubs.LocalServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SpeedCamDbTest {
    private lateinit var server: LocalServer

    @Before fun setUp() {
        resetSingletons()
        server = LocalServer()
        // Points the app's server list at the local server so that no real network is used.
        AppPrefs.get(app()).overpassServers = server.overpassServers
    }

    @After fun stop() = server.close()

    /**
     * Waits up to 10 s for a value of this StateFlow that matches done, and returns that value.
     */
    private fun <T> StateFlow<T>.await(done: (T) -> Boolean) = runBlocking { withTimeout(10_000) { first(done) } }

    @Test fun areaIsDownloadedForTheCarAndACameraAheadIsWarned() {
        val prefs = AppPrefs.get(app()).apply { updateAdas { AdasSettings(speedCams = true, visual = true) } }
        val alerts = AlertCenter(prefs, VoicePlayer(app()))
        val warner = SpeedCamWarner(app(), prefs, alerts)
        // 222 m south of camera 1 (55.75, 37.61, 60 km/h), heading north
        val fix = GpsInfo(55.748, 37.61, speedKmh = 50f, hasFix = true, bearing = 0f, elapsedMs = 1L)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        warner.onLocation(fix)
        // the Moscow area only: St Petersburg's camera is outside it
        assertEquals(3, warner.dbState.await { it.cams > 0 || it.error.isNotEmpty() }.cams)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        // The second fix comes 6 s later, after the area has loaded, and it is the one that must
        // find the camera ahead.
        warner.onLocation(fix)
        val ahead = warner.state.await { it.ahead != null }.ahead!!
        assertEquals(60, ahead.maxSpeed)
        assertEquals(222.0, ahead.distanceM.toDouble(), 5.0)
        val alert = alerts.visual.await { it != null }!!
        assertEquals(AlertKind.SPEED_CAMERA to 60, alert.kind to alert.value)
        warner.stop()
    }

    @Test fun secondServerIsUsedWhenTheFirstFailsAndBothFailingIsReported() {
        // Requests to the first server fail, so the whole area has to come from the second.
        server.failing += "/overpass1/api/interpreter"
        val db = SpeedCamDb(app())
        db.camsNear(55.75, 37.61)
        val s = db.state.await { !it.downloading && (it.cams > 0 || it.error.isNotEmpty()) }
        assertEquals(3, s.cams)
        assertEquals("", s.error)
        // Of the three cameras, only camera 1 is near this point.
        assertEquals(listOf(1L), db.camsNear(55.75, 37.61).map { it.id })
        server.failing += "/overpass2/api/interpreter"
        db.refresh(59.93, 30.33)
        // With both servers failing, the error text carries the server's status code.
        assertEquals("сервер ответил 500", db.state.await { it.error.isNotEmpty() && !it.downloading }.error)
        assertTrue(db.camsNear(59.93, 30.33).isEmpty())
    }

    @Test fun aCutShortStoredAreaIsDownloadedAgain() {
        val dir = File(app().filesDir, "speedcams").apply { mkdirs() }
        // The stored area is cut off in the middle of its array, so it cannot be parsed and a
        // fresh download follows.
        File(dir, "area.json").writeText("{\"elements\":[")
        File(dir, "area.meta").writeText("55.75;37.61")
        val db = SpeedCamDb(app())
        db.camsNear(55.75, 37.61)
        assertEquals(3, db.state.await { !it.downloading && (it.cams > 0 || it.error.isNotEmpty()) }.cams)
    }
}

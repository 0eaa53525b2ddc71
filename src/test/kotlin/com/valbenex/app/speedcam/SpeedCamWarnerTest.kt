/*
 * Tests SpeedCamWarner on an area written straight to files, with voice and visual alerts enabled.
 * A fix at 80 km/h heading north is checked for the nearest camera ahead, the voice clips played
 * through VoicePlayer's SoundPool, and an overspeed alert. A second fix 2 s later must give only a
 * beep, with no second announcement.
 */
package com.valbenex.app.speedcam

import android.media.SoundPool
import androidx.test.core.app.ApplicationProvider
import com.valbenex.app.R
import com.valbenex.app.alerts.AlertCenter
import com.valbenex.app.alerts.AlertKind
import com.valbenex.app.data.AdasSettings
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.location.GpsInfo
import com.valbenex.app.voice.VoicePlayer
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SpeedCamWarnerTest {
    /**
     * Builds one Overpass node at longitude 37.0 with a speed_camera tag and the given limit.
     */
    private fun cam(id: Int, lat: Double, max: Int) =
        """{"type":"node","id":$id,"lat":$lat,"lon":37.0,"tags":{"highway":"speed_camera","maxspeed":"$max"}}"""

    @Test fun warnsOfNearestCameraAheadThenOfOverspeed() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        // The stored area: cameras 220 m and 440 m ahead (north) and one 440 m behind.
        File(ctx.filesDir, "speedcams").apply { mkdirs() }.let { dir ->
            File(dir, "area.json").writeText("""{"elements":[${cam(1, 55.002, 60)},${cam(2, 55.004, 90)},${cam(3, 54.996, 40)}]}""")
            File(dir, "area.meta").writeText("55.0;37.0")
        }
        val prefs = AppPrefs.get(ctx).apply { updateAdas { AdasSettings(speedCams = true, voice = true, visual = true) } }
        val voice = VoicePlayer(ctx)
        // Reads the private field pool by reflection so its shadow can report which sound
        // resources were played.
        val pool = shadowOf(VoicePlayer::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(voice) as SoundPool)
        val alerts = AlertCenter(prefs, voice)
        val warner = SpeedCamWarner(ctx, prefs, alerts)
        fun fix() = GpsInfo(55.0, 37.0, speedKmh = 80f, hasFix = true, bearing = 0f, elapsedMs = 1L)
        // Polls up to 100 × 20 ms = 2 s and returns quietly on timeout; the assertions after it do
        // the checking.
        fun await(done: () -> Boolean) { repeat(100) { if (done()) return; Thread.sleep(20) } }

        warner.onLocation(fix())
        await { pool.wasResourcePlayed(R.raw.voice_overspeed) }
        val ahead = warner.state.value.ahead!!
        assertEquals(60, ahead.maxSpeed)
        assertEquals(222.0, ahead.distanceM.toDouble(), 5.0)
        assertTrue(ahead.overspeed) // 80 > 60 + 10 within 400 m
        assertTrue(pool.wasResourcePlayed(R.raw.voice_cam_60))
        assertTrue(pool.wasResourcePlayed(R.raw.voice_overspeed))
        assertEquals(AlertKind.OVERSPEED, alerts.visual.value?.kind)
        // The next fix, within 6 s: the camera is not announced again, only a short beep.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        warner.onLocation(fix())
        await { pool.wasResourcePlayed(R.raw.beep_danger) }
        assertTrue(pool.wasResourcePlayed(R.raw.beep_danger))
        // The camera clip has still been played exactly once.
        assertEquals(1, pool.getResourcePlaybacks(R.raw.voice_cam_60).size)
        warner.stop()
    }
}

/*
 * Checks how AlertCenter turns a raise into sound and a visual alert for each AdasSettings mode.
 * It reads the SoundPool behind VoicePlayer through its Robolectric shadow, which records every
 * resource asked to play. Settings are changed through AppPrefs between raises, and the same
 * center picks up each change.
 */
package com.valbenex.app.alerts

import android.media.SoundPool
import androidx.test.core.app.ApplicationProvider
import com.valbenex.app.R
import com.valbenex.app.data.AdasSettings
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.voice.VoicePlayer
import com.valbenex.app.voice.VoicePrompt
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AlertCenterTest {
    /**
     * The context, prefs, player and center are created per test instance, and the center uses the
     * same player whose pool is inspected.
     */
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val prefs = AppPrefs.get(ctx)
    private val voice = VoicePlayer(ctx)
    private val center = AlertCenter(prefs, voice)

    /** What the player's SoundPool was asked to play. */
    private val pool: ShadowSoundPool = shadowOf(VoicePlayer::class.java.getDeclaredField("pool")
        .apply { isAccessible = true }.get(voice) as SoundPool)

    /**
     * The uptime clock starts 10 s in before any raise.
     */
    init { ShadowSystemClock.advanceBy(Duration.ofSeconds(10)) }

    @Test fun voiceModePlaysGivenOrOwnPromptAndShowsAlert() {
        prefs.updateAdas { AdasSettings(voice = true, visual = true) }
        // With voice on, the supplied limit prompt plays, and the alert carries the value 60 for
        // display.
        center.raise(AlertKind.SPEED_LIMIT, VoicePrompt.limit(60), value = 60, durationMs = 2_000)
        assertTrue(pool.wasResourcePlayed(R.raw.voice_limit_60))
        assertEquals(60, center.visual.value?.value)
        val first = center.visual.value!!
        // With no prompt given, the center plays the kind's own voice clip, and the new alert
        // replaces the old with a higher seq.
        center.raise(AlertKind.COLLISION, durationMs = 4_000)
        assertTrue(pool.wasResourcePlayed(R.raw.voice_collision))
        assertEquals(AlertKind.COLLISION, center.visual.value?.kind)
        assertTrue(center.visual.value!!.seq > first.seq)
    }

    @Test fun beepModeBeepsAndOffIsSilentWithoutVisual() {
        prefs.updateAdas { AdasSettings(beep = true) }
        // Beep mode plays the kind's beep and not its voice clip.
        center.raise(AlertKind.GO, durationMs = 5_000)
        assertTrue(pool.wasResourcePlayed(R.raw.beep_go))
        assertFalse(pool.wasResourcePlayed(R.raw.voice_go))
        // Default settings turn off both sound and visual, so the raise and soundOnly below must
        // produce neither.
        prefs.updateAdas { AdasSettings() }
        pool.clearPlayed()
        // The played list is cleared first, so only sounds from these two calls would count.
        center.raise(AlertKind.LOCKED, durationMs = 10_000L, holdMs = 3_000L)
        center.soundOnly(AlertKind.OVERSPEED, 1500)
        assertFalse(pool.wasResourcePlayed(R.raw.beep_lock) || pool.wasResourcePlayed(R.raw.voice_auto_locked)
            || pool.wasResourcePlayed(R.raw.beep_danger))
        assertNull(center.visual.value)
    }

    @Test fun soundOnlyBeepsAtMostOncePerDuration() {
        prefs.updateAdas { AdasSettings(voice = true, visual = true) }
        // Two soundOnly calls inside the 1500 ms window play beep_danger once. soundOnly beeps
        // even in voice mode and sets no visual alert.
        center.soundOnly(AlertKind.OVERSPEED, 1500)
        center.soundOnly(AlertKind.OVERSPEED, 1500)
        assertEquals(1, pool.getResourcePlaybacks(R.raw.beep_danger).size)
        assertFalse(pool.wasResourcePlayed(R.raw.voice_overspeed))
        assertNull(center.visual.value)
    }
}

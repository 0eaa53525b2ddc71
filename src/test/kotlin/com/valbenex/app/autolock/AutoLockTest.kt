/*
 * Checks that AutoLock reacts to an accelerometer jolt. The test registers a shadow accelerometer
 * and pushes readings straight to its listeners. A jolt asks the lock callback once, which answers
 * success through done, and a LOCKED visual alert follows. Further jolts inside the cooldown are
 * ignored.
 */
package com.valbenex.app.autolock

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import com.valbenex.app.alerts.AlertCenter
import com.valbenex.app.alerts.AlertKind
import com.valbenex.app.data.AdasSettings
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.voice.VoicePlayer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AutoLockTest {
    @Test fun accelerometerSpikeLocksClipAndRaisesLocked() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val sensors = shadowOf(ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // The sensor must be added to the shadow SensorManager before AutoLock registers with it.
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }
        // The clock moves 60 s ahead before any reading.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        val prefs = AppPrefs.get(ctx).apply { updateAdas { AdasSettings(autoLock = true, visual = true) } }
        val alerts = AlertCenter(prefs, VoicePlayer(ctx))
        var asked = 0
        // The lock request only counts calls and reports success at once through done.
        val lock = AutoLock(ctx, prefs, alerts) { done -> asked++; done(true) }
        // sync applies the autoLock setting, which must happen before any reading can reach
        // AutoLock.
        lock.sync()
        fun shake(vararg v: Float) = sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, v).build())
        // Readings of about 9.8 m/s², gravity alone, ask for no lock.
        shake(0f, 0f, 9.8f); shake(0f, 0.3f, 9.8f) // gravity alone
        assertEquals(0, asked)
        // A 15 m/s² sideways reading, together with gravity, gives a magnitude of about 17.9 m/s²,
        // well beyond gravity alone.
        shake(15f, 0f, 9.8f) // about 1.5 g sideways
        shake(15f, 0f, 9.8f) // within the 30 s cooldown
        assertEquals(1, asked)
        assertEquals(AlertKind.LOCKED, alerts.visual.value?.kind)
    }
}

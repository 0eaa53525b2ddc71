package com.valbenex.app.autolock

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.util.Log
import com.valbenex.app.alerts.AlertCenter
import com.valbenex.app.alerts.AlertKind
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.location.GpsInfo
import kotlin.collections.ArrayDeque
import kotlin.math.sqrt

/**
 * Автоматическая защита (блокировка) ролика от перезаписи по двум триггерам:
 *  • удар: акселерометр даёт всплеск линейного ускорения выше порога;
 *  • резкое торможение: в недавней истории GPS-скорости скорость
 *    была высокой, а теперь сильно ниже.
 *
 * Сам ролик блокируется через переданный колбэк `lockClip`.
 */
class AutoLock(
    context: Context,
    private val prefs: AppPrefs,
    private val alerts: AlertCenter,
    /** Колбэк: заблокировать текущий ролик камеры. На вход —
     *  callback с фактическим результатом (заблокировали ли), чтобы
     *  не показывать алерт «заблокировано», если блокировка не удалась. */
    private val lockClip: ((onDone: (Boolean) -> Unit) -> Unit),
) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val accel = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    val hasAccelerometer: Boolean get() = accel != null

    private var registered = false

    // Скользящее окно по GPS-скорости для поиска резкого торможения.
    private val speedHistory = ArrayDeque<Pair<Long, Float>>()   // (elapsedMs, kmh)

    private var lastTriggerMs = 0L

    fun sync() {
        val shouldRun = prefs.adas.value.autoLock
        if (shouldRun && !registered && accel != null) {
            // A failed registration leaves registered false, so a later sync will try again.
            registered = sensorManager?.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME) ?: false
            // Resetting forces the next sample to reseed gravity instead of filtering against an
            // old orientation.
            gravityInit = false
            Log.i(TAG, "Акселерометр: ${if (registered) "подключен" else "не удалось"}")
        } else if (!shouldRun && registered) {
            sensorManager?.unregisterListener(this)
            registered = false
        }
    }

    // --- удар/перегрузка ---------------------------------------------------

    private val gravity = FloatArray(3)
    private var gravityInit = false

    /**
     * The first sample after registering only seeds the gravity estimate and never triggers, so a
     * stale filter state from an earlier session cannot look like an impact.
     */
    override fun onSensorChanged(event: SensorEvent) {
        val x = event.values[0]; val y = event.values[1]; val z = event.values[2]
        if (!gravityInit) {
            gravity[0] = x; gravity[1] = y; gravity[2] = z
            gravityInit = true
            return
        }
        // Низкочастотный фильтр выделяет гравитацию; остаток — линейное ускорение.
        val alpha = 0.02f
        gravity[0] += alpha * (x - gravity[0])
        gravity[1] += alpha * (y - gravity[1])
        gravity[2] += alpha * (z - gravity[2])
        val lx = x - gravity[0]; val ly = y - gravity[1]; val lz = z - gravity[2]
        // Dividing by standard gravity gives g units: a residual of 10.8 m/s² is about 1.1 g,
        // which is exactly the default threshold.
        val linearG = sqrt(lx * lx + ly * ly + lz * lz) / SensorManager.STANDARD_GRAVITY
        val cfg = prefs.adas.value
        // Sensitivity 1 and 3 pick the extremes; any other value, including 0 or out-of-range
        // numbers, falls back to the middle threshold.
        val impactThreshold = when (cfg.autoLockSensitivity) {
            1 -> 1.6f   // низкая чувствительность — только сильный удар
            3 -> 0.7f   // высокая чувствительность — достаточно небольшого пика
            else -> 1.1f
        }
        if (linearG > impactThreshold) {
            trigger("удар/рывок ${"%.1f".format(linearG)} g")
        }
    }

    // --- резкое торможение по GPS-скорости ---------------------------------

    fun onLocation(gps: GpsInfo) {
        val cfg = prefs.adas.value
        if (!cfg.autoLock || !gps.hasFix) return

        val t = gps.elapsedMs
        speedHistory.addLast(t to gps.speedKmh)
        // Only fixes from the last 2.5 s stay; the newest sample is always kept, so the deque is
        // never empty after this loop.
        while (speedHistory.isNotEmpty() && t - speedHistory.first().first > 2500L) {
            speedHistory.removeFirst()
        }
        // The maximum includes the current speed, so drop is never negative.
        val maxSpeed = speedHistory.maxOfOrNull { it.second } ?: return
        val drop = maxSpeed - gps.speedKmh

        // Порог падения скорости: чем чувствительнее, тем меньший спад
        // достаточен, чтобы считать это «резким торможением».
        val minDrop = when (cfg.autoLockSensitivity) {
            1 -> 40f    // низкая чувствительность — только очень резкое торможение
            3 -> 22f    // высокая чувствительность — достаточно меньшего спада
            else -> 30f
        }
        // Braking below 30 km/h never triggers. Example: 60 km/h then 35 km/h within 2.5 s is a 25
        // km/h drop, enough only at high sensitivity.
        if (maxSpeed >= 30f && drop >= minDrop) {
            // Clearing the history stops the same braking from matching again on the next fixes.
            speedHistory.clear()
            trigger("торможение ${maxSpeed.toInt()}→${gps.speedKmh.toInt()} км/ч")
        }
    }

    // --- общая логика триггера ---------------------------------------------

    private fun trigger(reason: String) {
        // Both triggers share this cooldown, so an impact and the braking that follows it lock at
        // most once per 30 s.
        val now = SystemClock.elapsedRealtime()
        if (now - lastTriggerMs < COOLDOWN_MS) return
        // The cooldown starts before the lock result is known, so a failed lock still suppresses
        // retries for 30 s.
        lastTriggerMs = now
        Log.i(TAG, "Автоблокировка: $reason")
        lockClip { ok ->
            if (ok) {
                alerts.raise(
                    kind = AlertKind.LOCKED,
                    durationMs = 10_000L, holdMs = 3_000L,
                )
            }
        }
    }

    fun stop() {
        // Unlike sync, this ignores the autoLock setting; a later sync can register again.
        if (registered) sensorManager?.unregisterListener(this)
        registered = false
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    companion object {
        private const val TAG = "ValbeNex-AutoLock"
        // минимальный интервал между двумя автоблокировками
        private const val COOLDOWN_MS = 30_000L
    }
}

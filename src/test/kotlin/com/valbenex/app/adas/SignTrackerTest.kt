/*
 * Tests SignTracker directly with synthetic SignHit lists. A sign is confirmed when a second
 * strong hit of the same class comes soon after the first, and update returns the events that
 * change. The restrictions in force are kept in state until an end sign, a distance or a time
 * limit clears them. The distance limit is used when the fix is fresh; otherwise a time limit
 * applies. Each call passes time, odometer, GPS freshness and the two per-kind switches.
 */
package com.valbenex.app.adas

import com.valbenex.app.adas.SignRecognizer.Companion.CLS_END_ALL
import com.valbenex.app.adas.SignRecognizer.Companion.CLS_NO_OVERTAKING
import com.valbenex.app.adas.SignTracker.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignTrackerTest {
    /**
     * The class index is looked up by name in the recognizer's class list, so the test follows
     * that list's order.
     */
    private val limit60 = SignRecognizer.CLASSES.indexOf("speed_60")
    /**
     * Only class and score vary; the other SignHit fields are fixed sample values.
     */
    private fun hit(cls: Int, score: Float = 0.9f) = SignHit(cls, score, 0.8f, 0.2f, 40)

    private fun SignTracker.see(cls: Int, ms: Long, odo: Double = 0.0, fresh: Boolean = true,
                                speed: Boolean = true, overtake: Boolean = true) =
        update(listOf(hit(cls)), ms, odo, fresh = fresh, speedSigns = speed, overtakeSigns = overtake)

    @Test fun confirmsOnRepeatedHitsAndEndsOnEndSign() {
        val t = SignTracker()
        // One hit is not enough. The second, 250 ms later, confirms the 60 limit and emits
        // Limit(60) once.
        assertEquals(emptyList<Event>(), t.see(limit60, 0))
        assertEquals(listOf(Event.Limit(60)), t.see(limit60, 250))
        assertEquals(emptyList<Event>(), t.see(limit60, 500)) // already in force
        // No overtaking follows the same two-hit rule, and both restrictions are then held
        // together in state.
        t.see(CLS_NO_OVERTAKING, 750)
        assertEquals(listOf(Event.NoOvertaking), t.see(CLS_NO_OVERTAKING, 1_000))
        assertEquals(SignState(60, true), t.state)
        assertTrue(t.hasRestriction)
        t.see(CLS_END_ALL, 1_250)
        // A confirmed end-all sign clears both restrictions, emitting LimitEnded before
        // OvertakeAllowed.
        assertEquals(listOf(Event.LimitEnded, Event.OvertakeAllowed), t.see(CLS_END_ALL, 1_500))
        assertFalse(t.hasRestriction)
    }

    @Test fun sparseOrWeakHitsAndDisabledSignsAreIgnored() {
        val t = SignTracker()
        // Two hits 2000 ms apart are too far apart to confirm.
        t.see(limit60, 0); assertEquals(emptyList<Event>(), t.see(limit60, 2_000))
        // A 0.3 score is too weak to count, so the state stays empty.
        t.update(listOf(hit(limit60, 0.3f)), 2_100, 0.0, fresh = true, speedSigns = true, overtakeSigns = true)
        assertEquals(SignState(), t.state)
        val off = SignTracker()
        // With a kind's switch off, its hits never confirm, even though they arrive 250 ms apart.
        off.see(limit60, 0, speed = false); off.see(CLS_NO_OVERTAKING, 0, overtake = false)
        assertEquals(emptyList<Event>(), off.see(limit60, 250, speed = false) + off.see(CLS_NO_OVERTAKING, 250, overtake = false))
        assertEquals(SignState(), off.state)
    }

    @Test fun restrictionExpiresByDistanceOrWithoutGpsByTime() {
        val byDistance = SignTracker()
        // The limit is confirmed with the odometer at 100 m.
        byDistance.see(limit60, 0); byDistance.see(limit60, 250, odo = 100.0)
        // With a fresh fix, time alone does not end the limit: at 600 s and 3000 m it still holds.
        // At 3200 m it is gone, so the distance cut-off lies between those two odometer readings.
        byDistance.update(emptyList(), 600_000, 3_000.0, fresh = true, speedSigns = true, overtakeSigns = true)
        assertEquals(60, byDistance.state.speedLimit) // parked for ten minutes: still in force
        byDistance.update(emptyList(), 601_000, 3_200.0, fresh = true, speedSigns = true, overtakeSigns = true)
        assertEquals(null, byDistance.state.speedLimit)
        val byTime = SignTracker()
        // Without a fresh fix the odometer is not relied on. The limit survives 200 s but not 400
        // s.
        byTime.see(limit60, 0, fresh = false); byTime.see(limit60, 250, fresh = false)
        byTime.update(emptyList(), 200_000, 0.0, fresh = false, speedSigns = true, overtakeSigns = true)
        assertEquals(60, byTime.state.speedLimit)
        byTime.update(emptyList(), 400_000, 0.0, fresh = false, speedSigns = true, overtakeSigns = true)
        assertEquals(null, byTime.state.speedLimit)
    }
}

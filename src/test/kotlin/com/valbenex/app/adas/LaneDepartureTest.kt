/*
 * Checks the classic lane detector on a frame whose lines are shifted to show drift. Departure is
 * reported in the lane state at any speed, but a visual alert follows only once the rig's GPS
 * speed arms the assistant.
 */
package com.valbenex.app.adas

import androidx.test.core.app.ApplicationProvider
import com.valbenex.app.alerts.AlertKind
import com.valbenex.app.data.AdasSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaneDepartureTest {
    @Test fun classicDetectorFindsLanesAndWarnsOfDriftOnlyWhenArmed() {
        val rig = Road.Rig(ApplicationProvider.getApplicationContext(), AdasSettings(
            master = true, enabled = true, neuralLanes = false, sensitivity = 3, visual = true))
        // The car has drifted right: the lines' near ends sit 100 px to the left.
        val drift = Road.yuv { Road.lanes(it, drift = -100) }
        val state = rig.engine.state
        // The lines' bottom ends move to -4 and 444 px, so the right line's near end is about
        // 444/640 = 0.69, within 0.03 of the expected 0.68.
        assertTrue(rig.feed(drift) { state.value.lane.departure == Departure.RIGHT })
        val lane = state.value.lane
        assertEquals(0.04f, lane.left!!.x1, 0.03f)
        assertEquals(0.68f, lane.right!!.x1, 0.03f)
        assertEquals("простой алгоритм", state.value.laneEngine)
        // Below minSpeedKmh the assistant is not armed, so nothing is raised.
        assertNull(rig.alerts.visual.value)
        // Raising the rig's GPS speed arms the assistant, and the same drifted frame now raises
        // LANE_RIGHT.
        rig.speed = 80f
        assertTrue(rig.feed(drift) { rig.alerts.visual.value?.kind == AlertKind.LANE_RIGHT })
    }
}

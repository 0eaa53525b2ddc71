/*
 * Drives AdasEngine with painted road frames through Road.Rig and checks the three detection
 * paths: neural lane lines with a drivable mask, object boxes with hazard marking, and speed-sign
 * reading. Each test feeds the same frame repeatedly until the engine's state flow matches. For
 * objects, the GPS speed the rig reports decides whether a hazard also raises a visual alert.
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
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner

/** The three models, through AdasEngine as the service feeds it. */
@RunWith(RobolectricTestRunner::class)
class AdasModelsTest {
    /**
     * Each call stores the given settings in AppPrefs before the engine is built, so the engine
     * starts with exactly these switches.
     */
    private fun rig(s: AdasSettings) = Road.Rig(ApplicationProvider.getApplicationContext(), s)

    @Test fun neuralLanesComeBackWithDrivableMask() {
        val rig = rig(AdasSettings(master = true, enabled = true, neuralLanes = true))
        val s = rig.engine.state
        // Frames repeat until both lane lines are present, since the neural detector may need
        // several frames before it reports them.
        assertTrue(rig.feed(Road.yuv { Road.lanes(it) }) { s.value.lane.left != null && s.value.lane.right != null })
        assertEquals("нейросеть", s.value.laneEngine)
        // The painted lines reach the bottom edge at 96/640 = 0.15 and 544/640 = 0.85, so the
        // expected near ends sit near those points within the 0.05 tolerance.
        assertEquals(0.18f, s.value.lane.left!!.x1, 0.05f)
        assertEquals(0.82f, s.value.lane.right!!.x1, 0.05f)
        // The drivable mask holds one value per mask cell, so its length is the mask width times
        // its height.
        assertEquals(NeuralLaneDetector.MASK_W * NeuralLaneDetector.MASK_H, s.value.drivable!!.size)
    }

    @Test fun carBecomesBoxAndPersonInLaneRaisesPedestrianWhenArmed() {
        val rig = rig(AdasSettings(master = true, objects = true, visual = true))
        val s = rig.engine.state
        // A dark box from x 260 to 380 sits centred at 320/640 = 0.5, straight ahead in the lane.
        val car = Road.yuv { Road.box(it, 260, 190, 380, 260, Road.rgb(25, 25, 25)) }
        assertTrue(rig.feed(car) { s.value.detections.any { it.kind == ObjectKind.VEHICLE } })
        val box = s.value.detections.first { it.kind == ObjectKind.VEHICLE }
        assertEquals(0.5f, (box.x1 + box.x2) / 2, 0.05f)
        // Moving but under minSpeedKmh: the person is marked as a hazard, yet nothing is raised.
        rig.speed = 20f
        // The red person box spans x 305 to 335, again centred at 0.5 and so inside the lane.
        val person = Road.yuv { Road.box(it, 305, 170, 335, 260, Road.rgb(210, 30, 30)) }
        assertTrue(rig.feed(person) { s.value.detections.any { it.kind == ObjectKind.PERSON && it.hazard } })
        assertNull(rig.alerts.visual.value)
        rig.speed = 60f
        assertTrue(rig.feed(person) { rig.alerts.visual.value?.kind == AlertKind.PEDESTRIAN })
    }

    /**
     * A red ring with a white face and black "60" is painted at (520, 70), high on the right where
     * a roadside sign would be.
     */
    @Test fun speedSignSetsLimitAndRaisesSpeedLimit() {
        val rig = rig(AdasSettings(master = true, speedSigns = true, visual = true))
        val sign = Road.yuv {
            Imgproc.circle(it, Point(520.0, 70.0), 30, Road.rgb(220, 30, 30), -1)
            Imgproc.circle(it, Point(520.0, 70.0), 22, Road.rgb(255, 255, 255), -1)
            Imgproc.putText(it, "60", Point(505.0, 79.0), Imgproc.FONT_HERSHEY_SIMPLEX, 0.7, Road.rgb(0, 0, 0), 2)
        }
        assertTrue(rig.feed(sign) { rig.engine.signs.value.speedLimit == 60 })
        assertEquals(AlertKind.SPEED_LIMIT, rig.alerts.visual.value?.kind)
        assertEquals(60, rig.alerts.visual.value?.value)
    }
}

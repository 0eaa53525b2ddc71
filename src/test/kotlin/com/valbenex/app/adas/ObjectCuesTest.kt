/*
 * Tests the object-based cues without any engine. CollisionWarning is fed a lead box whose width
 * grows over time, and GoAlertDetector a lead that shrinks after a stop. LightColorClassifier is
 * given a painted traffic-light housing with a coloured lamp.
 */
package com.valbenex.app.adas

import kotlin.math.exp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObjectCuesTest {
    /**
     * Builds a vehicle box of width w, centred horizontally at 0.5, spanning from 0.5 to 0.7
     * vertically.
     */
    private fun lead(w: Float) = Detection(ObjectKind.VEHICLE, 0.5f - w / 2, 0.5f, 0.5f + w / 2, 0.7f, 0.9f)

    @Test fun growingLeadBoxWarnsOfCollisionButSteadyOneDoesNot() {
        val growing = CollisionWarning()
        val steady = CollisionWarning()
        // Width grows 60 %/s (TTC about 1.7 s) at 50 km/h, one frame per 150 ms.
        val fired = (0..14).map { i -> growing.update(lead(0.2f * exp(0.6f * i * 0.15f)), i * 150L, 50f, 2) }
        assertTrue(fired.last())
        // A lead of constant width never fires, whatever the speed.
        assertFalse((0..14).any { i -> steady.update(lead(0.2f), i * 150L, 50f, 2) })
    }

    @Test fun leadMovingOffAfterStopGivesGo() {
        val go = GoAlertDetector()
        // Stopped behind a lead 0.3 wide: six sightings set its baseline, then it shrinks to 0.2.
        val fired = (0..20).map { i ->
            go.update(lead(if (i < 6) 0.3f else 0.2f), LightColor.NONE, 3_000L + i * 200L, i * 200L,
                useLead = true, useLight = false)
        }
        // The first eight updates must stay silent. That covers the six baseline sightings and the
        // first two shrunk ones, so the go cue needs the lead to stay shrunk for more than one
        // frame.
        assertFalse(true in fired.take(8))
        assertTrue(true in fired)
    }

    @Test fun lampColourOfPaintedTrafficLight() {
        // The normalised box matches the painted housing: x 300 to 330 of 640 and y 40 to 115 of
        // 360.
        val box = Detection(ObjectKind.TRAFFIC_LIGHT, 300 / 640f, 40 / 360f, 330 / 640f, 115 / 360f, 0.9f)
        fun light(y: Double, r: Int, g: Int, b: Int): LightColor {
            val frame = Road.bgr {
                Road.box(it, 300, 40, 330, 115, Road.rgb(30, 30, 30))
                Imgproc.circle(it, Point(315.0, y), 9, Road.rgb(r, g, b), -1)
            }
            return LightColorClassifier().classify(frame, box)
        }
        // A green lamp low in the housing reads GREEN, and a red one near the top reads RED. A
        // lamp painted the housing's own dark grey reads NONE.
        assertEquals(LightColor.GREEN, light(100.0, 40, 230, 60))
        assertEquals(LightColor.RED, light(55.0, 230, 40, 40))
        assertEquals(LightColor.NONE, light(100.0, 30, 30, 30))
    }
}

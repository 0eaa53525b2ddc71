/*
 * One recorded track fix: time in milliseconds, coordinates and speed.
 */
package com.valbenex.app.track

data class TrackPoint(val timeMs: Long, val lat: Double, val lon: Double, val speedKmh: Float)

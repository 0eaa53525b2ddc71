/*
 * Summary row for one stored trip, built by TrackStore.summarize.
 */
package com.valbenex.app.track

data class TripInfo(
    val id: String, val startMs: Long, val endMs: Long,
    val distanceKm: Double, val maxSpeedKmh: Int, val points: Int,
)

/*
 * Carries one frame's lane lines, lateral offset and departure state.
 */
package com.valbenex.app.adas

/**
 * Every field has a default, so LaneResult() holds null lines, a null offset and Departure.NONE.
 */
data class LaneResult(
    val left: LaneLine? = null,
    val right: LaneLine? = null,
    val offset: Float? = null,
    val departure: Departure = Departure.NONE,
)

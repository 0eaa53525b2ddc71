package com.valbenex.app.speedcam

/** Ближайшая камера впереди. */
data class CamAhead(val distanceM: Int, val maxSpeed: Int?, val overspeed: Boolean)

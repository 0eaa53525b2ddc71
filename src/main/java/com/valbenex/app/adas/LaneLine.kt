package com.valbenex.app.adas

/** A lane boundary expressed as two points. */
data class LaneLine(val x1: Float, val y1: Float, val x2: Float, val y2: Float)

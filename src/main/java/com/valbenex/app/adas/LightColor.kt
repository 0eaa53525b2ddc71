package com.valbenex.app.adas

/** Discrete traffic-light state the classifier can emit. */
enum class LightColor { NONE, RED, YELLOW, GREEN }

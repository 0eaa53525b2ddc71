package com.valbenex.app.adas

/** Сторона возможного выезда за разметку. */
enum class Departure { NONE, LEFT, RIGHT }

package com.valbenex.app.location

/** Состояние GNSS-приёмника. */
data class GnssInfo(
        val permission: Boolean = false,
        val hasGps: Boolean = true,
        val gpsEnabled: Boolean = false,
        val satellitesVisible: Int = 0,
        val satellitesUsed: Int = 0,
        val statusKnown: Boolean = false
)

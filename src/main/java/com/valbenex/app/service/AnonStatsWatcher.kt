package com.valbenex.app.service

import com.valbenex.app.data.AppPrefs
import com.valbenex.app.update.StatsReporter

/**
 * Observes the adas settings and calls [StatsReporter.onDisabled] when anonymous stats are
 * switched off. The flag is seeded from the *current* adas value, so the first emission
 * delivered when the collector attaches never looks like an off-edge; only a real
 * true->false transition triggers the call.
 */
internal suspend fun watchAnonStats(prefs: AppPrefs, stats: StatsReporter) {
    // Reading the current value before collecting means a collector attaching while stats are
    // already off never calls onDisabled.
    var wasOn = prefs.adas.value.anonStats
    prefs.adas.collect { settings ->
        if (wasOn && !settings.anonStats) stats.onDisabled()
        // Updated after the check so the next emission compares against this one.
        wasOn = settings.anonStats
    }
}

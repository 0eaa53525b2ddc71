package com.valbenex.app.service

import com.valbenex.app.lorvivan.LorvivanState
import com.valbenex.app.update.StatsReporter

import kotlinx.coroutines.flow.FlowCollector

/**
 * Counts a DVR only when it is connected AND has a non-empty deviceKey.
 */
class LorvivanStatsCollector(private val stats: StatsReporter) : FlowCollector<LorvivanState> {
    override suspend fun emit(value: LorvivanState) {
        // A connected state with an empty deviceKey is skipped, so onDvr never sees an empty key.
        if (value.isConnected && value.deviceKey.isNotEmpty()) {
            stats.onDvr(value)
        }
    }
}

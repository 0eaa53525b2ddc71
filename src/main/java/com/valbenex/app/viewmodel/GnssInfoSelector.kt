/*
 * Forwards the service's GNSS info flow to the collector, or emits a single default GnssInfo and
 * completes when the service is null.
 */
package com.valbenex.app.viewmodel

import com.valbenex.app.location.GnssInfo
import com.valbenex.app.service.DvrForegroundService

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private object GnssInfoSelector {
    suspend operator fun invoke(collector: FlowCollector<GnssInfo>, service: DvrForegroundService?) =
        collector.emitAll(service?.gnss ?: flowOf(GnssInfo()))
}

/*
 * Forwards the service's ADAS state flow to the collector, or emits a single default AdasState and
 * completes when the service or its adas part is null.
 */
package com.valbenex.app.viewmodel

import com.valbenex.app.adas.AdasState
import com.valbenex.app.service.DvrForegroundService

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private object AdasStateSelector {
    suspend operator fun invoke(collector: FlowCollector<AdasState>, service: DvrForegroundService?) =
        collector.emitAll(service?.adas?.state ?: flowOf(AdasState()))
}

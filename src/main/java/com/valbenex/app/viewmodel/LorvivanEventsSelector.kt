/*
 * Forwards the service's lorvivan event strings to the collector; with no service or lorvivan part
 * it completes without emitting anything.
 */
package com.valbenex.app.viewmodel

import com.valbenex.app.service.DvrForegroundService

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

private object LorvivanEventsSelector {
    suspend operator fun invoke(
        collector: FlowCollector<String>,
        service: DvrForegroundService?,
    ) = collector.emitAll(service?.lorvivan?.events ?: emptyFlow())
}

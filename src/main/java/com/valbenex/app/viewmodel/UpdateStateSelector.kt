/*
 * Forwards the service's update state flow to the collector, or emits a single default UpdateState
 * when the service or updater is null.
 */
package com.valbenex.app.viewmodel

import com.valbenex.app.service.DvrForegroundService
import com.valbenex.app.update.UpdateState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private object UpdateStateSelector {
    suspend operator fun invoke(collector: FlowCollector<UpdateState>, service: DvrForegroundService?) =
        collector.emitAll(service?.updater?.state ?: flowOf(UpdateState()))
}

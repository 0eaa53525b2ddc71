/*
 * Forwards the service's UI state flow to the collector, or emits a single default DvrUiState and
 * completes when the service is null.
 */
package com.valbenex.app.viewmodel

import com.valbenex.app.service.DvrForegroundService
import com.valbenex.app.service.DvrUiState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private object DvrUiStateSelector {
    suspend operator fun invoke(collector: FlowCollector<DvrUiState>, service: DvrForegroundService?) =
        collector.emitAll(service?.uiState ?: flowOf(DvrUiState()))
}

package com.valbenex.app.viewmodel

import com.valbenex.app.lorvivan.LorvivanState
import com.valbenex.app.service.DvrForegroundService

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private object LorvivanStateSelector {
    /**
     * Falls back to a single default LorvivanState when the service or its lorvivan part is null.
     */
    suspend operator fun invoke(
        collector: FlowCollector<LorvivanState>,
        service: DvrForegroundService?,
    ) = collector.emitAll(service?.lorvivan?.state ?: flowOf(LorvivanState()))
}

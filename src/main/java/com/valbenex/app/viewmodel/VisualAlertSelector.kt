/*
 * Forwards the service's nullable visual alert flow to the collector until that flow completes.
 */
package com.valbenex.app.viewmodel

import com.valbenex.app.alerts.VisualAlert
import com.valbenex.app.service.DvrForegroundService

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private object VisualAlertSelector {
    suspend operator fun invoke(
        collector: FlowCollector<VisualAlert?>,
        service: DvrForegroundService?,
    ) {
        // A missing service or alerts part emits a single null and then completes.
        val flow = service?.alerts?.visual ?: flowOf<VisualAlert?>(null)
        collector.emitAll(flow)
    }
}

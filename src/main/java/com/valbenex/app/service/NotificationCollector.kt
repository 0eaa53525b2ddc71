/*
 * Refreshes the service notification only when the (connected, recording) pair changes, comparing
 * against the last pair kept in a shared Ref.
 */
package com.valbenex.app.service

import com.valbenex.app.lorvivan.LorvivanState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class NotificationCollector(
    private val last: Ref.ObjectRef<Pair<Boolean, Boolean>>,
    private val service: DvrForegroundService,
) : FlowCollector<LorvivanState> {
    override suspend fun emit(value: LorvivanState) {
        val key = value.isConnected to value.recording
        // Pair equality compares values, so state changes that keep the same two flags cause no
        // update.
        if (key != last.element) {
            last.element = key
            service.updateNotification()
        }
    }
}

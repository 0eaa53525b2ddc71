package com.valbenex.app.viewmodel

import com.valbenex.app.service.DvrForegroundService
import com.valbenex.app.speedcam.SpeedCamState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** [state] of the bound service, or an always-empty state before it binds. */
private suspend fun FlowCollector<SpeedCamState>.emitSpeedCamState(service: DvrForegroundService?) =
    emitAll(service?.speedCams?.state ?: flowOf(SpeedCamState()))

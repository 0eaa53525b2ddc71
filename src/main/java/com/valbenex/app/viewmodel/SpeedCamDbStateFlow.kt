package com.valbenex.app.viewmodel

import com.valbenex.app.service.DvrForegroundService
import com.valbenex.app.speedcam.CamDbState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** [dbState] of the bound service, or an always-empty state before it binds. */
private suspend fun FlowCollector<CamDbState>.emitSpeedCamDbState(service: DvrForegroundService?) =
    emitAll(service?.speedCams?.dbState ?: flowOf(CamDbState()))

package com.valbenex.app.viewmodel

import com.valbenex.app.adas.SignState
import com.valbenex.app.service.DvrForegroundService

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** [signs] of the bound service, or an always-empty state before it binds. */
private suspend fun FlowCollector<SignState>.emitAdasSigns(service: DvrForegroundService?) =
    emitAll(service?.adas?.signs ?: flowOf(SignState()))

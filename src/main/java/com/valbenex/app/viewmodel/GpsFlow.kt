package com.valbenex.app.viewmodel

import com.valbenex.app.location.GpsInfo
import com.valbenex.app.service.DvrForegroundService

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** [gps] of the bound service, or a default state before it binds. */
private suspend fun FlowCollector<GpsInfo>.emitGps(service: DvrForegroundService?) =
    emitAll(service?.gps ?: flowOf(GpsInfo()))

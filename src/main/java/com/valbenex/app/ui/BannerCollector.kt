/*
 * Adapts a string flow into Compose state that drives a banner display.
 */
package com.valbenex.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emitted string overwrites the banner.
 */
class BannerCollector(private val bannerState: MutableState<String?>) : FlowCollector<String> {
    /**
     * Setting the state value recomposes any composable that reads it.
     */
    override suspend fun emit(value: String) { bannerState.value = value }
}

/*
 * Flow collector that writes each emitted string into the banner state through setBanner.
 */
package com.valbenex.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class CameraPreviewBannerCollector(
    private val banner: MutableState<String?>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        setBanner(banner, value)
    }
}

package com.valbenex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.valbenex.app.lorvivan.LorvivanState

/**
 * Shows the camera icon for the channel currently previewed, read from the LorvivanState
 * previewChannel.
 */
private class SwitchCameraIconContent(
    private val dvr: State<LorvivanState>,
) {
    @Composable operator fun invoke() {
            SwitchCameraIcon(dvr.value.previewChannel)
        }
}

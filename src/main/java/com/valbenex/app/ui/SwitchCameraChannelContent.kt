/*
 * Shows the switch-camera icon for channel 2 only in CAM2 preview mode, and channel 1 in any other
 * mode.
 */
package com.valbenex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.valbenex.app.viewmodel.PreviewMode

private class SwitchCameraChannelContent(
    private val previewMode: State<PreviewMode>,
) {
    @Composable operator fun invoke() {
            SwitchCameraIcon(if (previewMode.value != PreviewMode.CAM2) 1 else 2)
        }
}

/*
 * Builds the preview control row shown at the bottom right. The public PreviewModeControls wraps
 * the plain lorvivanState and previewMode values in State holders and hands them to the private
 * row, which reads them for icons and highlighting. Every tap goes straight to CameraViewModel:
 * switchCamera in dual Lorvivan mode, otherwise setPreviewMode(BOTH) or togglePreviewMode.
 */
package com.valbenex.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp

import com.valbenex.app.lorvivan.LorvivanState
import com.valbenex.app.viewmodel.CameraViewModel
import com.valbenex.app.viewmodel.PreviewMode

/**
 * 预览画面上的按钮行：[lorvivanDual] 时只显示一个 Lorvivan 按钮（[ready] 控制是否可用），
 * 否则显示预览模式相关的两个按钮。
 */
@Composable
private fun AnimatedVisibilityScope.CameraPreviewRowContent(
    lorvivanDual: Boolean,
    ready: Boolean,
    btn: Dp,
    cameraViewModel: CameraViewModel,
    dvr: State<LorvivanState>,
    previewMode: State<PreviewMode>,
    spacing: Dp
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.Top
    ) {
        // With two Lorvivan cameras the preview-mode buttons are replaced by one switch button,
        // disabled until ready.
        if (lorvivanDual) {
            BigActionButton(
                onClick = { cameraViewModel.switchCamera() },
                enabled = ready,
                size = btn
            ) { LorvivanSwitchIcon(dvr.value) }
        } else {
            // Lit only while the mode is BOTH; tapping sets BOTH directly instead of cycling.
            BigActionButton(
                onClick = { cameraViewModel.setPreviewMode(PreviewMode.BOTH) },
                active = previewMode.value == PreviewMode.BOTH,
                color = DvrBlue,
                size = btn
            ) { BothSplitIcon() }

            // The icon shows the current mode, while the next mode is picked by togglePreviewMode
            // in the view model.
            BigActionButton(
                onClick = { cameraViewModel.togglePreviewMode() },
                size = btn
            ) { PreviewModeIcon(previewMode.value) }
        }
    }
}

/** Кнопки режима предпросмотра внизу справа. */
@Composable
fun AnimatedVisibilityScope.PreviewModeControls(
    gap: Dp,
    lorvivanDual: Boolean,
    commandsReady: Boolean,
    btn: Dp,
    cameraViewModel: CameraViewModel,
    lorvivanState: LorvivanState,
    previewMode: PreviewMode,
) {
    // rememberUpdatedState keeps one State object across recompositions and only updates its
    // value, so the row always reads the latest inputs.
    val dvr = rememberUpdatedState(lorvivanState)
    val mode = rememberUpdatedState(previewMode)
    // Note the argument mapping: commandsReady becomes ready, and gap is passed last as spacing.
    CameraPreviewRowContent(lorvivanDual, commandsReady, btn, cameraViewModel, dvr, mode, gap)
}

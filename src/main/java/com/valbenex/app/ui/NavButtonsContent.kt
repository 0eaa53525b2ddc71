/*
 * Lays out the preview screen's left column: the settings gear is always shown, and the record,
 * lock, photo, audio and files buttons appear only while the observed DVR state reports a
 * connection. NavButtons wraps the incoming state with rememberUpdatedState and passes it, with
 * the readiness and card flags, to NavButtonsContent. Content reads that state during composition,
 * so state changes redraw the column.
 */
package com.valbenex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

import com.valbenex.app.lorvivan.LorvivanState
import com.valbenex.app.viewmodel.CameraViewModel

internal class NavButtonsContent(private val spacing: Dp, private val onOpenSettings: () -> Unit, private val btn: Dp, private val ready: Boolean, private val cardOk: Boolean, private val onOpenFiles: () -> Unit, private val lorvivanState: State<LorvivanState>, private val cameraViewModel: CameraViewModel) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(spacing), horizontalAlignment = Alignment.Start) {
            GearButton(onOpenSettings, size = btn)
            // Camera action buttons are only shown while the DVR is connected
            if (lorvivanState.value.isConnected) {
                // Record, lock, photo and files are enabled only when commands are ready and a
                // card is present; record is shown active while the state says recording.
                BigActionButton(RecordClick(cameraViewModel), Modifier.semantics { contentDescription = "Запись" }, enabled = ready && cardOk, active = lorvivanState.value.recording, size = btn) { RecordIconContent(lorvivanState).Content() }
                // Lock uses DvrYellow and is shown active while the state reports locked.
                BigActionButton(LockClick(cameraViewModel), enabled = ready && cardOk, active = lorvivanState.value.locked, color = DvrYellow, size = btn) { LockIconContent(lorvivanState).Content() }
                BigActionButton(PhotoClick(cameraViewModel), enabled = ready && cardOk, size = btn) { PhotoIcon() }
                // Audio checks readiness only, so it stays usable without a card.
                BigActionButton(AudioClick(cameraViewModel), enabled = ready, size = btn) { AudioIconContent(lorvivanState).Content() }
                BigActionButton(onOpenFiles, Modifier.semantics { contentDescription = "Файлы" }, enabled = ready && cardOk, size = btn) { FilesIcon() }
            }
        }
    }
}

// Clicks of the nav column: the preview screen's own handlers.
internal typealias RecordClick = CameraPreviewToggleRecording
internal typealias LockClick = CameraPreviewToggleLock
internal typealias PhotoClick = CameraPreviewTakePhoto
internal typealias AudioClick = CameraPreviewToggleMic

/** Левая колонка экрана предпросмотра: настройки и кнопки регистратора. */
@Composable
fun NavButtons(
    gap: Dp,
    btn: Dp,
    commandsReady: Boolean,
    sdPresent: Boolean,
    onOpenSettings: () -> Unit,
    onOpenFiles: () -> Unit,
    lorvivanState: LorvivanState,
    cameraViewModel: CameraViewModel,
) {
    val dvr = rememberUpdatedState(lorvivanState)
    // Arguments are positional: onOpenSettings comes before btn, and sdPresent fills cardOk, so
    // this order must stay in step with the constructor.
    NavButtonsContent(gap, onOpenSettings, btn, commandsReady, sdPresent, onOpenFiles, dvr, cameraViewModel).Content()
}

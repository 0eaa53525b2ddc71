package com.valbenex.app.ui

import androidx.compose.runtime.MutableState
import com.valbenex.app.track.TripInfo
import com.valbenex.app.viewmodel.CameraViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Export the currently opened trip as GPX and report the result in the message state.
 */
internal class TripMapExportClick(
    private val trip: TripInfo?,
    private val scope: CoroutineScope,
    private val cameraViewModel: CameraViewModel,
    private val messageState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // With no trip opened the click does nothing: no coroutine is started and the message is
        // left unchanged.
        val t = trip ?: return
        scope.launch {
            val uri = cameraViewModel.exportGpx(t.id)
            // A null uri from exportGpx means the export failed, so the failure text is shown
            // instead.
            setTripMapMessage(messageState, if (uri != null) "Сохранено: $uri" else "Не удалось сохранить")
        }
    }
}

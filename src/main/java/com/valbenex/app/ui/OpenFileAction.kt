package com.valbenex.app.ui

import androidx.compose.runtime.State
import com.valbenex.app.lorvivan.DvrFile
import com.valbenex.app.viewmodel.CameraViewModel
import com.valbenex.app.viewmodel.CopyState

/**
 * Opening the player is ignored while a copy is active, and the file is selected before
 * navigating.
 */
internal class OpenFileAction(
    private val cameraViewModel: CameraViewModel,
    private val file: DvrFile,
    private val onOpenPlayer: () -> Unit,
    private val copyState: State<CopyState>,
) : () -> Unit {
    /** Нажатие — выбрать файл и перейти к плееру. Во время копирования переход заблокирован. */
    override fun invoke() { if (!copyState.value.active) { cameraViewModel.selectedFile = file; onOpenPlayer() } }
}

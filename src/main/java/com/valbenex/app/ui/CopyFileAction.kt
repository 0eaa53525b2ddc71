/*
 * Click handler that requests copying of exactly one file by passing a one-element list to
 * askCopy, together with the shared copy state and pending list.
 */
package com.valbenex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valbenex.app.lorvivan.DvrFile
import com.valbenex.app.viewmodel.CameraViewModel
import com.valbenex.app.viewmodel.CopyState

internal class CopyFileAction(
    private val file: DvrFile,
    private val cameraViewModel: CameraViewModel,
    private val copyState: State<CopyState>,
    private val pendingCopyState: MutableState<List<DvrFile>>,
) : () -> Unit {
    /** Запросить копирование одного файла. */
    override fun invoke() = askCopy(cameraViewModel, copyState, pendingCopyState, listOf(file))
}

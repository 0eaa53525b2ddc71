/*
 * Click handler that requests copying of every listed file whose name is not yet in the
 * copied-names set.
 */
package com.valbenex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valbenex.app.lorvivan.DvrFile
import com.valbenex.app.viewmodel.CameraViewModel
import com.valbenex.app.viewmodel.CopyState

/**
 * Both states are read when the handler is clicked, not when it is built, so the filter uses the
 * latest list and set. Matching is by name only, so a file of another type that shares a copied
 * name is also skipped.
 */
internal class CopyPendingAction(
    private val filesState: MutableState<List<DvrFile>>,
    private val copiedNamesState: MutableState<Set<String>>,
    private val cameraViewModel: CameraViewModel,
    private val copyState: State<CopyState>,
    private val pendingCopyState: MutableState<List<DvrFile>>,
) : () -> Unit {
    /** Запросить копирование файлов, которых ещё нет среди скопированных. */
    override fun invoke() = askCopy(cameraViewModel, copyState, pendingCopyState, filesState.value.filter { it.name !in copiedNamesState.value })
}

/*
 * Renders one row of the lazy file list. It picks the file by index and derives its copy mark from
 * the shared copy state and the copied-names set. It then computes a progress fraction for the
 * file being copied and builds that row's copy and open handlers.
 */
package com.valbenex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valbenex.app.lorvivan.DvrFile
import com.valbenex.app.viewmodel.CameraViewModel
import com.valbenex.app.viewmodel.CopyState

internal class FileRowContent(
        private val items: List<DvrFile>,
        private val canCopy: Boolean,
        private val copyState: State<CopyState>,
        private val copiedNamesState: MutableState<Set<String>>,
        private val cameraViewModel: CameraViewModel,
        private val pendingCopyState: MutableState<List<DvrFile>>,
        private val onOpenPlayer: () -> Unit,
    ) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            val f = items[index]
            // Статус копии: копируется / в очереди / уже скопирован / можно скопировать;
            // если копирование недоступно — без отметки.
            val mark = when {
                // The checks run in this order, so a file that is both queued and already copied
                // shows as queued. The current copy outranks every case except copying being
                // unavailable.
                !canCopy -> CopyMark.NONE
                // A file counts as the current copy when type and name match; the file index is
                // not compared.
                copyState.value.current?.type == f.type && copyState.value.current?.name == f.name -> CopyMark.COPYING
                copyState.value.queue.any { it.type == f.type && it.name == f.name } -> CopyMark.QUEUED
                // Copied status matches by name alone, ignoring type.
                f.name in copiedNamesState.value -> CopyMark.DONE
                else -> CopyMark.CAN_COPY
            }
            // For example, 3 of 12 done gives 0.25. A zero total yields 0 instead of dividing by
            // zero, and rows that are not being copied always get 0.
            val progress = if (mark == CopyMark.COPYING && copyState.value.total > 0) {
                copyState.value.done.toFloat() / copyState.value.total.toFloat()
            } else {
                0f
            }
            // Each call builds fresh handler objects. The open handler checks copy activity when
            // clicked, not when the row is rendered.
            FileRow(file = f, mark = mark, progress = progress, onCopy = CopyFileAction(f, cameraViewModel, copyState, pendingCopyState), onOpen = OpenFileAction(cameraViewModel, f, onOpenPlayer, copyState))
        }
    }

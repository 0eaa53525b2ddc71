package com.valbenex.app.viewmodel

import com.valbenex.app.lorvivan.DvrFile
import com.valbenex.app.storage.StorageTarget

/** Live state of the active (or just-finished) transfer. */
data class CopyState(
    val queue: List<DvrFile> = emptyList(),
    val current: DvrFile? = null,
    val done: Long = 0L,          // bytes finished
    val total: Long = 0L,         // bytes, current file
    val bytesPerSec: Long = 0L,
    val totalFiles: Int = 0,
    val finished: Int = 0,
    val target: StorageTarget? = null  // where the files are going
) {
    /**
     * Counts as active while a file is in flight or any remain queued, so the last file keeps it
     * true after the queue empties.
     */
    val active: Boolean get() = current != null || queue.isNotEmpty()
}

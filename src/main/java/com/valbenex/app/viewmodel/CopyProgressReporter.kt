/*
 * Stores bytes done, total and average speed since start in the model's copy state.
 */
package com.valbenex.app.viewmodel

import kotlin.jvm.internal.Ref

/** Throttled copy progress, written straight into the copy state. */
private class CopyProgressReporter(
    private val lastUi: Ref.LongRef,
    private val started: Long,
    private val model: CameraViewModel,
) : (Long, Long) -> Unit {
    override fun invoke(done: Long, total: Long) {
        val now = System.currentTimeMillis()
        // The final call, where done equals total, always gets through the 300 ms throttle.
        if (now - lastUi.element < 300 && done != total) return
        lastUi.element = now
        // Floored at 1 ms; 4,000,000 bytes over 2,000 ms gives 2,000,000 bytes/s.
        val elapsed = (now - started).coerceAtLeast(1) / 1000.0
        model._copy.value =
            model._copy.value.copy(done = done, total = total, bytesPerSec = (done / elapsed).toLong())
    }
}

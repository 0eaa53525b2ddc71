/*
 * Binds one storage target to a pick callback so that it can be used as a no-argument click
 * handler.
 */
package com.valbenex.app.ui

import com.valbenex.app.storage.StorageTarget

internal class CopyTargetPick(
        private val onPick: (StorageTarget) -> Unit,
        private val target: StorageTarget,
    ) : () -> Unit {
        override fun invoke() { onPick(target) }
    }

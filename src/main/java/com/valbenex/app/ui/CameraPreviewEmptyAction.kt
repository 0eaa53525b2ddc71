/*
 * Shared no-argument action whose invocation does nothing.
 */
package com.valbenex.app.ui

internal object CameraPreviewEmptyAction : () -> Unit {
    override fun invoke() {
    }
}

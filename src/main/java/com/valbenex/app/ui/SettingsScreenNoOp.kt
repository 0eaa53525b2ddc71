/*
 * Zero-argument callback whose every call has no effect and returns Unit.
 */
package com.valbenex.app.ui

internal object SettingsScreenNoOp : () -> Unit {
    override fun invoke() {}
}

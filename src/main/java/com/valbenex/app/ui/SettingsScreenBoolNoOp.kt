/*
 * Boolean callback that ignores its argument and does nothing when called.
 */
package com.valbenex.app.ui

internal object SettingsScreenBoolNoOp : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {}
}

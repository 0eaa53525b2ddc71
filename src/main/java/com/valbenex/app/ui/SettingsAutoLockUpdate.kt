package com.valbenex.app.ui

import com.valbenex.app.data.AdasSettings

/**
 * Settings update that replaces only autoLock with the captured flag.
 */
internal class SettingsAutoLockUpdate(private val enabled: Boolean) : (AdasSettings) -> AdasSettings {
    /**
     * The settings screen pairs this with the sensitivity choice, which uses Levels keys.
     */
    override fun invoke(it: AdasSettings): AdasSettings = it.copy(
            autoLock = enabled,
        )
}

package com.valbenex.app.ui

import com.valbenex.app.data.AdasSettings

/**
 * Stores the given value as autoLockSensitivity exactly as passed, with no range check here.
 */
internal class SettingsAutoLockSensitivityUpdate(private val value: Int) : (AdasSettings) -> AdasSettings {
    /**
     * The settings screen offers only Levels keys, 1 to 3.
     */
    override fun invoke(it: AdasSettings): AdasSettings = it.copy(
            autoLockSensitivity = value,
        )
}

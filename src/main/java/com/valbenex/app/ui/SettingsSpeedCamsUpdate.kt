package com.valbenex.app.ui

import com.valbenex.app.data.AdasSettings

/**
 * Settings update that replaces only speedCams with the captured flag.
 */
internal class SettingsSpeedCamsUpdate(private val enabled: Boolean) : (AdasSettings) -> AdasSettings {
    override fun invoke(it: AdasSettings): AdasSettings = it.copy(
            speedCams = enabled,
        )
}

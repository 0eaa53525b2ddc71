package com.valbenex.app.ui

import com.valbenex.app.data.AdasSettings

/**
 * Settings update that replaces only showOverlay with the captured flag.
 */
internal class SettingsShowOverlayUpdate(private val enabled: Boolean) : (AdasSettings) -> AdasSettings {
    override fun invoke(it: AdasSettings): AdasSettings = it.copy(
            showOverlay = enabled,
        )
}

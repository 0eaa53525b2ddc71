package com.valbenex.app.ui

import com.valbenex.app.data.AdasSettings

/**
 * Settings update that replaces only miniWindow with the captured flag and leaves the rest as
 * given.
 */
internal class SettingsMiniWindowUpdate(private val enabled: Boolean) : (AdasSettings) -> AdasSettings {
    /**
     * Applied through CameraViewModel.updateAdas when the settings switch is tapped.
     */
    override fun invoke(it: AdasSettings): AdasSettings = it.copy(miniWindow = enabled)
}

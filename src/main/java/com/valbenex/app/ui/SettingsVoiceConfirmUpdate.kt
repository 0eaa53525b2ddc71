package com.valbenex.app.ui

import com.valbenex.app.data.AdasSettings

/**
 * Settings update that replaces only voiceConfirm with the captured flag.
 */
internal class SettingsVoiceConfirmUpdate(private val enabled: Boolean) : (AdasSettings) -> AdasSettings {
    /**
     * copy keeps every other field as it is, so updates can be chained.
     */
    override fun invoke(it: AdasSettings): AdasSettings = it.copy(
            voiceConfirm = enabled,
        )
}

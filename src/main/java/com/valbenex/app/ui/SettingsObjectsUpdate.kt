package com.valbenex.app.ui

import com.valbenex.app.data.AdasSettings

/**
 * Settings update that replaces only objects with the captured flag and keeps
 * every other field.
 */
internal class SettingsObjectsUpdate(private val enabled: Boolean) : (AdasSettings) -> AdasSettings {
    /**
     * copy builds a new instance, so the settings that were passed in are not touched.
     */
    override fun invoke(it: AdasSettings): AdasSettings = it.copy(objects = enabled)
}

/*
 * Copies the settings with only speedCams changed; unlike the other updates, master is left as it
 * is.
 */
package com.valbenex.app.ui

import com.valbenex.app.data.AdasSettings

internal class AdasSpeedCamsUpdate(private val on: Boolean) : Function1<AdasSettings, AdasSettings> {
    override operator fun invoke(s: AdasSettings): AdasSettings {
        return s.copy(speedCams = on)
    }
}

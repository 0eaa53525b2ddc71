/*
 * Copies the settings with objects set to the given value and master forced on.
 */
package com.valbenex.app.ui

import com.valbenex.app.data.AdasSettings

internal class AdasObjectsUpdate(private val on: Boolean) : Function1<AdasSettings, AdasSettings> {
    override operator fun invoke(s: AdasSettings): AdasSettings {
        return s.copy(master = true, objects = on)
    }
}

/*
 * Sets enabled to the given value in a copied settings object and always forces master on.
 */
package com.valbenex.app.ui

import com.valbenex.app.data.AdasSettings

internal class AdasEnableUpdate(private val on: Boolean) : Function1<AdasSettings, AdasSettings> {
    override operator fun invoke(s: AdasSettings): AdasSettings {
        return s.copy(master = true, enabled = on)
    }
}

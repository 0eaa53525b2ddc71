package com.valbenex.app.ui

import com.valbenex.app.data.AdasSettings

/**
 * Settings update that replaces only neuralLanes with the captured flag.
 */
internal class SettingsNeuralLanesUpdate(private val enabled: Boolean) : (AdasSettings) -> AdasSettings {
    /**
     * Built by AdasSwitch from the negated current value of neuralLanes.
     */
    override fun invoke(it: AdasSettings): AdasSettings = it.copy(
            neuralLanes = enabled,
        )
}

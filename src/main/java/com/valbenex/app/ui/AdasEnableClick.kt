/*
 * Flips the lane control flag and sends the new value to the view model as an AdasEnableUpdate,
 * then shows the matching banner text. It opens calibration only when switching on while the
 * settings still read uncalibrated.
 */
package com.valbenex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.valbenex.app.data.AdasSettings
import com.valbenex.app.viewmodel.CameraViewModel

/** Lane control toggle button click; opens calibration when enabled before calibrating. */
internal class AdasEnableClick(private val cameraViewModel: CameraViewModel, private val onOpenCalibration: () -> Unit, private val adasSettings: State<AdasSettings>, private val banner: MutableState<String>) : Function0<Unit> {
    override operator fun invoke() {
        val v = !adasSettings.value.enabled
        cameraViewModel.updateAdas(AdasEnableUpdate(v))
        banner.value = if (v) "Контроль полосы включен" else "Контроль полосы выключен"
        if (v && !adasSettings.value.calibrated) onOpenCalibration()
    }
}

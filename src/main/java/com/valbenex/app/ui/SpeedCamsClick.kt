/*
 * Toggles speed camera warnings: it inverts the current speedCams flag and sends it through
 * AdasSpeedCamsUpdate, which leaves master as it is. It then sets the banner to the matching text,
 * and no calibration step follows.
 */
package com.valbenex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.valbenex.app.data.AdasSettings
import com.valbenex.app.viewmodel.CameraViewModel

internal class SpeedCamsClick(private val cameraViewModel: CameraViewModel, private val adasSettings: State<AdasSettings>, private val banner: MutableState<String>) : Function0<Unit> {
    override operator fun invoke() {
        val v = !adasSettings.value.speedCams
        cameraViewModel.updateAdas(AdasSpeedCamsUpdate(v))
        banner.value = if (v) "Предупреждение о камерах включено" else "Предупреждение о камерах выключено"
    }
}

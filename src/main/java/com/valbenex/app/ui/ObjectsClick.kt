/*
 * Toggles object recognition: it reads the current objects flag and sends its inverse to the view
 * model through AdasObjectsUpdate, which also forces master on. It then sets the banner to the
 * matching text.
 */
package com.valbenex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.valbenex.app.data.AdasSettings
import com.valbenex.app.viewmodel.CameraViewModel

internal class ObjectsClick(private val cameraViewModel: CameraViewModel, private val adasSettings: State<AdasSettings>, private val banner: MutableState<String>) : Function0<Unit> {
    override operator fun invoke() {
        val v = !adasSettings.value.objects
        cameraViewModel.updateAdas(AdasObjectsUpdate(v))
        banner.value = if (v) "Распознавание объектов включено" else "Распознавание объектов выключено"
    }
}

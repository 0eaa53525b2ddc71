/*
 * Lights the speed camera icon from speedCams alone; unlike the other icons, it ignores master.
 */
package com.valbenex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.valbenex.app.data.AdasSettings

internal class SpeedCamIconContent(private val adasSettings: State<AdasSettings>) {
    @Composable
    fun Content() {
        SpeedCamIcon(enabled = adasSettings.value.speedCams)
    }
}

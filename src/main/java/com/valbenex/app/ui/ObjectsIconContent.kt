/*
 * Draws the objects icon as enabled only when both the objects flag and master are true.
 */
package com.valbenex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.valbenex.app.data.AdasSettings

internal class ObjectsIconContent(private val adasSettings: State<AdasSettings>) {
    @Composable
    fun Content() {
        ObjectsIcon(enabled = adasSettings.value.objects && adasSettings.value.master)
    }
}

/*
 * Draws the lane control icon as enabled only when both enabled and master are true in the
 * observed settings.
 */
package com.valbenex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.valbenex.app.data.AdasSettings

internal class AdasIconContent(private val adasSettings: State<AdasSettings>) {
    @Composable
    fun Content() {
        AdasIcon(enabled = adasSettings.value.enabled && adasSettings.value.master)
    }
}

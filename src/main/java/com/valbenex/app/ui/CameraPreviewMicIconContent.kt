/*
 * Renders the microphone icon from the micMuted flag of the dvr state, as a function object that
 * takes a Composer and change flags. invoke may skip; otherwise it runs the icon call as a
 * composable lambda instance under a fixed key with changed 0, inside an optional trace section.
 */
package com.valbenex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.valbenex.app.lorvivan.LorvivanState

internal class CameraPreviewMicIconContent(
    private val dvr: State<LorvivanState>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Skips only if changed masked with 0b1011 equals 0b0010 and the composer allows skipping:
        // changed 2 skips, changed 0 runs.
        if ((changed and 0b1011 == 0b0010) && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                484653723,
                changed,
                -1,
                "com.valbenex.app.ui.CameraPreviewScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CameraPreviewScreen.kt:295)"
            )
        }
        val content: @Composable () -> Unit = { MicIcon(currentLorvivanState(dvr).micMuted) }
        (composableLambdaInstance(484653723, true, content) as Function2<Composer, Int, Unit>)(composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

/** The nav column's icon: the same body, called from a composable. */
internal class AudioIconContent(private val dvr: State<LorvivanState>) {
    /**
     * Passes changed 0, and 0 masked with 0b1011 is 0, not 0b0010, so the body never skips here.
     */
    @Composable
    fun Content() = CameraPreviewMicIconContent(dvr)(currentComposer, 0)
}

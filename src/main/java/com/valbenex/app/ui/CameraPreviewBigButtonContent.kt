package com.valbenex.app.ui

import android.content.Context

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.Dp

internal class CameraPreviewBigButtonContent(
    private val btn: Dp,
    private val context: Context,
    private val banner: MutableState<String?>,
) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
    /**
     * Composable body for the big overlay button, shown inside an AnimatedVisibility scope.
     */
    override fun invoke(p1: AnimatedVisibilityScope, p2: Composer, p3: Int) {
        val animatedVisibilityScope = p1
        val `$composer` = p2
        val `$changed` = p3
        // Trace markers are only emitted while a composition trace is being recorded; the key and
        // source tag identify this group.
        if (isTraceInProgress()) {
            traceEventStart(
                -1467293741,
                `$changed`,
                -1,
                "com.valbenex.app.ui.CameraPreviewScreen.<anonymous>.<anonymous> (CameraPreviewScreen.kt:218)"
            )
        }
        // Click, content lambda and colour are fixed here; the two trailing integers are Compose
        // change and default masks and must match the parameter order of BigActionButton.
        BigActionButton(
            CameraPreviewOverlayClick(context,
                animatedVisibilityScope,
                banner),
            null,
            false,
            true,
            dvrBlue,
            btn,
            `ComposableSingletons$CameraPreviewScreenKt`.`lambda-1`,
            `$composer`,
            1600512,
            0b0110
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

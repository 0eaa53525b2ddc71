package com.valbenex.app.ui

import android.content.Context

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

// Icon of the mini-window button
private val MiniWindowIcon: @Composable () -> Unit = {
    PipIcon()
}

/**
 * Holds the button size, context and banner state so the body can run as a plain three-argument
 * function with the caller's composer and change flags.
 */
internal class MiniWindowButtonContent(
    private val btn: Dp,
    private val context: Context,
    private val banner: MutableState<String?>,
) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
    /**
     * Composable body for the big overlay button, shown inside an AnimatedVisibility scope.
     */
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope, composer: Composer, changed: Int) {
        // Trace markers are only emitted while a composition trace is being recorded; the key and
        // source tag identify this group.
        if (isTraceInProgress()) {
            // The trace key is the same number passed to composableLambdaInstance below, so the
            // trace event and the lambda group share one id.
            traceEventStart(
                -1467293741,
                changed,
                -1,
                "com.valbenex.app.ui.CameraPreviewScreen.<anonymous>.<anonymous> (CameraPreviewScreen.kt:218)"
            )
        }
        // Click, content lambda and colour are fixed here; the call sits in a capturing
        // composable body, run with this composer as the screen parts files run theirs.
        val content: @Composable () -> Unit = {
        BigActionButton(
            CameraPreviewOverlayClick(context,
                animatedVisibilityScope,
                banner),
            Modifier,
            false,
            true,
            dvrBlue,
            btn,
            MiniWindowIcon,
        )
        }
        (composableLambdaInstance(-1467293741, true, content) as Function2<Composer, Int, Unit>)(composer, 0)
        // The end is guarded by the same check as the start, so each recorded start gets its
        // matching end.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

/**
 * Кнопка мини-окна на экране предпросмотра: уводит приложение в фон, где сервис
 * показывает плавающее окно с видео.
 */
@Composable
fun AnimatedVisibilityScope.MiniWindowControls(btn: Dp, context: Context, onBanner: (String) -> Unit) {
    // Keyed on onBanner, so a new sink is made only when the callback changes. It starts at null,
    // and its lambda forwards only non-null strings to onBanner.
    val banner = remember(onBanner) { BannerSink<String?>(null) { it?.let(onBanner) } }
    // A new instance is built on every recomposition and holds no state of its own. Passing
    // changed as 0 gives no change information, so nothing inside is skipped on that basis.
    MiniWindowButtonContent(btn, context, banner)(this, currentComposer, 0)
}

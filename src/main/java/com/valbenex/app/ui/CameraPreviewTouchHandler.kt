package com.valbenex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

// Every press shows the controls and bumps the touch counter; events are observed in the initial pass.
internal fun cameraPreviewTouchHandler(
    controlsVisible: MutableState<Boolean>,
    touchSeq: MutableState<Int>,
): suspend AwaitPointerEventScope.() -> Unit = {
    while (true) {
        // The initial pass sees the press before child handlers can consume it, so taps on buttons
        // also count.
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        if (ev.type == PointerEventType.Press) {
            setControlsVisible(controlsVisible, true)
            // Each press bumps the counter, so observers can restart a timer even when the
            // controls are already visible.
            touchSeq.value++
        }
    }
}

package com.valbenex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Backward seek icon
private val PlayerScreenLambda1: @Composable () -> Unit = {
    SeekIcon(false)
}

// Forward seek icon
private val PlayerScreenLambda2: @Composable () -> Unit = {
    SeekIcon(true)
}

/**
 * Each seek direction gets its own instance because the body fixes the SeekIcon argument.
 */
internal object `ComposableSingletons$PlayerScreenKt` {
    internal val `lambda-1`: Function2<Composer, Int, Unit> = composableLambdaInstance(
     1634772581,
            false,
            PlayerScreenLambda1,
     ) as Function2<Composer, Int, Unit>

    /**
     * This key must differ from the backward icon's key, or Compose could confuse their groups.
     */
    internal val `lambda-2`: Function2<Composer, Int, Unit> = composableLambdaInstance(
     1785521069,
            false,
            PlayerScreenLambda2,
     ) as Function2<Composer, Int, Unit>
}

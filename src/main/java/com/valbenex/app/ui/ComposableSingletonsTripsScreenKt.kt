package com.valbenex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Header row title
private val TripsScreenLambda1: @Composable RowScope.() -> Unit = {
    Text(
        "\u041f\u043e\u0435\u0437\u0434\u043a\u0438",
        color = Color.White,
        fontSize = 36.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * The title is constant text, so the lambda can be created once and reused.
 */
internal object `ComposableSingletons$TripsScreenKt` {
    /**
     * The RowScope receiver lets the title sit inside a Row header. The key must stay unique
     * within this file.
     */
    internal val `lambda-1`: Function3<RowScope, Composer, Int, Unit> =
            composableLambdaInstance(
     223044326,
            false,
            TripsScreenLambda1,
     ) as Function3<RowScope, Composer, Int, Unit>
}

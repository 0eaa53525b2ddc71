package com.valbenex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header row content: title, flexible gap, app logo
private val SettingsHeaderRow: @Composable RowScope.() -> Unit = {
    Text(
        "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438",
        color = Color.White,
        fontSize = 36.sp,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.weight(1.0f))
    AppLogo(Modifier.height(52.dp))
}

// The header as a plain three-argument function: a composable lambda is itself a
// ComposableLambdaImpl, which fails the Function3 cast that composableLambdaInstance's invoke does.
private object SettingsScreenHeaderBlock : Function3<RowScope, Composer, Int, Unit> {
    /**
     * Scope, composer and changed are forwarded unchanged. The cast through Any is not checked
     * when compiling, so it holds only while SettingsHeaderRow is a ComposableLambda at run time.
     * Otherwise it throws ClassCastException here, when the header is first drawn.
     */
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        (SettingsHeaderRow as Any as ComposableLambda).invoke(scope, composer, changed)
    }
}

/**
 * The header never changes, so one shared lambda avoids rebuilding it on each recomposition.
 */
internal object SettingsScreenParts {
    /**
     * The Spacer uses weight, which needs RowScope as receiver, hence Function3 rather than
     * Function2.
     */
    // No cast to Function3: Kotlin's cast checks the arity, finds Function2 first and fails.
    internal val header: ComposableLambda =
            composableLambdaInstance(
     1420775195,
            false,
            SettingsScreenHeaderBlock,
     )
}

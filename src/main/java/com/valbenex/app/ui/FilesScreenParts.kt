/*
 * Wraps a fixed 24 dp Spacer as a ComposableLambda that a lazy list can place as an item.
 */
package com.valbenex.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Fixed gap used as a list item
private val FilesListEndSpacer: (LazyItemScope, Composer, Int) -> Unit = { _, composer, _ ->
    composeWith(composer) { Spacer(Modifier.size(24.dp)) }
}

internal object FilesScreenParts {
    /**
     * This is built once with a constant key and tracking off. FilesListEndSpacer ignores the
     * scope and flags it is given.
     */
    internal val endSpacer: Function3<LazyItemScope, Composer, Int, Any?> =
            composableLambdaInstance(
     -5691916,
            false,
            FilesListEndSpacer,
     )
}

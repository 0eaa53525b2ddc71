/*
 * Holds five composable-lambda singletons for the diagnostics screen's row content. Each wraps one
 * title block in a ComposableLambda that is built once with a fixed integer key and tracking
 * turned off. When a row invokes a field, the call passes the RowScope, Composer and changed flags
 * through to the wrapped block.
 */
package com.valbenex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object DiagnosticsScreenParts {
    /**
     * The integer keys are distinct constants, so changing or duplicating one can change how
     * Compose identifies these groups.
     */
    internal val header: Function3<RowScope, Composer, Int, Any?> =
            composableLambdaInstance(
     297080438,
            false,
            DiagnosticsHeaderTitle(),
     )

    internal val dvrTitle: Function3<RowScope, Composer, Int, Any?> =
            composableLambdaInstance(
     -639184963,
            false,
            DvrSectionTitle(),
     )

    internal val recognitionTitle: Function3<RowScope, Composer, Int, Any?> =
            composableLambdaInstance(
     389640294,
            false,
            RecognitionSectionTitle(),
     )

    internal val gpsTitle: Function3<RowScope, Composer, Int, Any?> =
            composableLambdaInstance(
     -1651034811,
            false,
            GpsSectionTitle(),
     )

    internal val deviceTitle: Function3<RowScope, Composer, Int, Any?> =
            composableLambdaInstance(
     603257380,
            false,
            DeviceSectionTitle(),
     )
}

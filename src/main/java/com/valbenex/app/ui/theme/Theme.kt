/*
 * Applies one fixed dark Material 3 color scheme to the wrapped composable content.
 */
package com.valbenex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.valbenex.app.ui.dvrBlue
import com.valbenex.app.ui.dvrRed

/**
 * The surface color is ARGB with alpha CC, about 80 percent opaque, over a black background.
 */
private val DvrColorScheme = darkColorScheme(
    primary = dvrBlue,
    secondary = dvrRed,
    background = Color.Black,
    surface = Color(0xCC1B1B1B)
)

@Composable
fun ValbeNexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DvrColorScheme,
        content = content
    )
}

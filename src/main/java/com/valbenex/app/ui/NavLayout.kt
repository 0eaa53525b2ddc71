package com.valbenex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Fixed insets of the left navigation column and of the top controls. */
object NavLayout {
    /**
     * top is part of the height budget in navButtonSize, so changing it resizes the buttons.
     */
    val top: Dp = 16.dp
    val start: Dp = 16.dp
}

// The left column holds the gear and five action buttons, so its height is 6 buttons + 5 gaps.
private const val NAV_BUTTONS = 6

/** Gap between the nav buttons and the bottom inset, by screen height. */
@Composable
fun navColumnLayout(): Pair<Dp, Dp> {
    val h = LocalConfiguration.current.screenHeightDp
    // The pair is (gap, bottom). Below 560 dp of height it is 10 dp and 12 dp, otherwise 16 dp and
    // 16 dp.
    return if (h < 560) 10.dp to 12.dp else 16.dp to 16.dp
}

/**
 * Size of the large square buttons: as big as fits the nav column into the screen height,
 * within 48 dp (the smallest comfortable touch target) and 104 dp.
 */
@Composable
fun navButtonSize(): Dp {
    val h = LocalConfiguration.current.screenHeightDp.dp
    val (gap, bottom) = navColumnLayout()
    // At 400 dp: (400 − 16 − 12 − 10 × 5) / 6 ≈ 53.7 dp. At 800 dp: (800 − 16 − 16 − 16 × 5) / 6 ≈
    // 114.7 dp.
    val fit = (h - NavLayout.top - bottom - gap * (NAV_BUTTONS - 1)) / NAV_BUTTONS
    // 114.7 dp becomes 104 dp. Below 366 dp of height the 48 dp floor wins, and the column is
    // taller than the height budgeted above.
    return fit.coerceIn(48.dp, 104.dp)
}

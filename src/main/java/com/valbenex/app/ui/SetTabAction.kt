/*
 * Click handler that sets the shared tab state to the file type it was built with.
 */
package com.valbenex.app.ui

import androidx.compose.runtime.MutableState
import com.valbenex.app.lorvivan.DvrFileType

internal class SetTabAction(
    private val tab: MutableState<DvrFileType>,
    private val type: DvrFileType,
) : () -> Unit {
    override fun invoke() { tab.value = type }
}

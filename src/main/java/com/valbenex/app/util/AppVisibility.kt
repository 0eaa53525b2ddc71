/*
 * Holds a process-wide foreground flag that callers write through set and observe as a read-only
 * StateFlow.
 */
package com.valbenex.app.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Отслеживание видимости приложения (на переднем плане / в фоне).
 */
object AppVisibility {
    /**
     * Starts false, so observers see background until set(true).
     */
    private val _foreground = MutableStateFlow(false)
    val foreground: StateFlow<Boolean> = _foreground.asStateFlow()
    fun set(visible: Boolean) { _foreground.value = visible }
}

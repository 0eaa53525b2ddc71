/*
 * Turns a per-file key function into an index-based key lookup over the given list.
 */
package com.valbenex.app.ui

import com.valbenex.app.lorvivan.DvrFile

internal class FileItemKey(
        private val key: (DvrFile) -> Any,
        private val items: List<DvrFile>,
    ) : (Int) -> Any {
        override fun invoke(index: Int): Any = key(items[index])
    }

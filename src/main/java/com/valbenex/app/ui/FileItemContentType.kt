/*
 * Turns a per-file content-type function into an index-based one by looking the file up in the
 * given list. An out-of-range index throws.
 */
package com.valbenex.app.ui

import com.valbenex.app.lorvivan.DvrFile

internal class FileItemContentType(
        private val contentType: (DvrFile) -> Any?,
        private val items: List<DvrFile>,
    ) : (Int) -> Any? {
        override fun invoke(index: Int): Any? = contentType(items[index])
    }

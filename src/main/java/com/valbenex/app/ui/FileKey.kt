/*
 * Builds a list key by joining the file's type name, index and name with no separators.
 */
package com.valbenex.app.ui

import com.valbenex.app.lorvivan.DvrFile

internal object FileKey : (DvrFile) -> String {
            override fun invoke(file: DvrFile): String = "${file.type.name}${file.index}${file.name}"
        }

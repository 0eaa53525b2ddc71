package com.valbenex.app.viewmodel

import com.valbenex.app.lorvivan.DvrFile

/** Key identifying a [DvrFile] in the copy queue by its type and name. */
internal val copyKey: (DvrFile) -> String = { "${it.type.name}/${it.name}" }

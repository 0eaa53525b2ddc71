/*
 * Content-type function that returns null for any item, so every item gets the same content type.
 */
package com.valbenex.app.ui

internal object NullContentType : (Any) -> Any? {
        override fun invoke(item: Any): Any? = null
    }

package com.valbenex.app.ui

/** Default content type of the trip list items: always null. */
object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all trip rows in one content type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") v: Any?): Any? = null
}

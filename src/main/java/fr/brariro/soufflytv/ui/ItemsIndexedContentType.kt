package fr.brariro.soufflytv.ui

import kotlin.jvm.internal.Lambda

/** Grid content type: every item shares the null content type. */
private class ItemsIndexedContentType<T>(private val items: List<T>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // Indexes the list only for its bounds check; the element is discarded.
        items[p1]
        return null
    }
}

package fr.brariro.soufflytv.ui

import kotlin.jvm.internal.Lambda

/** List content type: every item shares the null content type. */
private class ItemsIndexedContentTypeAlt<T>(private val items: List<T>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // Indexes only for the bounds check; the element is discarded.
        items[p1]
        return null
    }
}

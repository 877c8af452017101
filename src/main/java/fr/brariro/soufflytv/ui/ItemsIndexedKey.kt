package fr.brariro.soufflytv.ui

import kotlin.jvm.internal.Lambda

/** Turns an (index, item) key into the grid's index-based key. */
private class ItemsIndexedKey<T>(private val key: (index: Int, item: T) -> Any, private val items: List<T>) :
    Lambda<Any>(1), Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when the index lies outside items.
     */
    override fun invoke(p1: Int): Any = key.invoke(p1, items[p1])
}

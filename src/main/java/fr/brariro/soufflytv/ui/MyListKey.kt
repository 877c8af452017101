package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Channel

/** Stable row identity for the saved items grid. */
internal class MyListKey(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any? {
    /**
     * Gives the caller's key function the item at index; bad indexes throw.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}

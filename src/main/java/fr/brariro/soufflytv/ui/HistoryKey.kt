package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.data.LibraryEntry

/** Stable row identity for the resume list. */
internal class HistoryKey(
    private val key: (Int, LibraryEntry) -> Any,
    private val items: List<LibraryEntry>,
) : (Int) -> Any? {
    /**
     * Gives the caller's key function the entry at index; bad indexes throw.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}

package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.data.LibraryEntry

/** Content type for resume rows; none is set. */
internal class HistoryContentType(private val items: List<LibraryEntry>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the entry still throws on a bad index; every row gets null.
        items[index]
        return null
    }
}

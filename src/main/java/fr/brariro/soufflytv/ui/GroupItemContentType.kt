package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Category

/** Type de contenu d'une ligne : aucun type distinct (null). */
private class GroupItemContentType(private val items: List<Category>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still throws for an out-of-range index; every row returns null.
        items[index]
        return null
    }
}

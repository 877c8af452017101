package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Category

/** Clé d'un élément, calculée à partir de l'index et de la catégorie. */
private class GroupItemKey(
    private val key: (Int, Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {
    /**
     * Throws when index is outside items; the key sees both values.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

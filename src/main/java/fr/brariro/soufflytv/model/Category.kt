package fr.brariro.soufflytv.model

/** Catégorie d'une section ; les catégories spéciales ont un id entre "__". */
data class Category(val id: String, val name: String)

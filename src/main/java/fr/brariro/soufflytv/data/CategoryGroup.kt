package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Category

/** Groupe nommé de catégories. */
data class CategoryGroup(val name: String, val categories: List<Category>)

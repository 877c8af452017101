package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Category
import kotlinx.serialization.json.JsonElement

/** Catégories ayant un identifiant ; le nom manquant devient "Sans nom". */
internal fun categoriesFromJson(json: JsonElement): List<Category> =
    json.asObjects().mapNotNull { o ->
        val id = o.s("category_id") ?: return@mapNotNull null
        // Entries without category_id are dropped; a missing name never drops one.
        Category(id, o.s("category_name") ?: "Sans nom")
    }

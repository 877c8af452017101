package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Category
import kotlin.text.Regex

/**
 * Looks for a LEADING marker that pairs this category with others: either a
 * separator-delimited prefix ("FHD | SPORT", "TNT: SPORT", "[HD] CINÉMA",
 * "AR - SPORT") or a two- or three-letter uppercase code ("FRA SPORT",
 * "USA NEWS").
 *
 * The separated prefix is 2 to 20 characters long, must contain a letter and
 * must be followed by a non-blank rest. The code form requires whitespace and
 * then a non-blank character right after the code.
 */
fun categoryGroup(name: String): String? {
    val separated = SEPARATED_PREFIX.find(name)
    if (separated != null) {
        val prefix = separated.groupValues[1]
        // range.last is the separator itself, so rest starts right after it; a name that is only a
        // marker makes no group.
        val rest = name.substring(separated.range.last + 1).trim()
        // A prefix without letters, such as "24", falls through to the code form.
        if (prefix.any { it.isLetter() } && rest.isNotEmpty()) {
            return prefix.uppercase()
        }
    }
    // Case-sensitive and returned as written, so "Fra sport" gives null.
    return CODE_PREFIX.find(name)?.groupValues?.get(1)
}

/**
 * Groups categories by their leading marker. A marker shared by fewer than
 * two categories doesn't make a group. Larger groups come first, ties by name.
 */
fun groupCategories(categories: List<Category>): List<CategoryGroup> {
    val groupNameByCategory = categories.mapNotNull { category ->
        categoryGroup(category.name)?.let { it to category }
    }
    // Insertion order keeps each group's categories in input order; only the groups are re-sorted.
    val byName = linkedMapOf<String, MutableList<Category>>()
    for ((name, category) in groupNameByCategory) {
        byName.getOrPut(name) { mutableListOf() }.add(category)
    }
    return byName
        .filter { it.value.size >= 2 }
        .map { (name, cats) -> CategoryGroup(name, cats) }
        .sortedWith(compareByDescending<CategoryGroup> { it.categories.size }.thenBy { it.name })
}

private val SEPARATED_PREFIX =
    Regex("""^[\s\[(|#*■•►▶★]*([^\s:|\-–—\[\]()■•►▶★]{2,20})\s*[:|\-–—\])■•►▶★]""")
private val CODE_PREFIX = Regex("""^[\s\[(|#*■•►▶★]*([A-Z]{2,3})\s+\S""")

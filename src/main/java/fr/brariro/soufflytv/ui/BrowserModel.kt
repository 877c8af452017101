package fr.brariro.soufflytv.ui

private const val HOME_ROW = 24

/** Cap on search results. */
private const val SEARCH_LIMIT = 40

/**
 * Special category ids (non-real categories selectable from the categories rail).
 */
internal const val FAVORITES = "__fav__"
internal const val RECENTS = "__recent__"
internal const val ALL_CATEGORIES = "__all__"
/** "On now" category id. */
internal const val NOW_ON = "__now__"

/**
 * NOW_ON is deliberately absent: only favorites, recents and all-categories count as special here.
 */
internal fun isSpecialCategory(id: String): Boolean =
    id == FAVORITES || id == RECENTS || id == ALL_CATEGORIES

package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.data.CategoryGroup
import fr.brariro.soufflytv.data.LibraryStore
import fr.brariro.soufflytv.model.Section
import fr.brariro.soufflytv.model.Source

/**
 * Sets the hidden flag of every category in [group] at once, passing the
 * received value through unchanged.
 */
private class GroupVisibilityToggle(
    private val group: CategoryGroup,
    private val library: LibraryStore,
    private val source: Source,
    private val section: Section,
) : (Boolean) -> Unit {
    /**
     * All categories in the group get the same flag. An empty group yields an empty id list.
     */
    override fun invoke(hidden: Boolean) {
        setHidden(library, source, section, group.categories.map { it.id }, hidden)
    }
}

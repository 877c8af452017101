package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.model.Section

/** The live groups of the model. */
internal suspend fun BrowserModel.liveGroups(): List<Category> = groupsFor(Section.LIVE)

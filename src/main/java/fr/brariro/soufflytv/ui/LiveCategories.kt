package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.model.Section

/** Live categories straight from the provider. */
internal suspend fun BrowserModel.liveCategories(): List<Category> = provider.categories(Section.LIVE)

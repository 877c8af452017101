/*
 * Lists the movie section's channels for the category the caller supplies, via channelsFor.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Section

internal suspend fun BrowserModel.movieChannels(all: Category): List<Channel> = channelsFor(Section.MOVIES, all)

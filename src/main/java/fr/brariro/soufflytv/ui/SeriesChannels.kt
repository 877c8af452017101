/*
 * Lists the series section's channels for the category the caller supplies, via channelsFor.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Section

internal suspend fun BrowserModel.seriesChannels(all: Category): List<Channel> = channelsFor(Section.SERIES, all)

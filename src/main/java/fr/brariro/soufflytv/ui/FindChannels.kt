package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Section

/** Contents of the target section, used by search. */
internal suspend fun BrowserModel.findChannels(target: Section, all: Category): List<Channel> = channelsFor(target, all)

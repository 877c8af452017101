package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Section

/** The whole live catalog, across all groups. */
internal suspend fun BrowserModel.allLiveChannels(): List<Channel> =
    channelsFor(Section.LIVE, Category("__all__", ""))

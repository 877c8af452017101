package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.data.groupVariants
import fr.brariro.soufflytv.model.Channel

/** Groups the variants of the channels in the list. */
internal suspend fun groupChannels(list: List<Channel>): List<ChannelGroup> = groupVariants(list)

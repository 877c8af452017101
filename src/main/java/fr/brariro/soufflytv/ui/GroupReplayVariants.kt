package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.data.groupVariants
import fr.brariro.soufflytv.model.Channel

/** Groups the channels of a replay category into their variant groups. */
internal fun groupReplayVariants(list: List<Channel>): List<ChannelGroup> = groupVariants(list)

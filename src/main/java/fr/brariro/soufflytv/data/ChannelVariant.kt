/*
 * Pairs one channel with its quality label and rank.
 */
package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Channel

/**
 * Higher rank is better; duplicate labels get a count, e.g. "HD 2".
 */
data class ChannelVariant(val channel: Channel, val quality: String, val rank: Int)

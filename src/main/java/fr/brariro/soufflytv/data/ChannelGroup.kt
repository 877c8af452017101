package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Channel

/**
 * A cluster of channels believed to be one real service in several qualities
 * (SD / HD / FHD / UHD). The first variant is the group's main entry.
 */
data class ChannelGroup(
    val key: String,
    val name: String,
    val variants: List<ChannelVariant>,
) {
    /**
     * Throws if variants is empty. Built by groupVariants, this is the lowest-ranked variant.
     */
    val main: Channel get() = variants.first().channel
}

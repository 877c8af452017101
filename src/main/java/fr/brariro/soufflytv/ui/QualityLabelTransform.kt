/*
 * Labels a channel variant with the first word of its quality text.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.data.ChannelVariant

internal object QualityLabelTransform : (ChannelVariant) -> CharSequence {
    /**
     * With no space, the whole quality text is returned, e.g. "720p HD" gives "720p" and "720p"
     * stays "720p".
     */
    override fun invoke(variant: ChannelVariant) =
        variant.quality.substringBefore(' ')
}

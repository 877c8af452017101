/*
 * Holds a chosen group, a position in it and an optional programme.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.model.Programme

internal data class GuideChoice(
    val group: ChannelGroup,
    val index: Int,
    val programme: Programme?,
)

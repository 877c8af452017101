/*
 * Maps a list index to the key of the group at that index.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.data.ChannelGroup

class ReplayChannelKey(
    val key: (ChannelGroup) -> Any,
    val items: List<ChannelGroup>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}

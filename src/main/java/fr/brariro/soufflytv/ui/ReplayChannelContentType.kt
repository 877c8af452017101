/*
 * Adapts a per-group content-type function to an index lookup over a fixed group list.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.data.ChannelGroup

class ReplayChannelContentType(
    val contentType: (ChannelGroup) -> Any?,
    val items: List<ChannelGroup>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}

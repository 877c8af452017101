/*
 * Turns an index into a lazy-list key by passing the index and its channel to the key function.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Channel

class ChannelItemKeys(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}

/*
 * Gives every channel index a null content type, after an index lookup that throws when out of
 * range.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Channel

class ChannelItemTypes(private val items: List<Channel>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = items[i].let { null }
}

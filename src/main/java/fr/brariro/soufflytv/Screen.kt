/*
 * Defines the closed set of app destinations, each carrying the data its screen needs;
 * MainActivity enters picture-in-picture on leaving the app only while the current screen is a
 * Player.
 */
package fr.brariro.soufflytv

import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Section
import fr.brariro.soufflytv.model.Source

sealed interface Screen {
    data object Sources : Screen
    data class AddSource(val editing: Source? = null) : Screen
    data class Browse(val source: Source) : Screen
    /**
     * index is the position of the current entry within channels.
     */
    data class Player(val source: Source, val channels: List<Channel>, val index: Int) : Screen
    data class Movie(val source: Source, val channels: List<Channel>, val index: Int) : Screen
    data class Series(val source: Source, val series: Channel) : Screen
    data object Settings : Screen
    data class ManageCategories(val source: Source, val section: Section) : Screen
}

/*
 * Reduced player state that VideoPlayer reports through onStatus; only Error carries a display
 * message.
 */
package fr.brariro.soufflytv.player

/** État simplifié du lecteur. */
sealed interface PlayerStatus {
    data object Loading : PlayerStatus
    data object Playing : PlayerStatus
    data object Ended : PlayerStatus
    data class Error(val message: String) : PlayerStatus
}

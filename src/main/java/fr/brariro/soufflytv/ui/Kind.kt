/*
 * Three enum constants, each carrying a display title and a hint string.
 */
package fr.brariro.soufflytv.ui

internal enum class Kind(val title: String, val hint: String) {
    M3U("Playlist", "M3U · M3U8"),
    XTREAM("Xtream Codes", "Identifiant + mot de passe"),
    STALKER("Portail MAC", "Stalker · Ministra"),
}

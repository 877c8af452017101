package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Channel

/**
 * Sortie du [M3uParser] : les chaînes et les URL d'EPG externes déclarées dans
 * l'en-tête `#EXTM3U` (attribut `x-tvg-url` / `tvg-url` / `url-tvg`, plusieurs URL
 * possibles, séparées par des virgules).
 */
class M3uPlaylist(
    val channels: List<Channel>,
    val epgUrls: List<String>,
)

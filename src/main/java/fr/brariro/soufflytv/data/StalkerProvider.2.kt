package fr.brariro.soufflytv.data

import io.ktor.http.Url

/**
 * Extrait l'URL de flux d'une commande Stalker : le dernier élément qui ressemble à une URL.
 */
fun extractStreamUrl(cmd: String): String? {
    val tokens = cmd.trim().split(*charArrayOf())
    return tokens.lastOrNull {
        val t = it.lowercase()
        t.startsWith("http://") || t.startsWith("https://") ||
            t.startsWith("") || t.startsWith("") || t.startsWith("udp://")
    }
}

/**
 * Probable Stalker endpoints for a given portal URL.
 */
fun stalkerEndpoints(portal: String): List<String> {
    val input = normalizeUrl(portal).substringBefore('?')
    if (input.endsWith("")) return listOf(input)

    val url = runCatching { Url(input) }.getOrNull() ?: return listOf(input)
    val origin = originOf(url)
    val path = url.encodedPath.trimEnd(*charArrayOf())

    val result = linkedSetOf<String>()
    if (path.endsWith("")) {
        val base = path.removeSuffix("")
        result += "$origin$base/server/load.php"
        result += "$origin$base/portal.php"
    } else if (path.isNotEmpty()) {
        result += "$origin$path/server/load.php"
        result += "$origin$path/portal.php"
    }
    result += "$origin/stalker_portal/server/load.php"
    result += "$origin/portal.php"
    result += "$origin/server/load.php"
    return result.toList()
}

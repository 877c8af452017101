package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Section

/**
 * Transforme la réponse brute d'une action Xtream en liste de [Channel].
 *
 * On tente d'abord le décodage typé [decodeXtItems] ; en cas d'échec, on
 * retombe sur parseJsonOrNull et [XtItem.from] pour chaque objet.
 */
internal fun channelsFromText(
    text: String,
    provider: XtreamProvider,
    section: Section,
    ext: String,
): List<Channel> {
    // The generic parse runs only if typed decoding returns null; if both fail, this throws.
    val items = decodeXtItems(text) ?: parseJsonOrNull(text)?.asObjects()?.map { XtItem.from(it) }
        ?: throw IptvException("Réponse du serveur illisible (est-ce bien un serveur Xtream ?)")
    val out = ArrayList<Channel>(items.size)
    for (item in items) {
        // Items the provider cannot map are skipped, so the result can be shorter.
        val channel = provider.toChannel(item, section, ext) ?: continue
        out.add(channel)
    }
    return out
}

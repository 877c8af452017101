package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Programme

/**
 * Extraction XMLTV légère et tolérante : on ne construit JAMAIS de DOM, on joue
 * sur des substrings (indexOf) et quelques regex.
 *
 * Le parseur est INCRÉMENTAL : il s'alimente par blocs ([feed]) et ne garde en
 * tampon que l'élément en cours ; le résultat s'obtient avec [finish].
 *
 * Les tvg-id des playlists IPTV (« 5692550 », « IT1.it »...) ne correspondent pas
 * forcément aux <channel id> de la grille. On bâtit donc une table nom-normalisé → id
 * depuis les <channel> dont un <display-name> est retenu, et on accepte les
 * programmes d'un canal si son id EST retenu OU si son id a été rattaché à un nom
 * retenu. Sans liste d'ids ([wantedIds] nul), tous les canaux sont acceptés.
 */
class XmltvParser(
    private val wantedIds: Set<String>?,
    private val wantedNames: Set<String>,
    private val from: Long,
    private val to: Long,
) {
    private val buffer = StringBuilder()
    private val programmes = HashMap<String, ArrayList<Programme>>()

    /** Table nom-normalisé → id de canal EPG, alimentée par <channel> -> <display-name>. */
    private val nameToId = HashMap<String, String>()

    /** Ids de canaux EPG rattachés à un nom retenu. */
    private val idsFromNames = HashSet<String>()

    /** Ajoute un bloc du flux XMLTV, traite les éléments complets et garde le reliquat en tampon. */
    fun feed(chunk: String) {
        buffer.append(chunk)
        drain()
    }

    /** À appeler quand le flux est épuisé : traite le reliquat, trie et dédoublonne. */
    fun finish(): Map<String, List<Programme>> {
        drain()
        buffer.clear()
        // Tri par début puis dédoublonnage des programmes ayant le même début.
        val result = LinkedHashMap<String, List<Programme>>(programmes.size * 4 / 3 + 1)
        for ((id, list) in programmes) {
            val seen = HashSet<Long>((list.size * 4 / 3) + 1)
            // The sort is stable, so among programmes with the same start the first one fed is
            // kept.
            result[id] = list.sortedBy { it.start }.filter { seen.add(it.start) }
        }
        return result
    }

    /** Id EPG associé à un nom normalisé, ou null s'il n'est pas connu. */
    fun idForName(normalizedName: String): String? = nameToId[normalizedName]

    private fun drain() {
        // Position à partir de laquelle chercher le prochain élément, programme ou channel.
        var cursor = 0
        var lastUsefulQueueStart = -1 // début d'un élément incomplet à garder en tampon.
        while (true) {
            val pProg = buffer.indexOf("<programme", cursor)
            val pChan = buffer.indexOf("<channel", cursor)
            val indexStart = when {
                pProg < 0 -> pChan
                pChan < 0 -> pProg
                else -> minOf(pProg, pChan)
            }
            if (indexStart < 0) {
                break
            }
            val isProgramme = indexStart == pProg
            val close = if (isProgramme) "</programme>" else "</channel>"
            val end = buffer.indexOf(close, indexStart)
            if (end < 0) {
                // Everything from here on is kept, so the element is reparsed whole once its
                // closing tag arrives.
                lastUsefulQueueStart = indexStart
                break // élément incomplet, on attend le prochain bloc.
            }
            val item = buffer.substring(indexStart, end + close.length)
            if (isProgramme) handleProgramme(item) else handleChannel(item)
            cursor = end + close.length
        }
        // Sans élément en cours, on garde les 16 derniers caractères : une balise
        // ouvrante peut être coupée entre deux blocs.
        val cutAt = if (lastUsefulQueueStart >= 0) lastUsefulQueueStart else maxOf(cursor, buffer.length - 16)
        if (cutAt > 0) {
            val remain = buffer.substring(cutAt)
            buffer.clear()
            buffer.append(remain)
        }
    }

    private fun handleChannel(element: String) {
        val tagClose = element.indexOf('>')
        // Only the opening tag is searched for the id, so ids on nested elements are ignored.
        val opening = if (tagClose < 0) element else element.substring(0, tagClose + 1)
        val id = ATTR_ID.find(opening)?.groupValues?.get(1)?.trim()?.lowercase() ?: return
        for (m in DISPLAY_NAME.findAll(element)) {
            val name = normalizeChannelName(xmlUnescape(m.groupValues[1]))
            if (name.isNotEmpty() && (wantedIds == null || name in wantedNames)) {
                // The first channel that claims a name keeps it; later ones are ignored.
                if (!nameToId.containsKey(name)) {
                    nameToId[name] = id
                    idsFromNames.add(id)
                }
            }
        }
    }

    private fun handleProgramme(element: String) {
        val tagClose = element.indexOf('>')
        val opening = if (tagClose < 0) element else element.substring(0, tagClose + 1)
        val id = ATTR_CHANNEL.find(opening)?.groupValues?.get(1)?.trim()?.lowercase() ?: return
        // Channel ids are lowercased, so only lowercase entries of wantedIds can match.
        if (wantedIds != null && id !in wantedIds && id !in idsFromNames) {
            return
        }
        val start = ATTR_START.find(opening)?.groupValues?.get(1)?.let(::parseXmltvTime) ?: return
        // Sans heure de fin lisible, on suppose une heure de programme.
        val stop = ATTR_STOP.find(opening)?.groupValues?.get(1)?.let(::parseXmltvTime)
            ?: (start + HOUR_MS)
        // A programme is kept if it overlaps [from, to], and both bounds count.
        if (stop < from || start > to) {
            return
        }
        val title = TITLE.find(element)?.groupValues?.get(1)
            ?.let { xmlUnescape(it) }?.trim()
            ?: return
        if (title.isEmpty()) {
            return
        }
        val desc = DESC.find(element)?.groupValues?.get(1)
            ?.let { xmlUnescape(it) }?.trim()?.ifEmpty { null }
        programmes.getOrPut(id) { ArrayList() }
            .add(Programme(start, stop, title, desc))
    }

    companion object {
        /**
         * The leading whitespace stops a match inside a longer attribute name ending in the same
         * word. A value cannot contain either quote character.
         */
        private val ATTR_ID = Regex("""\sid\s*=\s*["']([^"']*)["']""")
        private val ATTR_CHANNEL = Regex("""\schannel\s*=\s*["']([^"']*)["']""")
        private val ATTR_START = Regex("""\sstart\s*=\s*["']([^"']*)["']""")
        private val ATTR_STOP = Regex("""\sstop\s*=\s*["']([^"']*)["']""")
        /**
         * The lazy match also spans newlines and stops at the first closing tag.
         */
        private val DISPLAY_NAME = Regex("""<display-name[^>]*>([\s\S]*?)</display-name>""")
        private val TITLE = Regex("""<title[^>]*>([\s\S]*?)</title>""")
        private val DESC = Regex("""<desc[^>]*>([\s\S]*?)</desc>""")
    }
}

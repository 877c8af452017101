package fr.brariro.soufflytv.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Décodeur tolérant (Json lenient). */
private val ItemsJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    // Null or unknown values for fields with defaults fall back to the default instead of failing
    // the whole list.
    coerceInputValues = true
}

/** Chaîne sans espaces autour, ou `null` si elle est vide ou vaut "null". */
internal fun clean(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

/**
 * Décode une liste de [XtItem] depuis la réponse brute.
 *
 * On cherche le premier `{` ou `[` dans le texte ; tout ce qui précède
 * est élagué avant de tenter le décodage typé via kotlinx-serialization.
 *
 * Renvoie `null` si rien d'exploitable n'est trouvé ou si le décodage échoue.
 */
internal fun decodeXtItems(text: String): List<XtItem>? {
    val firstBrace = text.indexOfFirst { it == '{' || it == '[' }
    if (firstBrace < 0) return null
    // Avoids copying when the text already starts with JSON.
    val payload = if (firstBrace == 0) text else text.substring(firstBrace)
    return try {
        // Soit un tableau racine, soit un objet dont on garde les valeurs.
        if (payload.first() == '[') {
            ItemsJson.decodeFromString(ListSerializer(XtItem.serializer()), payload)
        } else {
            // Object form: keys are discarded and only the values are kept, in map order.
            val map = ItemsJson.decodeFromString(MapSerializer(String.serializer(), XtItem.serializer()), payload)
            map.values.toList()
        }
    } catch (e: Exception) {
        // Any decoding error gives null so the caller can try a looser parse.
        null
    }
}

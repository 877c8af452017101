/*
 * Reads any JSON primitive (string, number or boolean) as its text and always writes a plain
 * string, so a field sent as 42 or true decodes to "42" or "true". With a non-JSON decoder it
 * falls back to an ordinary string decode.
 */
package fr.brariro.soufflytv.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Tolère : chaîne, nombre ou booléen → décodé comme texte. JSON nul, objet ou tableau ⇒ "". */
object LooseString : KSerializer<String> {
    override val descriptor = PrimitiveSerialDescriptor("LooseString", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): String {
        val json = decoder as? JsonDecoder ?: return decoder.decodeString()
        val el = json.decodeJsonElement()
        // JsonNull is itself a JsonPrimitive, so it is excluded explicitly; otherwise its content
        // "null" would come back as text.
        return if (el is JsonPrimitive && el !is JsonNull) el.content else ""
    }
    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)
}

package fr.brariro.soufflytv.player

/** Mots trouvés dans le *nom/libellé* d'une piste qui trahissent une audiodescription. */
private val AUDIO_DESCRIPTION_WORDS = listOf(
    "audiodescription", "audio description", "audio-description", "audiodesc",
    "malvoyant", "visually impaired", "described video", "video description", "[qad]",
)

/** Marqueur de piste « audio-description » en abréviation isolée, ex. « Français [AD] ». */
private val AUDIO_DESCRIPTION_TAG = Regex("(^|[\\s\\[(\\-_/|·:])(ad|qad)($|[\\s\\])\\-_/|·:])")

/**
 * Une piste est-elle une audiodescription ? Signal principal : le code de langue `qad`.
 * Sinon, dans le nom affiché : mots-clés (« audio description », « malvoyant », « [QAD] »…)
 * ou « AD »/« QAD » en abréviation isolée (évite le faux AD de « Cadet »).
 */
internal fun isAudioDescription(label: String?, language: String?): Boolean {
    // The language code outranks the label; trim and lowercase accept " QAD".
    if (language?.trim()?.lowercase() == "qad") return true
    // Lowercased so the word list and regex need only lowercase forms; no label means no
    // description.
    val name = label?.lowercase() ?: return false
    return AUDIO_DESCRIPTION_WORDS.any(name::contains) || AUDIO_DESCRIPTION_TAG.containsMatchIn(name)
}

/**
 * Piste audio cible pour basculer vers (ou depuis) l'audiodescription, ou null si la piste
 * actuelle a déjà la nature voulue ou qu'aucune piste ne convient. La langue de la piste
 * actuelle est préférée, sans jamais bloquer la bascule.
 */
internal fun pickAudioTrack(tracks: List<TrackOption>, wantAudioDescription: Boolean): TrackOption? {
    // With no selected track there is nothing to switch from.
    val current = tracks.firstOrNull { it.selected } ?: return null
    if (current.audioDescription == wantAudioDescription) return null
    val candidates = tracks.filter { it.audioDescription == wantAudioDescription }
    if (candidates.isEmpty()) return null
    // A null current language must not match candidates whose language is also null; falling back
    // to the first candidate keeps the switch possible.
    return candidates.firstOrNull { current.language != null && it.language == current.language } ?: candidates.first()
}

/** Vitesses de lecture proposées. 1× = « Normale ». */
val PLAYBACK_SPEEDS = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)

/** Libellé compact d'une vitesse : « Normale » pour 1×, sinon le multiplicateur (« ×1,25 »). */
fun speedLabel(speed: Float): String =
    if (speed == 1f) "Normale" else "×${speed.toString().removeSuffix(".0").replace('.', ',')}"

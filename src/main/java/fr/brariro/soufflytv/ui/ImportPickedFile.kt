package fr.brariro.soufflytv.ui

import androidx.compose.runtime.MutableState
import fr.brariro.soufflytv.platform.PickedFile
import fr.brariro.soufflytv.platform.nowMillis
import fr.brariro.soufflytv.platform.writeAppFile

/**
 * Contrôle et importe une playlist M3U tirée du sélecteur. Vérifie d'abord que
 * le contenu est du M3U, puis l'écrit dans un fichier « .m3u » de l'app et le
 * pose sur la source. On nomme la source d'après le fichier si elle est vide.
 */
internal suspend fun importPickedFile(
    picked: PickedFile,
    id: String,
    test: MutableState<TestResult?>,
    localFile: MutableState<String?>,
    localFileName: MutableState<String?>,
    name: MutableState<String>,
    importing: MutableState<Boolean>,
) {
    // Contrôle : la balise « #EXTINF » est propre au format M3U
    if (!picked.content.contains("#EXTINF", ignoreCase = true)) {
        test.value = TestResult.Failed("« ${picked.name} » n'est pas une playlist M3U")
        // The flag is cleared on rejection too, so it never stays set after a non-M3U file.
        importing.value = false
        return
    }
    // Nom unique à chaque import.
    val fileName = "playlist-$id-${nowMillis()}.m3u"
    // The file is written before any state refers to it.
    writeAppFile(fileName, picked.content)
    localFile.value = fileName
    localFileName.value = picked.name
    // Only a blank name is replaced: "tv.m3u" gives "tv", and a name with no dot is kept whole.
    if (name.value.isBlank()) name.value = picked.name.substringBeforeLast('.')
    importing.value = false
}

package fr.brariro.soufflytv.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Côté lecteur branché au contrôleur par VideoPlayer, le temps que le lecteur existe. */
interface PlayerImpl {
    fun setSpeed(speed: Float)
    fun selectAudio(id: String)
    fun selectText(id: String?)
    fun togglePause()
    fun seekTo(ms: Long)
}

/**
 * Commandes et état observable du lecteur pour l'interface : pistes, lecture en cours,
 * position et durée (0 en direct), format d'image et vitesse.
 */
class PlayerController {
    var audioTracks by mutableStateOf<List<TrackOption>>(emptyList())
    var textTracks by mutableStateOf<List<TrackOption>>(emptyList())
    var isPlaying by mutableStateOf(false)
    var positionMs by mutableLongStateOf(0L)
    var durationMs by mutableLongStateOf(0L)
    var aspect by mutableStateOf(AspectMode.FIT)
    var speed by mutableFloatStateOf(1f)
        private set

    /** Appelés par la surface vidéo (activité de l'utilisateur, double appui). */
    var onSurfaceActivity: (() -> Unit)? = null
    var onSurfaceDoubleClick: (() -> Unit)? = null

    private var impl: PlayerImpl? = null

    /** Un nouveau lecteur reprend la vitesse choisie. */
    fun attach(impl: PlayerImpl) {
        this.impl = impl
        impl.setSpeed(speed)
    }

    fun detach() { impl = null }

    fun selectAudio(id: String) { impl?.selectAudio(id) }

    /** null coupe les sous-titres. */
    fun selectText(id: String?) { impl?.selectText(id) }

    fun changeSpeed(speed: Float) {
        this.speed = speed
        impl?.setSpeed(speed)
    }

    fun togglePause() { impl?.togglePause() }

    fun seekTo(ms: Long) {
        impl?.seekTo(ms)
        positionMs = ms
    }

    /** Avance ou recule de [deltaMs], sans sortir de [0, durée]. */
    fun seekBy(deltaMs: Long) {
        val end = if (durationMs > 0) durationMs else Long.MAX_VALUE
        seekTo((positionMs + deltaMs).coerceIn(0L, end))
    }
}

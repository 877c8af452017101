/*
 * Builds a Media3 ExoPlayer for a StreamRequest, shows it in a PlayerView embedded in Compose, and
 * keeps a PlayerController in sync with it. A new player is built only when the request changes.
 * An effect keyed on that player wires listeners that push status, playing state and track lists
 * outward. It also attaches a PlayerImpl so the controller can drive speed, tracks, pause and
 * seeking, and on dispose it tears all of this down and releases the player. A separate loop
 * copies position and duration every 500 ms, and the view's update step applies the controller's
 * aspect mode.
 */
package fr.brariro.soufflytv.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.annotation.OptIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import fr.brariro.soufflytv.data.DEFAULT_USER_AGENT
import fr.brariro.soufflytv.data.DnsMode
import fr.brariro.soufflytv.data.estimateFrameRate
import fr.brariro.soufflytv.model.StreamRequest
import fr.brariro.soufflytv.platform.SecureDns
import fr.brariro.soufflytv.platform.findActivity
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

@Composable
fun VideoPlayer(
    request: StreamRequest,
    controller: PlayerController,
    options: PlayerOptions,
    modifier: Modifier,
    onStatus: (PlayerStatus) -> Unit,
) {
    val context = LocalContext.current
    // Lets the long-lived listener below always call the latest onStatus lambda without re-running
    // the effect.
    val currentOnStatus by rememberUpdatedState(onStatus)

    // Keyed only on request: options and the secure DNS mode are read once inside buildPlayer, so
    // changing them alone reuses the existing player.
    val player = remember(request) { buildPlayer(context, request, options) }

    // Runs once per built player; its onDispose releases that same player before the effect for a
    // newer one is set up.
    DisposableEffect(player) {
        // On vide les listes de pistes de l'éventuelle source précédente
        // en attendant celles du nouveau flux.
        controller.audioTracks = emptyList()
        controller.textTracks = emptyList()
        val listener = object : Player.Listener {
            // Only buffering, ready and ended map to a status; idle is ignored, and failures
            // arrive through onPlayerError instead.
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> currentOnStatus(PlayerStatus.Loading)
                    Player.STATE_READY -> currentOnStatus(PlayerStatus.Playing)
                    Player.STATE_ENDED -> currentOnStatus(PlayerStatus.Ended)
                    else -> Unit
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                controller.isPlaying = isPlaying
            }

            // Both lists are rebuilt on every change, so their selected flags follow the latest
            // override applied by selectTrack.
            override fun onTracksChanged(tracks: Tracks) {
                controller.audioTracks = trackOptions(tracks, C.TRACK_TYPE_AUDIO)
                controller.textTracks = trackOptions(tracks, C.TRACK_TYPE_TEXT)
            }

            override fun onPlayerError(error: PlaybackException) {
                // Falling behind a live window is recovered silently by jumping to the default
                // live position and preparing again; no Error status is emitted in that case.
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    player.seekToDefaultPosition()
                    player.prepare()
                } else {
                    currentOnStatus(PlayerStatus.Error(describe(error)))
                }
            }
        }
        player.addListener(listener)

        // Fréquence d'image automatique : dès qu'on connaît les images par
        // seconde de la vidéo (via les métadonnées de frame), on applique le
        // mode d'affichage correspondant. Nouveau player = nouvelle décision.
        val activity = context.findActivity()
        // Presentation timestamps are collected only while the format gives no frame rate, and
        // estimateFrameRate reads them once 48 have been gathered.
        val sampleTimestampsUs = mutableListOf<Long>()
        // Une seule décision ; quand le flux n'expose pas format.frameRate,
        // on estime la fréquence depuis les horodatages des frames.
        val decided = AtomicBoolean(!options.autoFrameRate || activity == null)
        val mainHandler = Handler(Looper.getMainLooper())
        // Called for rendered video frames, possibly off the main thread, hence the atomic flag
        // and the post to the main handler.
        val frameListener = VideoFrameMetadataListener { presentationTimeUs, _, format, _ ->
            if (decided.get()) return@VideoFrameMetadataListener

            fun decide(fps: Float) {
                // getAndSet lets only one caller past, so the display mode is switched at most
                // once per player even if two frames race here.
                if (decided.getAndSet(true)) return
                // Le changement de mode d'affichage se fait sur le thread principal.
                mainHandler.post {
                    if (activity != null) {
                        // A failing mode switch is swallowed, and playback continues at the
                        // display's current rate.
                        runCatching { FrameRateSwitcher.apply(activity, fps) }
                    }
                }
            }

            if (format.frameRate > 0) {
                decide(format.frameRate)
                return@VideoFrameMetadataListener
            }
            sampleTimestampsUs += presentationTimeUs
            // At 48 samples estimation starts and is retried on every later frame with the growing
            // list. A null result keeps sampling until more than 240 samples, then the flag is set
            // and no switch happens.
            if (sampleTimestampsUs.size >= 48) {
                val estimated = estimateFrameRate(sampleTimestampsUs)
                when {
                    estimated != null -> decide(estimated)
                    sampleTimestampsUs.size > 240 -> decided.set(true) // abandon, laisse le débit natif
                }
            }
        }
        // Registered only when a decision is still pending, and removed again in onDispose.
        if (!decided.get()) player.setVideoFrameMetadataListener(frameListener)

        // The controller reaches the player only through this object, which is detached in
        // onDispose before the player is released.
        controller.attach(
            object : PlayerImpl {
                override fun setSpeed(speed: Float) {
                    player.setPlaybackSpeed(speed)
                }

                override fun selectAudio(id: String) {
                    selectTrack(player, C.TRACK_TYPE_AUDIO, id)
                }

                // A null id turns the whole text track type off; a non-null id re-enables it
                // inside selectTrack.
                override fun selectText(id: String?) {
                    if (id == null) {
                        player.trackSelectionParameters = player.trackSelectionParameters
                            .buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                            .build()
                    } else {
                        selectTrack(player, C.TRACK_TYPE_TEXT, id)
                    }
                }

                override fun togglePause() {
                    // Uses playWhenReady rather than isPlaying, so a player buffering with play
                    // requested is paused instead of being asked to play again.
                    if (player.playWhenReady) player.pause() else player.play()
                }

                override fun seekTo(ms: Long) {
                    player.seekTo(ms)
                }
            },
        )

        // Pause/reprise suivant le cycle de vie de l'activité : on reprend
        // la lecture au retour si elle était en cours à l'arrêt.
        val lifecycle = (context.findActivity() as? LifecycleOwner)?.lifecycle
        // Captures the requested state at ON_STOP, so ON_START resumes only if playback was
        // requested when the activity stopped; a pause chosen by the user stays paused.
        var wasPlaying = false
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    wasPlaying = player.playWhenReady
                    player.pause()
                }
                Lifecycle.Event.ON_START -> {
                    if (wasPlaying) {
                        wasPlaying = false
                        player.play()
                    }
                }
                else -> Unit
            }
        }
        lifecycle?.addObserver(lifecycleObserver)

        // Lifecycle events and controller calls are cut off first, pending frame rate posts from
        // this handler are dropped, and the player is released last.
        onDispose {
            lifecycle?.removeObserver(lifecycleObserver)
            controller.detach()
            player.clearVideoFrameMetadataListener(frameListener)
            mainHandler.removeCallbacksAndMessages(null)
            player.removeListener(listener)
            player.release()
        }
    }

    // Poll la position/durée pour la barre de progression VOD. Tourne
    // en continu pendant que le player existe ; inoffensif en live
    // (durée = UNSET → durationMs reste à 0).
    LaunchedEffect(player) {
        while (true) {
            // Clamped so the progress bar never receives a negative position.
            controller.positionMs = player.currentPosition.coerceAtLeast(0)
            val duration = player.duration
            // Example: a 90-minute VOD yields 5_400_000 ms, while a live stream, an unset duration
            // or a non-positive value all yield 0.
            controller.durationMs = if (
                options.live || duration == C.TIME_UNSET || duration <= 0
            ) {
                0L
            } else {
                duration
            }
            // The delay is cancellable, so the otherwise endless loop stops when the player key
            // changes or the composable leaves the composition.
            delay(500)
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            PlayerView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                useController = false // pas de contrôles intégrés au PlayerView
                setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                // Keeps the display awake while the view is attached.
                keepScreenOn = true
                // La vue ni ses descendants ne prennent le focus : la
                // télécommande reste sur l'interface Compose.
                isFocusable = false
                descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
        },
        update = { view ->
            view.player = player
            view.resizeMode = when (controller.aspect) {
                // FIT shows the whole frame with bars, WIDE stretches to fill and ignores the
                // aspect ratio, ZOOM keeps the ratio and crops to fill.
                AspectMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                AspectMode.WIDE -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                AspectMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            }
        },
        onRelease = { view ->
            view.player = null
        },
    )
}

/**
 * Picks the HTTP stack from the secure DNS mode, sizes the buffer from options.buffer, builds the
 * media item, sets default track preferences and starts preparing. The caller owns the returned
 * player and must release it.
 */
@OptIn(UnstableApi::class)
private fun buildPlayer(
    context: Context,
    request: StreamRequest,
    options: PlayerOptions,
): ExoPlayer {
    // The User-Agent is taken from the request headers, or the default when absent. It is then
    // removed from the default request properties, so it is sent only through setUserAgent.
    val userAgent = request.headers["User-Agent"] ?: DEFAULT_USER_AGENT
    // Any mode other than SYSTEM reuses the SecureDns OkHttp client, with the same 15 s connect
    // and 30 s read timeouts as the default branch.
    val httpFactory: DataSource.Factory = if (SecureDns.mode != DnsMode.SYSTEM) {
        // Client OkHttp du DNS sécurisé, avec des timeouts relevés.
        OkHttpDataSource.Factory(
            SecureDns.client.newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build(),
        )
            .setUserAgent(userAgent)
            .setDefaultRequestProperties(request.headers - "User-Agent")
    } else {
        // Only this branch explicitly allows redirects between http and https.
        DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setDefaultRequestProperties(request.headers - "User-Agent")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
    }
    // Buffer piloté par les réglages. Durées = [min, max, lecture, rebuffer] ms.
    val (bufMin, bufMax, bufPlay, bufRebuffer) = when (options.buffer) {
        // Example LOW keeps 5 to 20 s buffered, starts playback after 1 s, and resumes after a
        // stall once 2 s are buffered.
        BufferMode.LOW -> listOf(5_000, 20_000, 1_000, 2_000)
        BufferMode.NORMAL -> listOf(15_000, 50_000, 2_500, 5_000)
        BufferMode.HIGH -> listOf(30_000, 120_000, 5_000, 10_000)
    }
    // Renderers d'extension activés, avec repli sur un autre décodeur
    // si l'initialisation du premier échoue.
    val renderersFactory = DefaultRenderersFactory(context)
        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        .setEnableDecoderFallback(true)
    val loadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(bufMin, bufMax, bufPlay, bufRebuffer)
        .build()
    // DefaultDataSource wraps the chosen HTTP factory, so network URIs go through that stack while
    // other URI schemes are still handled.
    val player = ExoPlayer.Builder(context, renderersFactory)
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(
                DefaultDataSource.Factory(context, httpFactory),
            ),
        )
        .setLoadControl(loadControl)
        .build()

    val item = MediaItem.Builder()
        .setUri(request.url)
        .apply {
            // Any URL containing "m3u8", including inside a query string, is forced to HLS even
            // without a .m3u8 ending.
            if (request.url.contains("m3u8", ignoreCase = true)) {
                setMimeType("application/x-mpegURL")
            }
        }
        .build()

    player.setMediaItem(item)
    // Audio : langue par défaut de l'appareil ; aucune langue de
    // sous-titres préférée. L'utilisateur peut changer de piste ensuite.
    player.trackSelectionParameters = player.trackSelectionParameters
        .buildUpon()
        .setPreferredAudioLanguage(Locale.getDefault().language)
        .setPreferredTextLanguage(null)
        .build()
    // Playback starts on its own as soon as preparation reaches the ready state.
    player.playWhenReady = true
    player.prepare()
    return player
}

/**
 * Mappe les groupes de pistes d'un type donné vers notre modèle UI,
 * l'identifiant opaque étant `"groupIndex:trackIndex"`. Flag audio-
 * description via le rôle ExoPlayer ou, à défaut, le texte du
 * label/langue de la piste.
 */
private fun trackOptions(tracks: Tracks, type: Int): List<TrackOption> {
    // options.size + 1 numbers fallback labels by position among the kept tracks of this type.
    val options = mutableListOf<TrackOption>()
    // The group index counts every group, not only those of this type, so an id like "2:1" points
    // into the same currentTracks.groups list that selectTrack reads.
    tracks.groups.forEachIndexed { groupIndex, group ->
        if (group.type != type) return@forEachIndexed
        repeat(group.length) { trackIndex ->
            if (!group.isTrackSupported(trackIndex)) return@repeat
            val format = group.getTrackFormat(trackIndex)
            // Only audio tracks can be flagged as audio description; text tracks always get false.
            val audioDescription = type == C.TRACK_TYPE_AUDIO && (
                (format.roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO) != 0 ||
                    isAudioDescription(format.label, format.language)
            )
            options += TrackOption(
                id = "$groupIndex:$trackIndex",
                label = trackLabel(format, options.size + 1, audioDescription),
                selected = group.isTrackSelected(trackIndex),
                language = format.language?.takeUnless { it.isBlank() || it == "und" },
                audioDescription = audioDescription,
            )
        }
    }
    return options
}

private fun trackLabel(
    format: Format,
    number: Int,
    audioDescription: Boolean = false,
): String {
    val name = format.label
    // "qad" is left out because the audio description prefix already covers it. Other codes get a
    // French display name, with the first letter capitalised, e.g. "fr" gives "Français".
    val lang = format.language
        ?.takeUnless { it.isBlank() || it == "und" || it == "qad" }
        ?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.FRENCH) }
        ?.replaceFirstChar { it.uppercase() }
    // Only 1, 2, 6 and 8 channels get a label; any other count adds nothing.
    val channels = when (format.channelCount) {
        1 -> "mono"
        2 -> "stéréo"
        6 -> "5.1"
        8 -> "7.1"
        else -> null
    }
    // Example: label "Français", language fr and 2 channels give "Français · stéréo", since
    // distinct drops the repeated name. When all parts are null, the result is "Piste 3" for the
    // third track.
    return listOfNotNull(
        if (audioDescription) "Audiodescription" else null,
        name,
        lang,
        channels,
    )
        .distinct()
        .joinToString(" · ")
        .ifEmpty { "Piste $number" }
}

private fun selectTrack(player: ExoPlayer, type: Int, id: String) {
    // Expects an id built by trackOptions; a group index no longer present in the current tracks
    // leaves the selection unchanged.
    val (groupIndex, trackIndex) = id.split(':').map { it.toInt() }
    val group = player.currentTracks.groups.getOrNull(groupIndex) ?: return
    // Re-enables the type, undoing selectText(null), and replaces any earlier override for this
    // type with the single chosen track.
    player.trackSelectionParameters = player.trackSelectionParameters
        .buildUpon()
        .setTrackTypeDisabled(type, false)
        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
        .build()
}

/**
 * Libellés FR "humains" pour les erreurs ExoPlayer courantes ; les
 * autres affichent le nom brut du code d'erreur.
 */
private fun describe(error: PlaybackException): String = when (error.errorCode) {
    // Codes not listed fall to the last branch, e.g. ERROR_CODE_IO_FILE_NOT_FOUND is shown as
    // "Lecture impossible (IO_FILE_NOT_FOUND)".
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
    -> "Flux injoignable (réseau)"

    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
        "Le serveur refuse le flux (erreur HTTP)"

    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
    -> "Format vidéo non pris en charge"

    else -> "Lecture impossible (${error.errorCodeName.removePrefix("ERROR_CODE_")})"
}

/**
 * Rétablit le mode d'affichage d'origine via [FrameRateSwitcher].
 */
fun restoreDisplayMode() = FrameRateSwitcher.restore()

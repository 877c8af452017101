package fr.brariro.soufflytv.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.Screen
import fr.brariro.soufflytv.data.formatDuration
import fr.brariro.soufflytv.data.toUserMessage
import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.model.ItemType
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Section
import fr.brariro.soufflytv.model.StreamRequest
import fr.brariro.soufflytv.model.isReplay
import fr.brariro.soufflytv.platform.FullscreenEffect
import fr.brariro.soufflytv.platform.isTvBuild
import fr.brariro.soufflytv.platform.nowMillis
import fr.brariro.soufflytv.platform.playerOverlay
import fr.brariro.soufflytv.player.PlayerController
import fr.brariro.soufflytv.player.PlayerStatus
import fr.brariro.soufflytv.player.pickAudioTrack
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay

private const val MAX_AUTO_RETRIES = 3
private const val SEEK_STEP_MS = 10_000L

@Composable
fun PlayerScreen(state: AppState, screen: Screen.Player) {
    val source = screen.source
    val provider = remember(source) { state.provider(source) }
    val settings = state.settings.value
    val playlist = remember(screen) { mutableStateOf(screen.channels) }
    val index = remember(screen) { mutableIntStateOf(screen.index) }
    // The playlist must not be empty: coerceIn(0, -1) throws. Otherwise an out-of-range index is
    // clamped to the nearest end.
    val channel = playlist.value[index.intValue.coerceIn(0, playlist.value.lastIndex)]

    // Direct « vrai » : une chaîne live qui n'est pas un replay.
    val live = channel.type == ItemType.LIVE && !channel.isReplay

    DisposableEffect(Unit) {
        onDispose { }
    }

    val resumeKey = source.id + "|" + channel.id
    val aspect = remember { mutableStateOf(settings.aspect) }
    // One controller per channel. The aspect ratio, remembered without a key, carries over from
    // one channel to the next.
    val controller = remember(channel) { PlayerController().also { it.aspect = aspect.value } }

    // Incrémenté pour relancer la résolution du flux.
    val retry = remember { mutableIntStateOf(0) }
    // Reconnexions auto du flux courant.
    val autoRetries = remember(channel) { mutableIntStateOf(0) }
    // Flux résolu : la source vers laquelle le lecteur pointe.
    val request = remember { mutableStateOf<StreamRequest?>(null) }
    val status = remember { mutableStateOf<PlayerStatus>(PlayerStatus.Loading) }
    // Grille des programmes de la chaîne (direct uniquement).
    val programmes = remember(channel) { mutableStateOf<List<Programme>>(emptyList()) }
    // Instant « maintenant » pour situer le programme en cours.
    val clock = remember { mutableLongStateOf(nowMillis()) }
    val toast = remember { mutableStateOf<String?>(null) }
    val resumed = remember(channel) { mutableStateOf(false) }
    val recorded = remember(channel) { mutableStateOf(false) }
    val overlayVisible = remember { mutableStateOf(true) }
    // Compteur d'interactions : chaque action relance les temporisations d'affichage.
    val interaction = remember { mutableIntStateOf(0) }
    val inPip = state.inPictureInPicture
    val rootFocus = remember { FocusRequester() }
    val overlayFocus = remember { FocusRequester() }
    val focusOverlay = remember { mutableIntStateOf(0) }
    val bannerVisible = remember { mutableStateOf(false) }
    val bannerKey = remember { mutableIntStateOf(0) }
    // Numéro de chaîne saisi au clavier.
    val digits = remember { mutableStateOf("") }
    val browser = remember(source) { state.browser(source) }
    // The panel starts on the browser's category only if the browser was in the live section.
    val panelCategory = remember(screen) {
        val selected = browser.selected
        mutableStateOf<Category?>(if (selected == null || browser.section != Section.LIVE) null else selected)
    }
    // Panneau latéral du lecteur.
    val panelOpen = remember { mutableStateOf(false) }
    val panelGroups = remember { mutableStateOf(false) }
    val panelTab = remember { mutableIntStateOf(0) }
    // rememberUpdatedState: the back handler, bound only once, still reads the current input mode.
    val keyNavigation = rememberUpdatedState(isKeyNavigation())

    fun closePanel() {
        panelOpen.value = false
        panelGroups.value = false
        runCatching { rootFocus.requestFocus() }
    }

    fun jumpTo(number: Int) {
        toast.value = null
        val target = number - 1
        // number is a 1-based channel number. Out-of-range values change nothing, apart from
        // removing the toast.
        if (target !in playlist.value.indices) return
        index.intValue = target
        bannerVisible.value = true
        bannerKey.intValue++
    }

    DisposableEffect(Unit) {
        bindPlayerBack(state, panelOpen, panelGroups, panelTab, rootFocus, overlayVisible, keyNavigation)
    }

    // Le panneau se referme seul après 20 s sans interaction.
    LaunchedEffect(panelOpen.value, interaction.intValue) {
        if (panelOpen.value) {
            delay(20_000L)
            closePanel()
        }
    }

    // Résout le flux au chargement et à chaque nouvel essai.
    LaunchedEffect(channel, retry.intValue) {
        // The old request is cleared first so the player never keeps showing the previous stream
        // while the new one resolves.
        request.value = null
        status.value = PlayerStatus.Loading
        try {
            request.value = if (channel.isReplay) provider.resolveReplay(channel) else provider.resolve(channel)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            status.value = PlayerStatus.Error(e.toUserMessage())
        }
    }

    // A live channel should never end, so Ended counts as a failure there. For VOD and replays,
    // Ended is a normal finish.
    val failed = status.value is PlayerStatus.Error || (live && status.value == PlayerStatus.Ended)
    // Only live channels reconnect on their own, at most MAX_AUTO_RETRIES times per channel. The
    // counter resets whenever playback reaches Playing.
    val reconnecting = live && failed && autoRetries.intValue < MAX_AUTO_RETRIES

    LaunchedEffect(status.value) {
        if (status.value == PlayerStatus.Playing) {
            autoRetries.intValue = 0
            // recorded is keyed on channel, so a channel goes into the recents at most once, even
            // if playback restarts after a reconnection.
            if (!recorded.value) {
                recorded.value = true
                // Replays are not added to the recents. An episode also adds its parent series.
                if (!channel.isReplay) {
                    state.library.addRecent(source.id, channel)
                    channel.parentSeries?.let { state.library.addRecent(source.id, it) }
                }
            }
            return@LaunchedEffect
        }
        if (!reconnecting) return@LaunchedEffect
        // Linear backoff: 2 s, 4 s, then 6 s before the 1st, 2nd and 3rd retries, 12 s in all.
        // After that, reconnecting turns false and the error stays.
        delay((autoRetries.intValue + 1) * 2000L)
        autoRetries.intValue++
        retry.intValue++
    }

    LaunchedEffect(channel) {
        if (!live) return@LaunchedEffect
        programmes.value = try {
            provider.epg(channel)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            emptyList()
        }
    }

    LaunchedEffect(Unit) {
        while (true) {
            clock.longValue = nowMillis()
            delay(20_000L)
        }
    }

    // The first programme in list order that is on air at clock. Because clock only refreshes
    // every 20 s, the programme switch can lag by up to 20 s.
    val current = programmes.value.firstOrNull { it.isOnAir(clock.longValue) }
    // Without a current programme, the next one is the first that starts at or after now.
    val next = programmes.value.firstOrNull { it.start >= (current?.stop ?: clock.longValue) }

    // Reprise de la lecture là où on s'était arrêté (hors direct).
    LaunchedEffect(controller, controller.durationMs) {
        // This runs once per channel (resumed is keyed on channel), as soon as the duration is
        // known.
        if (!live && !resumed.value && controller.durationMs > 0L) {
            resumed.value = true
            val position = state.library.position(resumeKey)
            // Resume only between 30 s from the start and 60 s from the end. Example: for a 45 min
            // programme (2,700,000 ms), a position between 30,000 and 2,640,000 ms.
            if (position != null && position > 30_000L && position < controller.durationMs - 60_000) {
                controller.seekTo(position)
                toast.value = "Reprise \u00e0 " + formatDuration(position)
            }
        }
    }

    // Sauvegarde périodique de la position (hors direct).
    LaunchedEffect(controller) {
        if (live) return@LaunchedEffect
        while (true) {
            delay(10_000L)
            if (controller.durationMs > 0L) {
                state.library.saveProgress(resumeKey, controller.positionMs, controller.durationMs)
            }
        }
    }

    // Final save when the controller is replaced (change of channel) or the screen leaves. It
    // complements the 10 s periodic save.
    DisposableEffect(controller) {
        onDispose {
            if (!live && controller.durationMs > 0L) {
                state.library.saveProgress(resumeKey, controller.positionMs, controller.durationMs)
            }
        }
    }

    val hasNext = index.intValue < playlist.value.lastIndex

    // Épisode suivant automatique.
    LaunchedEffect(status.value, channel) {
        // Chains to the next episode 5 s after the end. A change of status or channel during the
        // delay cancels the jump.
        if (status.value == PlayerStatus.Ended && channel.type == ItemType.EPISODE && hasNext &&
            settings.autoNextEpisode
        ) {
            delay(5000L)
            index.intValue++
        }
    }

    // Each bannerKey bump restarts the 3.5 s, even if the banner is already visible.
    LaunchedEffect(bannerKey.intValue) {
        if (bannerVisible.value) {
            delay(3500L)
            bannerVisible.value = false
        }
    }

    // Saisie d'un numéro de chaîne : on attend la fin de la frappe puis on saute.
    LaunchedEffect(digits.value) {
        if (digits.value.isEmpty()) return@LaunchedEffect
        toast.value = "Cha\u00eene : " + digits.value + "_"
        delay(1500L)
        // Numbers are 1-based: "007" gives 7, so index 6. A number outside the playlist is ignored
        // by jumpTo.
        digits.value.toIntOrNull()?.let { jumpTo(it) }
        // Clearing digits relaunches the effect, which then stops on the empty test.
        digits.value = ""
    }

    // The audio choice is redone for each new request, each retry, or a change of the audio
    // description setting.
    val audioChoiceDone = remember(request.value, retry.intValue, settings.audioDescription) {
        mutableStateOf(false)
    }
    val audioTracks = controller.audioTracks
    // Choix de la piste audio une fois les pistes connues.
    LaunchedEffect(audioTracks, audioChoiceDone.value) {
        val tracks = controller.audioTracks
        // Waits until one track is marked selected, meaning the player has published its tracks,
        // before applying the preference.
        if (!audioChoiceDone.value && tracks.any { it.selected }) {
            pickAudioTrack(tracks, settings.audioDescription)?.let { controller.selectAudio(it.id) }
            audioChoiceDone.value = true
        }
    }

    LaunchedEffect(toast.value) {
        if (toast.value != null) {
            delay(3000L)
            toast.value = null
        }
    }

    // Masque l'overlay après 5 s de lecture.
    LaunchedEffect(overlayVisible.value, interaction.intValue, status.value, controller.isPlaying) {
        // No timer while the stream isn't playing or a VOD is paused, so the controls stay visible
        // in those cases.
        if (!playerOverlay || !overlayVisible.value || status.value != PlayerStatus.Playing ||
            (!live && !controller.isPlaying)
        ) {
            return@LaunchedEffect
        }
        delay(5000L)
        overlayVisible.value = false
        // Focus goes back to the root so the keys keep reaching playerKeyHandler once the overlay
        // is hidden.
        runCatching { rootFocus.requestFocus() }
    }

    LaunchedEffect(focusOverlay.intValue) {
        if (focusOverlay.intValue <= 0) return@LaunchedEffect
        // The short delay lets the overlay be composed before the focus request. runCatching
        // absorbs a request on a requester that is not yet attached.
        delay(50L)
        runCatching { overlayFocus.requestFocus() }
    }

    LaunchedEffect(Unit) {
        runCatching { rootFocus.requestFocus() }
    }

    FullscreenEffect(settings.autoLandscape && !isTvBuild())

    val showOverlay = playerOverlay && overlayVisible.value && !inPip

    val keyModifier = Modifier
        .focusRequester(rootFocus)
        .focusable()
        .onPreviewKeyEvent(
            playerKeyHandler(
                live, showOverlay, controller, interaction, playlist, index, bannerVisible, bannerKey,
                digits, panelOpen, overlayVisible, focusOverlay, toast, panelGroups, panelTab,
            )
        )

    val video: @Composable (Modifier) -> Unit = { modifier ->
        PlayerVideo(
            modifier, reconnecting, autoRetries, live, channel, hasNext, settings, state, resumeKey,
            index, controller, request, status, retry, playlist,
        )
    }
    val header: @Composable (Modifier) -> Unit = { modifier ->
        PlayerHeader(
            modifier, channel, state, source, controller, overlayFocus, live, index, playlist, status,
            toast, aspect, panelOpen, panelGroups, overlayVisible, bannerVisible, panelTab, interaction,
        )
    }
    val footer: @Composable (Modifier) -> Unit = { modifier ->
        PlayerFooter(
            modifier, live, current, next, playlist, index, controller, channel, hasNext, clock,
            interaction, bannerVisible, bannerKey, toast,
        )
    }
    val panel: @Composable (Modifier) -> Unit = { modifier ->
        PlayerChannelPanel(
            modifier, browser, channel, state, source, playlist, index, panelCategory, panelGroups,
            panelTab, interaction, panelOpen, rootFocus, bannerVisible, bannerKey,
        )
    }

    if (playerOverlay) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .then(keyModifier)
        ) {
            video(Modifier.fillMaxSize())
            // On a final error or at the end, the tap layer is not added, so taps reach the video
            // layer below.
            val blocked = status.value is PlayerStatus.Error && !reconnecting || status.value == PlayerStatus.Ended
            if (!inPip && !blocked) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(
                            live,
                            playerTapHandler(
                                live, controller, toast, interaction, panelOpen, panelGroups, rootFocus,
                                overlayVisible,
                            )
                        )
                )
            }
            if (!inPip) {
                AnimatedVisibility(
                    visible = bannerVisible.value && !showOverlay && !panelOpen.value,
                    modifier = Modifier.align(Alignment.BottomStart),
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    ChannelBanner(channel, current, index)
                }
                if (digits.value.isNotEmpty()) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .windowInsetsPadding(
                                WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.End)
                            )
                            .padding(24.dp)
                            .background(Color.Black.copy(alpha = 0.75f), RoundedCornerShape(12.dp))
                            .padding(horizontal = 20.dp, vertical = 10.dp)
                    ) {
                        Text(
                            text = digits.value + "_",
                            color = Cm.cyan,
                            fontSize = 40.sp,
                            fontWeight = FontWeight.Bold,
                            style = monoLabel,
                        )
                    }
                }
                AnimatedVisibility(
                    visible = panelOpen.value,
                    modifier = Modifier.align(Alignment.CenterStart),
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    panel(
                        Modifier
                            .fillMaxHeight()
                            .windowInsetsPadding(
                                WindowInsets.safeDrawing.only(WindowInsetsSides.Start + WindowInsetsSides.Vertical)
                            )
                    )
                }
                AnimatedVisibility(
                    visible = showOverlay,
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    PlayerOverlayControls(header, footer, live, controller, status, toast, interaction)
                }
            }
        }
    } else {
        // Mode cinéma : en plein écran, les barres se masquent pendant la lecture.
        val cinema = state.isFullscreen
        val cinemaControls = remember { mutableStateOf(true) }
        // Any interaction shows the bars again in cinema mode.
        LaunchedEffect(interaction.intValue) {
            cinemaControls.value = true
        }
        LaunchedEffect(
            cinema, cinemaControls.value, interaction.intValue, status.value, controller.isPlaying,
            panelOpen.value,
        ) {
            // Bars hide after 3 s only in fullscreen, with the panel closed and playback running
            // (or live).
            if (cinema && cinemaControls.value && !panelOpen.value && status.value == PlayerStatus.Playing &&
                (live || controller.isPlaying)
            ) {
                delay(3000L)
                cinemaControls.value = false
            }
        }
        DisposableEffect(controller) {
            bindCinemaControls(controller, interaction, state)
        }
        DisposableEffect(Unit) {
            if (settings.autoFullscreen) {
                state.setFullscreen?.invoke(true)
            }
            // Fullscreen is always exited on leaving, even if it was not entered automatically.
            onDispose {
                state.setFullscreen?.invoke(false)
            }
        }
        // Bars are shown unless in fullscreen with the controls hidden and the panel closed.
        val showBars = !(cinema && !cinemaControls.value && !panelOpen.value)
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .then(keyModifier)
        ) {
            if (panelOpen.value) {
                panel(Modifier.fillMaxHeight())
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            ) {
                if (showBars) {
                    header(Modifier.fillMaxWidth().background(Cm.surface))
                    CyanLine()
                }
                video(Modifier.weight(1f).fillMaxWidth())
                if (showBars) {
                    footer(Modifier.fillMaxWidth().background(Cm.surface))
                }
            }
        }
    }
}

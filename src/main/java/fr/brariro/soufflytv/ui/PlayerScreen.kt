/*
 * Plays one channel or video from a playlist and draws the player's controls around it.
 * PlayerScreen resolves a stream for the current channel through the source provider and hands it
 * to VideoPlayer with a PlayerController. The player status that VideoPlayer reports drives
 * retries, recents, resume, progress saving and the next episode. All shared values are remembered
 * states and counters created in PlayerScreen and passed down by reference, so the child
 * composables and the plain helpers (zap, openPanel, closePanel, showOverlay) all change the same
 * objects. Counters such as interaction, bannerKey, retry and focusOverlay are incremented only to
 * restart the LaunchedEffects keyed on them. With playerOverlay the controls float over full-size
 * video; otherwise bars sit above and below the video and hide in fullscreen cinema mode.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.runtime.State
import androidx.compose.material3.CircularProgressIndicator
import fr.brariro.soufflytv.player.PlayerOptions
import fr.brariro.soufflytv.player.VideoPlayer
import fr.brariro.soufflytv.data.Settings
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.Screen
import fr.brariro.soufflytv.data.formatDuration
import fr.brariro.soufflytv.data.toUserMessage
import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.ItemType
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Section
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.model.StreamRequest
import fr.brariro.soufflytv.model.isReplay
import fr.brariro.soufflytv.platform.FullscreenEffect
import fr.brariro.soufflytv.platform.formatClock
import fr.brariro.soufflytv.platform.isTvBuild
import fr.brariro.soufflytv.platform.nowMillis
import fr.brariro.soufflytv.platform.playerOverlay
import fr.brariro.soufflytv.player.AspectMode
import fr.brariro.soufflytv.player.PLAYBACK_SPEEDS
import fr.brariro.soufflytv.player.PlayerController
import fr.brariro.soufflytv.player.PlayerStatus
import fr.brariro.soufflytv.player.TrackOption
import fr.brariro.soufflytv.player.pickAudioTrack
import fr.brariro.soufflytv.player.speedLabel
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.LocalFocusColor
import fr.brariro.soufflytv.ui.theme.monoLabel
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Live streams only: once this many automatic reconnections have failed, reconnecting turns false
 * and the error box with its manual retry stays on screen. The waits before the three retries are
 * 2 s, 4 s and 6 s.
 */
private const val MAX_AUTO_RETRIES = 3
/**
 * The smallest VodBar seek step, used both backwards and forwards.
 */
private const val SEEK_STEP_MS = 10_000L

/**
 * Entry composable for Screen.Player. The playlist and index are seeded from the screen. Each
 * index change yields a new channel, and every channel-keyed state and effect below (controller,
 * retries, programmes, resume flags) starts over with it.
 */
@Composable
fun PlayerScreen(state: AppState, screen: Screen.Player) {
    val source = screen.source
    // Remembered per source, so a recomposition does not ask AppState for a new provider.
    val provider = remember(source) { state.provider(source) }
    val settings = state.settings.value
    // Keyed on screen, so a new player screen resets the list, but picking a channel from the side
    // panel can replace it within the same screen.
    val playlist = remember(screen) { mutableStateOf(screen.channels) }
    val index = remember(screen) { mutableIntStateOf(screen.index) }
    // The playlist must not be empty. The index is clamped into 0..lastIndex, so an index of 7 in
    // a 5-item list shows item 4 instead of failing.
    val channel = playlist.value[index.intValue.coerceIn(0, playlist.value.lastIndex)]

    // Direct « vrai » : une chaîne live qui n'est pas un replay.
    val live = channel.type == ItemType.LIVE && !channel.isReplay

    // Leaving the player puts back the display mode that the automatic frame rate changed.
    DisposableEffect(Unit) {
        DisplayModeRestore()
    }

    // Keys the saved position by source and channel, so the same channel id in two sources is
    // saved separately. For example, source "a" and channel "42" give "a|42".
    val resumeKey = source.id + "|" + channel.id
    // Not keyed on channel: a format chosen with the aspect button stays in force when zapping. It
    // is read from the settings only on first composition.
    val aspect = remember { mutableStateOf(settings.aspect) }
    // Recreated for each channel with the current aspect applied. Effects keyed on controller
    // (resume, periodic save, save on dispose, surface callbacks) therefore restart for every
    // channel.
    val controller = remember(channel) { PlayerController().also { it.aspect = aspect.value } }

    // Incrémenté pour relancer la résolution du flux.
    val retry = remember { mutableIntStateOf(0) }
    // Reconnexions auto du flux courant.
    val autoRetries = remember(channel) { mutableIntStateOf(0) }
    // Flux résolu : la source vers laquelle le lecteur pointe.
    val request = remember { mutableStateOf<StreamRequest?>(null) }
    // Not keyed on channel; the resolution effect resets it to Loading whenever the channel or
    // retry changes. VideoPlayer then writes the statuses it reports.
    val status = remember { mutableStateOf<PlayerStatus>(PlayerStatus.Loading) }
    // Grille des programmes de la chaîne (direct uniquement).
    val programmes = remember(channel) { mutableStateOf<List<Programme>>(emptyList()) }
    // Instant « maintenant » pour situer le programme en cours.
    val clock = remember { mutableLongStateOf(nowMillis()) }
    // Single transient message slot. The effect keyed on it clears it 3 s after any non-null
    // value, and the header shows it in place of the status line.
    val toast = remember { mutableStateOf<String?>(null) }
    // Ensures the resume seek is tried once per channel, even though its effect reruns when the
    // duration changes.
    val resumed = remember(channel) { mutableStateOf(false) }
    // Ensures recents are written once per channel, on its first Playing status, and not again
    // after a pause or reconnection.
    val recorded = remember(channel) { mutableStateOf(false) }
    val overlayVisible = remember { mutableStateOf(true) }
    // Compteur d'interactions : chaque action relance les temporisations d'affichage.
    val interaction = remember { mutableIntStateOf(0) }
    // Read on every recomposition; in picture-in-picture the tap layer, banner, panel and overlay
    // are all left out.
    val inPip = state.inPictureInPicture
    // Root focus target that carries the key handler; closing the panel or hiding the overlay
    // sends focus back here so remote keys keep reaching PlayerKeyHandler.
    val rootFocus = remember { FocusRequester() }
    // Attached to the top bar's back button. Incrementing focusOverlay moves focus there once the
    // overlay is composed.
    val overlayFocus = remember { FocusRequester() }
    val focusOverlay = remember { mutableIntStateOf(0) }
    val bannerVisible = remember { mutableStateOf(false) }
    // Incremented on each zap or jump, restarting the 3.5 s banner timer even when the banner is
    // already visible.
    val bannerKey = remember { mutableIntStateOf(0) }
    // Numéro de chaîne saisi au clavier.
    val digits = remember { mutableStateOf("") }
    val browser = remember(source) { state.browser(source) }
    // The panel opens on the browser's selected category only when the browser is in the LIVE
    // section; from any other section it starts with no category.
    val panelCategory = remember(screen) {
        val selected = browser.selected
        mutableStateOf<Category?>(if (selected == null || browser.section != Section.LIVE) null else selected)
    }
    // Panneau latéral du lecteur.
    val panelOpen = remember { mutableStateOf(false) }
    val panelGroups = remember { mutableStateOf(false) }
    // Counter handed to the panel as its key and bumped on open, on close via back, and on
    // toggling favourites-only.
    val panelTab = remember { mutableIntStateOf(0) }
    // rememberUpdatedState lets the back handler, bound once in a DisposableEffect, read the
    // latest remoteNavigation() value instead of the one captured at binding.
    val keyNavigation = rememberUpdatedState(remoteNavigation())

    // Local shortcut so the panel timeout can close the panel without repeating the three states.
    fun closePanel() = closePanel(panelOpen, panelGroups, rootFocus)

    // Takes a one-based channel number: typing 12 selects index 11. A number outside the playlist
    // leaves the channel unchanged, and the toast is cleared first so the digit prompt disappears
    // in both cases.
    fun jumpTo(number: Int) {
        toast.value = null
        val target = number - 1
        if (target !in playlist.value.indices) return
        index.intValue = target
        bannerVisible.value = true
        bannerKey.intValue++
    }

    // Keyed on Unit, so the back handler is installed once for the screen's lifetime and removed
    // on dispose; it reads the states through their references.
    DisposableEffect(Unit) {
        bindPlayerBack(state, panelOpen, panelGroups, panelTab, rootFocus, overlayVisible, keyNavigation)
    }

    // Le panneau se referme seul après 20 s sans interaction.
    LaunchedEffect(panelOpen.value, interaction.intValue) {
        // Every interaction bump restarts the 20 s wait, so only 20 s without activity closes the
        // panel; closing it ends the wait early.
        if (panelOpen.value) {
            delay(20_000L)
            closePanel()
        }
    }

    // Résout le flux au chargement et à chaque nouvel essai.
    LaunchedEffect(channel, retry.intValue) {
        // Clearing the request first removes the old VideoPlayer, so the spinner shows while the
        // new stream resolves. Replays use resolveReplay, everything else resolve.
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

    // For live streams an Ended status counts as a failure too, since a live stream is not
    // expected to finish.
    val failed = status.value is PlayerStatus.Error || (live && status.value == PlayerStatus.Ended)
    // True only for live content that failed with fewer than three automatic attempts used. VOD
    // errors go straight to the error box.
    val reconnecting = live && failed && autoRetries.intValue < MAX_AUTO_RETRIES

    // Reruns on every status change. Playing clears the retry count and records recents; a failure
    // on a live stream schedules the next reconnection.
    LaunchedEffect(status.value) {
        if (status.value == PlayerStatus.Playing) {
            autoRetries.intValue = 0
            if (!recorded.value) {
                recorded.value = true
                // Replays are not added to recents. An episode also adds its parent series, when
                // it has one.
                if (!channel.isReplay) {
                    state.library.addRecent(source.id, channel)
                    channel.parentSeries?.let { state.library.addRecent(source.id, it) }
                }
            }
            return@LaunchedEffect
        }
        // Any status change during the delay cancels this run, so a stream that recovers on its
        // own is not restarted.
        if (!reconnecting) return@LaunchedEffect
        // Waits grow linearly: after 0, 1 and 2 attempts the waits are 2 s, 4 s and 6 s.
        // Incrementing retry then relaunches the resolution effect.
        delay((autoRetries.intValue + 1) * 2000L)
        autoRetries.intValue++
        retry.intValue++
    }

    // Loads the programme guide for live channels only. A failed load becomes an empty list, which
    // the live bar shows as having no guide.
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

    // Ticks the shared clock every 20 s, so the current programme and its progress bar move
    // forward in 20 s steps.
    LaunchedEffect(Unit) {
        while (true) {
            clock.longValue = nowMillis()
            delay(20_000L)
        }
    }

    // Both picks take the first match in list order. next is the first programme that starts at or
    // after the current one's stop, or at or after now when nothing is on air.
    val current = programmes.value.firstOrNull { it.isOnAir(clock.longValue) }
    val next = programmes.value.firstOrNull { it.start >= (current?.stop ?: clock.longValue) }

    // Reprise de la lecture là où on s'était arrêté (hors direct).
    LaunchedEffect(controller, controller.durationMs) {
        if (!live && !resumed.value && controller.durationMs > 0L) {
            resumed.value = true
            val position = state.library.position(resumeKey)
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

    // Saves one last time when the controller goes away, on a channel change or on leaving the
    // screen, so at most the last 10 s are lost.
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
        // hasNext and the setting are read when the status or channel changes. The 5 s wait
        // matches the countdown text on EndCard, and a status change during it cancels the move.
        if (status.value == PlayerStatus.Ended && channel.type == ItemType.EPISODE && hasNext &&
            settings.autoNextEpisode
        ) {
            delay(5000L)
            index.intValue++
        }
    }

    // Hides the banner 3.5 s after the last zap; each new bannerKey value cancels the previous
    // timer.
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
        digits.value.toIntOrNull()?.let { jumpTo(it) }
        digits.value = ""
    }

    // The automatic audio choice is redone for each new request, each retry and each change of the
    // audio description setting, including the change made by the AD button.
    val audioChoiceDone = remember(request.value, retry.intValue, settings.audioDescription) {
        mutableStateOf(false)
    }
    val audioTracks = controller.audioTracks
    // Choix de la piste audio une fois les pistes connues.
    LaunchedEffect(audioTracks, audioChoiceDone.value) {
        val tracks = controller.audioTracks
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
        // Hides the overlay 5 s after the last interaction, only in overlay mode and only while
        // Playing. A paused VOD keeps its controls; for live streams isPlaying is ignored.
        if (!playerOverlay || !overlayVisible.value || status.value != PlayerStatus.Playing ||
            (!live && !controller.isPlaying)
        ) {
            return@LaunchedEffect
        }
        delay(5000L)
        overlayVisible.value = false
        // Focus returns to the root so the next remote key reaches the player handler, not a
        // control that is no longer visible.
        runCatching { rootFocus.requestFocus() }
    }

    // The 50 ms delay gives AnimatedVisibility time to compose the overlay and attach
    // overlayFocus; runCatching drops the request if it is still not attached.
    LaunchedEffect(focusOverlay.intValue) {
        if (focusOverlay.intValue <= 0) return@LaunchedEffect
        delay(50L)
        runCatching { overlayFocus.requestFocus() }
    }

    LaunchedEffect(Unit) {
        runCatching { rootFocus.requestFocus() }
    }

    // Fullscreen follows the auto-landscape setting only on non-TV builds.
    FullscreenEffect(settings.autoLandscape && !isTvBuild())

    val showOverlay = playerOverlay && overlayVisible.value && !inPip

    // The same key handling wraps both layouts. PlayerKeyHandler receives the shared states it may
    // change, and the modifier makes the root focusable so it can receive keys.
    val keyModifier = Modifier
        .focusRequester(rootFocus)
        .focusable()
        .onPreviewKeyEvent(
            PlayerKeyHandler(
                live, showOverlay, controller, interaction, playlist, index, bannerVisible, bannerKey,
                digits, panelOpen, overlayVisible, focusOverlay, toast, panelGroups, panelTab,
            )
        )

    // The video, header, footer and panel are wrapped as lambdas that take a Modifier, so both
    // layouts place the same content with their own sizing.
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

    // Overlay layout: full-size video with the tap layer, banner, digit display, panel and
    // controls stacked above it in the Box.
    if (playerOverlay) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .then(keyModifier)
        ) {
            video(Modifier.fillMaxSize())
            // Reads as (error and not reconnecting) or ended. In those states the tap layer is
            // left out so taps reach the error box or end card buttons below it.
            val blocked = status.value is PlayerStatus.Error && !reconnecting || status.value == PlayerStatus.Ended
            if (!inPip && !blocked) {
                // The pointer input restarts when live changes, which swaps the gesture behaviour
                // between live and VOD.
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(
                            live,
                            PlayerTapGestures(
                                live, controller, toast, interaction, panelOpen, panelGroups, rootFocus,
                                overlayVisible,
                            )
                        )
                )
            }
            if (!inPip) {
                // The zap banner gives way to the full overlay and to the panel, so the same
                // channel information is not shown twice.
                AnimatedVisibility(
                    visible = bannerVisible.value && !showOverlay && !panelOpen.value,
                    modifier = Modifier.align(Alignment.BottomStart),
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    ChannelBanner(channel, current, index)
                }
                // Shows the number being typed, with a trailing underscore, until the 1.5 s digit
                // timer clears it.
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
                    // PlayerOverlayControls is an AnimatedVisibilityScope extension, so it must be
                    // called inside this content block.
                    PlayerOverlayControls(header, footer, live, controller, status, toast, interaction)
                }
            }
        }
    } else {
        // Mode cinéma : en plein écran, les barres se masquent pendant la lecture.
        val cinema = state.isFullscreen
        // Not keyed, so the visibility survives channel changes. Any interaction sets it back to
        // true.
        val cinemaControls = remember { mutableStateOf(true) }
        LaunchedEffect(interaction.intValue) {
            cinemaControls.value = true
        }
        // In fullscreen the bars hide 3 s after the last interaction while Playing, unless the
        // panel is open. A paused VOD keeps them.
        LaunchedEffect(
            cinema, cinemaControls.value, interaction.intValue, status.value, controller.isPlaying,
            panelOpen.value,
        ) {
            if (cinema && cinemaControls.value && !panelOpen.value && status.value == PlayerStatus.Playing &&
                (live || controller.isPlaying)
            ) {
                delay(3000L)
                cinemaControls.value = false
            }
        }
        // Surface gestures keep the bars alive and can toggle fullscreen. The callbacks are
        // cleared and set again whenever the controller changes.
        DisposableEffect(controller) {
            bindSurfaceCallbacks(controller, interaction, state)
        }
        // Fullscreen is requested on entry only when autoFullscreen is set, but it is switched off
        // on dispose in every case.
        DisposableEffect(Unit) {
            if (settings.autoFullscreen) {
                state.setFullscreen?.invoke(true)
            }
            onDispose {
                state.setFullscreen?.invoke(false)
            }
        }
        // Bars hide only when all three hold: fullscreen, bars timed out and panel closed.
        val showBars = !(cinema && !cinemaControls.value && !panelOpen.value)
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .then(keyModifier)
        ) {
            // Here the panel takes its own column beside the video, not a layer over it.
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

/** Barre du haut du lecteur : chaîne, position dans la liste, état et actions. */
@Composable
private fun PlayerScreenTopBar(
    modifier: Modifier,
    channel: Channel,
    appState: AppState,
    source: Source,
    controller: PlayerController,
    focusRequester: FocusRequester,
    showChannelsButton: Boolean,
    indexState: MutableIntState,
    channelsState: MutableState<List<Channel>>,
    statusState: MutableState<PlayerStatus>,
    messageState: MutableState<String?>,
    aspectState: MutableState<AspectMode>,
    activityState: MutableIntState,
    openPanel: (Boolean) -> Unit,
) {
    // One-based for display: index 0 in a 12-item list shows "1/12".
    val indexLabel = "${indexState.intValue + 1}/${channelsState.value.size}"
    val status = statusState.value
    val info = messageState.value
    val favorite = appState.library.isFavorite(source.id, channel.id)
    val aspectLabel = aspectState.value.label

    // The remembered lambdas keep their identity across recompositions, so the buttons receive the
    // same instances.
    val onBack: () -> Unit = remember(appState) { { appState.back() } }
    val onToggleFavorite: () -> Unit = remember(appState, source, channel) {
        { appState.library.toggleFavorite(source.id, channel) }
    }
    // Keyed only on controller; it reads aspectState when clicked. It updates the shared aspect,
    // applies it to the controller and announces the new label in the toast.
    val onCycleAspect: () -> Unit = remember(controller) {
        {
            aspectState.value = aspectState.value.next()
            controller.aspect = aspectState.value
            messageState.value = "Format : ${aspectState.value.label}"
        }
    }
    // Pas d'incrustation sur les builds TV.
    val onPictureInPicture: (() -> Unit)? = if (isTvBuild()) null else appState.enterPictureInPicture
    val onToggleFullscreen = appState.toggleFullscreen
    // showChannelsButton is the live flag, so only live streams get the button. openPanel(false)
    // opens the panel on the channel list rather than the groups.
    val onChannels: (() -> Unit)? = if (showChannelsButton) {
        remember { { openPanel(false) } }
    } else {
        null
    }
    // Bascule l'audiodescription selon la piste audio actuellement sélectionnée.
    val onAudioDescription: () -> Unit = remember(controller, appState) {
        {
            // The new state is the opposite of the selected track's flag; with no selected track
            // it counts as off, so the click turns AD on. The setting is saved too, which resets
            // the automatic audio choice in PlayerScreen.
            val wasOn = controller.audioTracks.firstOrNull { it.selected }?.audioDescription == true
            val enable = !wasOn
            pickAudioTrack(controller.audioTracks, enable)?.let { controller.selectAudio(it.id) }
            appState.settings.update { it.copy(audioDescription = enable) }
            messageState.value = if (enable) "Audiodescription activée" else "Audiodescription désactivée"
        }
    }
    // Incremented when a track menu opens, restarting the overlay and panel timers.
    val onTransportActivity: () -> Unit = remember { { activityState.intValue++ } }

    // The positional arguments map picture-in-picture, fullscreen and channels onto PlayerTopBar's
    // onExtraAction, onTrailingAction and onInfoClick, and transport activity onto onMenuDismiss.
    PlayerTopBar(
        modifier,
        channel,
        indexLabel,
        status,
        info,
        favorite,
        controller,
        aspectLabel,
        focusRequester,
        onBack,
        onToggleFavorite,
        onCycleAspect,
        onPictureInPicture,
        onToggleFullscreen,
        onChannels,
        onAudioDescription,
        onTransportActivity,
    )
}

/** Barre du bas : barre du direct (zapping) ou barre VOD (épisodes, avance/retour). */
@Composable
private fun PlayerScreenBottomBar(
    modifier: Modifier,
    isLive: Boolean,
    current: Programme?,
    next: Programme?,
    channelsState: MutableState<List<Channel>>,
    indexState: MutableIntState,
    controller: PlayerController,
    channel: Channel,
    showControls: Boolean,
    nowState: MutableLongState,
    activityState: MutableIntState,
    messageState: MutableState<String?>,
    zap: (Int) -> Unit,
) {
    // Live content gets the programme bar with zapping; everything else gets the seek and
    // transport bar.
    if (isLive) {
        val now = nowState.longValue
        // Matches zap's own guard: with fewer than two channels both buttons are hidden and zap
        // would do nothing.
        val canZap = channelsState.value.size > 1
        val onPrevious: () -> Unit = remember(channelsState, indexState) { { zap(-1) } }
        val onNext: () -> Unit = remember(channelsState, indexState) { { zap(1) } }
        LiveBar(modifier, current, next, now, canZap, onPrevious, onNext)
    } else {
        // Previous and next buttons appear only for an episode in a playlist of two or more items.
        val episodeNavigation = channel.type == ItemType.EPISODE && channelsState.value.size > 1
        val hasPrevious = indexState.intValue > 0
        // These change the index with no bounds check of their own; VodBar disables the buttons
        // through canPrevious and canNext.
        val onPrevious: () -> Unit = remember(indexState) { { indexState.intValue-- } }
        val onNext: () -> Unit = remember(indexState) { { indexState.intValue++ } }
        // A relative seek also puts a label like "− 1 min" in the toast and bumps activity so the
        // controls stay visible.
        val onSeek: (Long) -> Unit = remember(controller) {
            { delta ->
                controller.seekBy(delta)
                messageState.value = seekLabel(delta)
                activityState.intValue++
            }
        }
        val onTransportActivity: () -> Unit = remember { { activityState.intValue++ } }
        // showControls is passed as VodBar's canNext argument.
        VodBar(
            modifier,
            controller,
            episodeNavigation,
            hasPrevious,
            showControls,
            onPrevious,
            onNext,
            onSeek,
            onTransportActivity,
        )
    }
}

/** Panneau latéral de choix des chaînes du direct. */
@Composable
private fun PlayerScreenChannelPanel(
    modifier: Modifier,
    model: BrowserModel,
    channel: Channel,
    appState: AppState,
    source: Source,
    channelsState: MutableState<List<Channel>>,
    indexState: MutableIntState,
    categoryState: MutableState<Category?>,
    favoritesOnlyState: MutableState<Boolean>,
    panelKeyState: MutableIntState,
    activityState: MutableIntState,
    playFromPanel: (List<Channel>, Int, Category?) -> Unit,
) {
    val channels = channelsState.value
    val category = categoryState.value
    val currentId = channel.id
    val favoritesOnly = favoritesOnlyState.value
    val panelKey = panelKeyState.intValue

    val isFavorite: (Channel) -> Boolean = remember(appState, source) {
        { appState.library.isFavorite(source.id, it.id) }
    }
    // Bumping the panel key alongside the filter change lets the panel react to the new filter;
    // the activity bump restarts the 20 s close timer.
    val onFavoritesOnly: (Boolean) -> Unit = remember {
        { value ->
            favoritesOnlyState.value = value
            panelKeyState.intValue++
            activityState.intValue++
        }
    }
    // Thin wrapper around playFromPanel, which replaces the playlist, index and category in
    // PlayerChannelPanel.
    val onPlay: (List<Channel>, Int, Category?) -> Unit = remember(channelsState, indexState, categoryState, model) {
        { list, index, selectedCategory -> playFromPanel(list, index, selectedCategory) }
    }

    LiveChannelPanel(
        model,
        channels,
        category,
        currentId,
        favoritesOnly,
        panelKey,
        isFavorite,
        onFavoritesOnly,
        onPlay,
        modifier,
    )
}

/** Bandeau affiché brièvement après un changement de chaîne. */
@Composable
private fun AnimatedVisibilityScope.PlayerScreenZapBanner(
    channel: Channel,
    programme: Programme?,
    indexState: MutableIntState,
) {
    // Passes the raw index as channelNumber; ZapBanner adds one when the channel has no number of
    // its own.
    ZapBanner(channel, indexState.intValue, programme)
}

/**
 * Top bar row: back, logo, title and status, then optional buttons for info, favourite, audio
 * description, audio language, subtitles, speed, format and the two trailing actions. Which
 * buttons appear depends on the channel type and the tracks the controller reports.
 */
@Composable
private fun PlayerTopBar(
    modifier: Modifier,
    channel: Channel,
    detail: String,
    status: PlayerStatus,
    statusOverride: String?,
    isFavorite: Boolean,
    controller: PlayerController,
    aspectLabel: String,
    backFocus: FocusRequester,
    onBack: () -> Unit,
    onFavoriteClick: () -> Unit,
    onAspectClick: () -> Unit,
    onExtraAction: (() -> Unit)?,
    onTrailingAction: (() -> Unit)?,
    onInfoClick: (() -> Unit)?,
    onToggleAudioDescription: () -> Unit,
    onMenuDismiss: () -> Unit,
) {
    Row(modifier = modifier.height(64.dp).padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // backFocus is the screen's overlayFocus, so showing the overlay with focus lands on this
        // back button.
        IconButton(onClick = onBack, modifier = Modifier.focusRequester(backFocus)) {
            Icon(AppIcons.back, "Retour", tint = Cm.text)
        }
        ChannelLogo(channel.logo, channel.name, 34.dp)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                channel.name, color = Cm.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Un message ponctuel remplace la ligne d'état
            Text(
                statusOverride ?: "${statusLabel(status)}  ·  $detail",
                style = monoLabel,
                color = when {
                    // Colour priority: a transient message, then failure or end, then playing,
                    // otherwise muted for loading.
                    statusOverride != null -> Cm.cyan
                    status is PlayerStatus.Error || status == PlayerStatus.Ended -> Cm.error
                    status == PlayerStatus.Playing -> Cm.cyan
                    else -> Cm.textMuted
                },
                maxLines = 1,
            )
        }
        // Infos du programme
        if (onInfoClick != null) {
            // onInfoClick is the callback that opens the channel panel; it is null except for live
            // streams.
            IconButton(onClick = onInfoClick) { Icon(AppIcons.info, "Infos du programme", tint = Cm.text) }
        }
        // Favori : masqué en replay
        if (!channel.isReplay) {
            // Shows a filled star in accent colour for favourites. The content description names
            // the action the click will perform.
            IconButton(onClick = onFavoriteClick) {
                Icon(
                    imageVector = if (isFavorite) AppIcons.star else AppIcons.starBorder,
                    contentDescription = if (isFavorite) "Retirer des favoris" else "Ajouter aux favoris",
                    tint = if (isFavorite) Cm.cyan else Cm.text,
                )
            }
        }
        // Audio-description : proposée seulement s'il existe des pistes avec et sans AD.
        val hasAd = controller.audioTracks.any { it.audioDescription }
        val hasNonAd = controller.audioTracks.any { !it.audioDescription }
        // The AD toggle appears only when both AD and non-AD tracks exist, since otherwise there
        // is nothing to switch between.
        if (hasAd && hasNonAd) {
            val selected = controller.audioTracks.firstOrNull { it.selected }
            // No selected track counts as AD off, so the label is struck through.
            val adActive = selected?.audioDescription == true
            IconButton(onClick = onToggleAudioDescription) {
                Text(
                    "AD",
                    color = if (adActive) Cm.cyan else Cm.text,
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp,
                    textDecoration = if (adActive) null else TextDecoration.LineThrough,
                    modifier = Modifier.semantics {
                        contentDescription = if (adActive) "Désactiver l'audiodescription"
                        else "Activer l'audiodescription"
                    },
                )
            }
        }
        // Langue audio : masquée pour un direct s'il n'y a qu'une piste.
        val isLiveSession = channel.type == ItemType.LIVE && !channel.isReplay
        // For VOD the audio menu is always shown, even with no tracks, where it lists the "no
        // track" message. For live streams it needs at least two tracks.
        val showAudio = controller.audioTracks.size > 1 || !isLiveSession
        if (showAudio) {
            TrackMenu(
                icon = { Icon(AppIcons.audio, "Langue audio", tint = Cm.text) },
                options = controller.audioTracks,
                canDisable = false,
                onSelect = { id -> if (id != null) controller.selectAudio(id) },
                onOpen = onMenuDismiss,
                emptyLabel = "Aucune piste audio détectée",
            )
        }
        // Sous-titres : masqués pour un direct sans aucune piste.
        if (controller.textTracks.isEmpty() && isLiveSession) {
            // direct sans sous-titre : bouton omis
        } else {
            // Text tracks can be switched off: a null id from the "disabled" entry is passed
            // straight to selectText.
            TrackMenu(
                icon = {
                    Icon(
                        AppIcons.subtitles, "Sous-titres",
                        tint = if (controller.textTracks.isEmpty()) Cm.textMuted else Cm.text,
                    )
                },
                options = controller.textTracks,
                canDisable = true,
                onSelect = controller::selectText,
                onOpen = onMenuDismiss,
                emptyLabel = "Pas de sous-titres dans cette vidéo",
            )
        }
        // Vitesse : hors direct uniquement ; le libellé affiche la vitesse courante.
        if (!isLiveSession) {
            // Each speed becomes an option whose id is the float as text, for example "1.5".
            // onSelect parses it back, and an id that does not parse is ignored.
            val speedTracks = PLAYBACK_SPEEDS.map { s ->
                TrackOption(s.toString(), speedLabel(s), controller.speed == s)
            }
            TrackMenu(
                icon = {
                    Text(
                        if (controller.speed == 1f) "1×" else speedLabel(controller.speed),
                        color = if (controller.speed == 1f) Cm.text else Cm.cyan,
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp,
                    )
                },
                options = speedTracks,
                canDisable = false,
                onSelect = { id -> id?.toFloatOrNull()?.let(controller::changeSpeed) },
                onOpen = onMenuDismiss,
            )
        }
        // Format d'image
        IconButton(onClick = onAspectClick) {
            // The content description includes the current format label, so assistive tools
            // announce the active mode.
            Icon(AppIcons.aspect, "Format d'image : $aspectLabel", tint = Cm.text)
        }
        if (onExtraAction != null) {
            // A null content description makes these icons decorative for accessibility.
            IconButton(onClick = onExtraAction) { Icon(AppIcons.more, null, tint = Cm.text) }
        }
        if (onTrailingAction != null) {
            IconButton(onClick = onTrailingAction) { Icon(AppIcons.close, null, tint = Cm.text) }
        }
    }
}

// Icon button that opens a dropdown listing the available tracks, with an optional
// "disabled" entry and a muted label when there are no tracks.
@Composable
private fun TrackMenu(
    icon: @Composable () -> Unit,
    options: List<TrackOption>,
    canDisable: Boolean,
    onSelect: (String?) -> Unit,
    onOpen: () -> Unit,
    emptyLabel: String? = null,
) {
    // Menu open state is local to each TrackMenu, so the audio, subtitle and speed menus open
    // independently.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // onOpen lets the caller count opening a menu as activity, which keeps the overlay from
        // hiding while the menu is in use.
        IconButton(onClick = {
            expanded = true
            onOpen()
        }) { icon() }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            if (canDisable) {
                // The "disabled" entry is ticked when no option is selected. Choosing it passes
                // null to onSelect.
                val none = options.none { it.selected }
                DropdownMenuItem(
                    text = { Text(if (none) "✓  Désactivés" else "     Désactivés") },
                    onClick = {
                        onSelect(null)
                        expanded = false
                    },
                )
            }
            // The empty label is a non-selectable line that only closes the menu; it appears only
            // when there are no options and a label was given.
            if (options.isEmpty() && emptyLabel != null) {
                DropdownMenuItem(
                    text = { Text("     $emptyLabel", color = Cm.textMuted) },
                    onClick = { expanded = false },
                )
            }
            // The selected option gets a tick and accent colour. Unselected ones get spaces of
            // similar width so the labels stay roughly aligned.
            options.forEach { opt ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = (if (opt.selected) "✓  " else "     ") + opt.label,
                            color = if (opt.selected) Cm.cyan else Cm.text,
                        )
                    },
                    onClick = {
                        onSelect(opt.id)
                        expanded = false
                    },
                )
            }
        }
    }
}

// This excerpt shows part of the PlayerScreen file: the LiveBar composable, which lays out the
// channel bar with the current and next programme, its progress and the channel buttons.
// Used here, declared elsewhere:
//   @Composable private fun ChannelButton(label: String, description: String, onClick: () -> Unit)
@Composable
private fun LiveBar(
    modifier: Modifier,
    current: Programme?,
    next: Programme?,
    now: Long,
    hasChannel: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    Row(
        modifier
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The previous and next channel buttons wrap the programme column and appear only when
        // hasChannel is true.
        if (hasChannel) ChannelButton("CH −", "Chaîne précédente", onPrevious)
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            if (current != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("MAINTENANT", style = monoLabel, color = Cm.cyan)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "${formatClock(current.start)} – ${formatClock(current.stop)}",
                        style = monoLabel,
                        color = Cm.textMuted,
                    )
                }

                // The title, then up to two lines of description when it is not blank.
                Text(current.title, color = Cm.text, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 15.sp)

                current.description?.takeIf { it.isNotBlank() }?.let { description ->
                    Text(description, color = Cm.textMuted, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
                }

                Spacer(Modifier.height(4.dp))
                // Progress is computed by the Programme from now, which the screen's clock
                // refreshes every 20 s.
                LinearProgressIndicator(
                    progress = { current.progress(now) },
                    modifier = Modifier.fillMaxWidth().height(3.dp),
                    color = Cm.cyan,
                    trackColor = Cm.outline,
                )

                // The next programme's start time and title, shown only when a next programme was
                // found.
                if (next != null) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "ENSUITE ${formatClock(next.start)} · ${next.title}",
                        style = monoLabel, color = Cm.textMuted,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                // Fallback when no programme is on air, including when the guide failed to load.
                Text("EN DIRECT", style = monoLabel, color = Cm.cyan)
                Text("Pas de guide TV pour cette chaîne", color = Cm.textMuted, fontSize = 13.sp)
            }
        }
        if (hasChannel) ChannelButton("CH +", "Chaîne suivante", onNext)
    }
}

/**
 * Seek bar above a scrollable row of transport buttons; seeking goes through onSeek and every
 * click reports activity through onInteract.
 */
@Composable
private fun VodBar(
	modifier: Modifier,
	controller: PlayerController,
	showEpisodeButtons: Boolean,
	canPrevious: Boolean,
	canNext: Boolean,
	onPrevious: () -> Unit,
	onNext: () -> Unit,
	onSeek: (Long) -> Unit,
	onInteract: () -> Unit
) {
	Column(
		modifier = modifier.padding(horizontal = 12.dp, vertical = 6.dp),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start
	) {
		// SeekBar calls seekTo with an absolute position, whereas the buttons below pass relative
		// deltas through onSeek.
		SeekBar(controller.positionMs, controller.durationMs, { controller.seekTo(it) }, onInteract)
		Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
			// Horizontal scrolling keeps all nine controls reachable on narrow screens.
			Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
				// Disabled buttons use the muted tint so the state is visible as well as enforced.
				if (showEpisodeButtons) IconButton(onClick = onPrevious, enabled = canPrevious) { Icon(AppIcons.previous, "Épisode précédent", tint = if (canPrevious) Cm.text else Cm.textMuted) }
				// Seek offsets are relative, in milliseconds
				SeekButton("−10 min", "Reculer de 10 minutes") { onSeek(-10 * 60_000L) }
				// Backward deltas are negative; seekLabel turns -60_000 into "− 1 min" for the
				// toast.
				SeekButton("−1 min", "Reculer d'une minute") { onSeek(-60_000L) }
				SeekButton("−10 s", "Reculer de 10 secondes") { onSeek(-SEEK_STEP_MS) }
				// Pausing or resuming counts as activity; the overlay timer also stops while a VOD
				// is paused.
				IconButton(onClick = { controller.togglePause(); onInteract() }, modifier = Modifier.padding(horizontal = 6.dp).size(56.dp).background(Cm.cyanGlow, RoundedCornerShape(28.dp))) {
					val vector = if (controller.isPlaying) AppIcons.pause else AppIcons.play
					val s = if (controller.isPlaying) "Pause" else "Lecture"
					Icon(vector, s, Modifier.size(32.dp), Cm.cyan)
				}
				SeekButton("+10 s", "Avancer de 10 secondes") { onSeek(SEEK_STEP_MS) }
				SeekButton("+1 min", "Avancer d'une minute") { onSeek(60_000L) }
				SeekButton("+10 min", "Avancer de 10 minutes") { onSeek(10 * 60_000L) }
				if (showEpisodeButtons) IconButton(onClick = onNext, enabled = canNext) { Icon(AppIcons.next, "Épisode suivant", tint = if (canNext) Cm.text else Cm.textMuted) }
			}
		}
	}
}

/**
 * Text-labelled seek button made clickable through tvClickable.
 */
@Composable
private fun SeekButton(label: String, contentDescription: String, onClick: () -> Unit) {
    // The semantics node gives screen readers the full phrase, for example "Reculer de 10
    // secondes", instead of the short label.
    Box(
        modifier = Modifier
            .padding(horizontal = 2.dp)
            .semantics { this.contentDescription = contentDescription }
            .tvClickable(
                shape = RoundedCornerShape(10.dp),
                onClick = onClick
            )
            .padding(horizontal = 10.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(label, style = monoLabel, color = Cm.text, fontSize = 13.sp, maxLines = 1)
    }
}

// Seek bar with position and duration labels. Taps seek at once; drags and keys set a
// preview position that is committed when the drag ends or after a short pause.
@Composable
private fun SeekBar(position: Long, duration: Long, onSeek: (Long) -> Unit, onInteract: () -> Unit) {
    // Position shown while a key seek or drag is pending; null means the bar follows the player
    // position.
    var preview by remember { mutableStateOf<Long?>(null) }
    val seekSource = remember { MutableInteractionSource() }
    // Focus on the bar is the seeking state: it thickens the track, enlarges the thumb and draws
    // the focus ring.
    val seeking by seekSource.collectIsFocusedAsState()
    // Starts at 1 and stays at least 1 until measured, so the thumb offset works with a usable
    // width before layout reports one.
    var width by remember { mutableIntStateOf(1) }
    val density = LocalDensity.current
    val thumbSize = if (seeking) 20.dp else 14.dp
    val thumbPx = with(density) { thumbSize.roundToPx() }
    val shownPosition = preview ?: position
    // A zero or negative duration shows an empty bar. Otherwise the fraction is clamped, for
    // example 30,000 of 120,000 ms gives 0.25.
    val progress = if (duration > 0L) (shownPosition.toFloat() / duration.toFloat()).coerceIn(0f, 1f) else 0f
    // A key step is 1 % of the duration, but at least 10 s. A 2 h video gives 7,200,000 / 100 =
    // 72,000 ms per press.
    val stepMs = max(10_000L, duration / 100)
    // rememberUpdatedState lets the long-lived gesture and effect coroutines call the latest
    // onSeek without restarting.
    val currentOnSeek by rememberUpdatedState(onSeek)

    // Debounces preview changes: each one restarts the 900 ms wait, then the pending position is
    // sought and cleared. A drag that pauses for more than 900 ms is also committed here.
    LaunchedEffect(preview) {
        val pending = preview ?: return@LaunchedEffect
        delay(900)
        currentOnSeek(pending)
        preview = null
    }

    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            formatDuration(shownPosition),
            color = if (preview != null) Cm.cyan else Cm.text,
            style = monoLabel,
            modifier = Modifier.width(64.dp),
        )
        Box(
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .onSizeChanged { width = it.width.coerceAtLeast(1) }
                .onPreviewKeyEvent { event ->
                    if (event.nativeKeyEvent.action != AndroidKeyEvent.ACTION_DOWN || duration <= 0L) return@onPreviewKeyEvent false
                    val direction = when (event.key) {
                        Key.DirectionLeft -> -1
                        Key.DirectionRight -> 1
                        Key.MediaRewind, Key.MediaSkipBackward -> -1
                        Key.MediaFastForward, Key.MediaSkipForward -> 1
                        else -> return@onPreviewKeyEvent false
                    }
                    // Presses build on the pending preview: three right presses at 10 s from
                    // 60,000 ms give 90,000 ms, clamped to 0..duration.
                    val base = preview ?: shownPosition
                    preview = (base + direction * stepMs).coerceIn(0L, duration)
                    onInteract()
                    true
                }
                .focusable(interactionSource = seekSource)
                .pointerInput(duration) {
                    detectTapGestures { tap ->
                        if (duration <= 0L) return@detectTapGestures
                        // Maps the tap's x to a time. Tapping at 300 px of 1,200 px on a 2,400,000
                        // ms video seeks to 600,000 ms at once, without a preview.
                        val target = ((tap.x / size.width.toFloat()) * duration.toFloat()).toLong().coerceIn(0L, duration)
                        currentOnSeek(target)
                        onInteract()
                    }
                }
                .pointerInput(duration) {
                    // A drag only moves the preview. Releasing commits it and cancelling drops it,
                    // so a cancelled drag does not seek.
                    detectHorizontalDragGestures(
                        onDragStart = { onInteract() },
                        onDragEnd = {
                            preview?.let(currentOnSeek)
                            preview = null
                        },
                        onDragCancel = { preview = null },
                    ) { change, _ ->
                        if (duration > 0L) {
                            preview = ((change.position.x / size.width.toFloat()) * duration.toFloat())
                                .toLong()
                                .coerceIn(0L, duration)
                            onInteract()
                        }
                    }
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            // Grey full-width track under the accent fill.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(if (seeking) 8.dp else 4.dp)
                    .background(Cm.outline, RoundedCornerShape(4.dp)),
            )
            // The accent fill covers the progress fraction of the width.
            Box(
                Modifier
                    .fillMaxWidth(progress)
                    .height(if (seeking) 8.dp else 4.dp)
                    .background(Cm.cyan, RoundedCornerShape(4.dp)),
            )
            // Centres the thumb on the progress point: progress 0.5, width 600 px and a 42 px
            // thumb give an x offset of 279 px.
            Box(
                Modifier
                    .offset { IntOffset((progress * width - thumbPx / 2f).roundToInt(), 0) }
                    .size(thumbSize)
                    .background(Cm.cyan, CircleShape)
                    .then(if (seeking) Modifier.border(3.dp, LocalFocusColor.current, CircleShape) else Modifier),
            )
        }
        // Shows "--:--" until the player reports a positive duration.
        Text(
            if (duration > 0L) formatDuration(duration) else "--:--",
            color = Cm.textMuted,
            style = monoLabel,
            modifier = Modifier
                .width(64.dp)
                .padding(start = 10.dp),
        )
    }
}

/**
 * Whole minutes from one minute up, seconds below, truncated by integer division: -90,000 gives "−
 * 1 min" and 45,000 gives "+ 45 s". Zero is shown as "+ 0 s".
 */
internal fun seekLabel(delta: Long): String {
    val sign = if (delta < 0) "−" else "+"
    val abs = abs(delta)
    return if (abs >= 60_000L) "$sign ${abs / 60_000} min" else "$sign ${abs / 1000} s"
}

/** Carte de fin de lecture. */
@Composable
private fun EndCard(
    nextTitle: String?,
    autoPlay: Boolean,
    onNext: () -> Unit,
    onBack: (() -> Unit)?,
) {
    // Centred end-of-playback message, optionally naming the next episode, with its buttons below.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("LECTURE TERMINÉE", color = Cm.cyan, style = monoLabel)
        if (nextTitle != null) {
            Spacer(Modifier.height(10.dp))
            // "5 s" matches the 5000 ms delay of the automatic next-episode effect, which runs
            // only when autoPlay is on.
            Text(
                if (autoPlay) "Épisode suivant dans 5 s : $nextTitle" else "Épisode suivant : $nextTitle",
                color = Cm.text,
                fontSize = 15.sp,
            )
        }
        Spacer(Modifier.height(20.dp))
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            OutlinedButton(onClick = onNext) { Text("Épisode suivant") }
            if (onBack != null) {
                Spacer(Modifier.width(12.dp))
                // The second button appears only when a back action is given.
                Button(onClick = onBack) { Text("Au calme") }
            }
        }
    }
}

/**
 * The when covers every PlayerStatus case, so adding a status requires a label here.
 */
private fun statusLabel(status: PlayerStatus): String = when (status) {
    PlayerStatus.Loading -> "CHARGEMENT"
    PlayerStatus.Playing -> "● LECTURE"
    PlayerStatus.Ended -> "TERMINÉ"
    is PlayerStatus.Error -> "ERREUR"
}

/** Bouton de chaîne. */
@Composable
private fun ChannelButton(label: String, description: String, onClick: () -> Unit) {
    // The content description spells out the short label, for example "Chaîne suivante" for "CH
    // +".
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.semantics { contentDescription = description },
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
    ) { Text(label, color = Cm.cyan, fontSize = 14.sp, style = monoLabel) }
}

/** Bouton circulaire avec, sous l'icône, un libellé court facultatif. */
@Composable
private fun RoundControl(
    icon: ImageVector,
    caption: String?,
    contentDescription: String?,
    size: Dp,
    onClick: () -> Unit,
) {
    // The clip comes before the background and click so the dimmed disc, border and click area all
    // follow the circle.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.5f))
            .border(2.dp, Color.White.copy(alpha = 0.75f), CircleShape)
            .tvClickable(shape = CircleShape, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon scales with the button: 42 % of 64 dp is about 26.9 dp.
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(size * 0.42f),
                tint = Color.White,
            )
            if (caption != null) {
                Text(
                    text = caption,
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

// Overlay shown while the player controls are visible: the top and bottom bars sit on dark
// gradients inside the safe drawing insets, and the centre seek/pause controls appear only
// during playback when the remote is not driving navigation.
@Composable
private fun AnimatedVisibilityScope.PlayerOverlay(
    topBar: @Composable (Modifier) -> Unit,
    bottomBar: @Composable (Modifier) -> Unit,
    centerControlsSuppressed: Boolean,
    controller: PlayerController,
    status: MutableState<PlayerStatus>,
    seekFeedback: MutableState<String>,
    activityTick: MutableIntState,
) {
    // Both bars are laid over the video; the gradients keep white text readable against bright
    // frames.
    Box(modifier = Modifier.fillMaxSize()) {
        topBar(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.85f), Color.Transparent)))
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)),
        )
        bottomBar(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal)),
        )
        // The centre controls appear only while Playing, when not suppressed (the live flag) and
        // when remoteNavigation() returns false.
        if (!centerControlsSuppressed && status.value == PlayerStatus.Playing && !remoteNavigation()) {
            // Seeking backwards when the flag is true, forwards otherwise, by 10 seconds.
            val onSeek = remember(controller) {
                { backwards: Boolean ->
                    controller.seekBy(if (backwards) -10000L else 10000L)
                    // Writes the seek feedback and bumps the activity counter so the 5 s overlay
                    // timer starts again.
                    seekFeedback.value = if (backwards) "\u2212 10 s" else "+ 10 s"
                    activityTick.intValue = activityTick.intValue + 1
                }
            }
            val onTogglePause = remember(controller) {
                {
                    controller.togglePause()
                    activityTick.intValue = activityTick.intValue + 1
                }
            }
            CenterControls(controller, Modifier.align(Alignment.Center), onSeek, onTogglePause)
        }
    }
}

// Binds the surface gestures to the player: any activity bumps the tick that keeps the controls
// visible, and a double click toggles fullscreen when the app provides it.
private fun DisposableEffectScope.bindSurfaceCallbacks(
    controller: PlayerController,
    activityTick: MutableIntState,
    appState: AppState,
): DisposableEffectResult {
    // Every surface touch bumps the activity counter, which shows the cinema bars again and
    // restarts the hide timers.
    controller.onSurfaceActivity = {
        activityTick.intValue = activityTick.intValue + 1
    }
    // Does nothing when the app provides no toggleFullscreen.
    controller.onSurfaceDoubleClick = {
        appState.toggleFullscreen?.invoke()
    }
    // Clearing both callbacks on dispose stops a replaced controller from still changing this
    // screen's state.
    return onDispose {
        controller.onSurfaceActivity = null
        controller.onSurfaceDoubleClick = null
    }
}

/**
 * Banner showing number, logo, name and programme, placed inside the bottom and start safe-drawing
 * insets.
 */
@Composable
private fun ZapBanner(channel: Channel, channelNumber: Int, programme: Programme?) {
    Row(
        modifier = Modifier
            .windowInsetsPadding(
                WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Start),
            )
            .padding(24.dp)
            .background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(14.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Numéro mono bien visible, logo, nom, programme courant.
        Text(
            text = (channel.number ?: (channelNumber + 1)).toString(),
            color = Cm.cyan,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            style = monoLabel,
        )
        Spacer(Modifier.width(14.dp))
        // The logo sits between the mono channel number and the name and programme column.
        ChannelLogo(channel.logo, channel.name, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text(channel.name, color = Cm.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // The programme line, with its start time, is left out when no programme is on air.
            programme?.let {
                Text(
                    "${formatClock(it.start)} · ${it.title}",
                    color = Cm.textMuted,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Three round buttons in a row: 10 s back, play or pause in the larger button, 10 s forward.
 */
@Composable
private fun CenterControls(
    controller: PlayerController,
    modifier: Modifier,
    onSeek: (Boolean) -> Unit,
    onPlayPause: () -> Unit,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(44.dp), verticalAlignment = Alignment.CenterVertically) {
        // onSeek(true) means backwards and onSeek(false) forwards, matching the flag in
        // PlayerOverlay.
        RoundControl(AppIcons.rewind, "10 s", "Reculer de 10 secondes", 64.dp) { onSeek(true) }
        RoundControl(
            if (controller.isPlaying) AppIcons.pause else AppIcons.play,
            null,
            if (controller.isPlaying) "Pause" else "Lecture",
            88.dp,
            onPlayPause,
        )
        RoundControl(AppIcons.forward, "10 s", "Avancer de 10 secondes", 64.dp) { onSeek(false) }
    }
}

// ── Liaisons entre l'écran et ses parties ─────────────────────────────────────

/** Zappe de [delta] chaînes dans la liste, en boucle, et montre le bandeau de la chaîne. */
internal fun zap(
    playlist: MutableState<List<Channel>>,
    index: MutableIntState,
    interaction: MutableIntState,
    bannerVisible: MutableState<Boolean>,
    bannerKey: MutableIntState,
    delta: Int,
) {
    // Zapping needs at least two channels; with fewer nothing changes, not even the banner.
    val size = playlist.value.size
    if (size < 2) return
    // Wraps around both ends. Kotlin's % keeps the dividend's sign, so adding size fixes
    // negatives: size 5, index 0, delta -1 gives ((-1 % 5) + 5) % 5 = 4.
    index.intValue = ((index.intValue + delta) % size + size) % size
    // Shows the banner and restarts its 3.5 s timer; the interaction bump restarts the overlay and
    // cinema timers.
    bannerVisible.value = true
    bannerKey.intValue++
    interaction.intValue++
}

/** Montre la surcouche ; avec [focus], le focus passe sur ses commandes. */
internal fun showOverlay(overlayVisible: MutableState<Boolean>, interaction: MutableIntState, focusOverlay: MutableIntState, focus: Boolean) {
    // The focusOverlay bump triggers PlayerScreen's delayed focus request onto the back button.
    overlayVisible.value = true
    interaction.intValue++
    if (focus) focusOverlay.intValue++
}

/** Ouvre le panneau des chaînes, sur les groupes avec [onGroups], et masque surcouche et bandeau. */
internal fun openPanel(
    panelOpen: MutableState<Boolean>,
    panelGroups: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    bannerVisible: MutableState<Boolean>,
    panelToken: MutableIntState,
    interaction: MutableIntState,
    onGroups: Boolean,
) {
    // Hides the overlay and the banner so they do not cover the panel. The token bump and
    // interaction bump reset the panel and start its 20 s close timer.
    panelOpen.value = true
    panelGroups.value = onGroups
    overlayVisible.value = false
    bannerVisible.value = false
    panelToken.intValue++
    interaction.intValue++
}

/**
 * Leaves groups mode so the next open starts fresh unless asked otherwise, and returns focus to
 * the root key handler.
 */
internal fun closePanel(panelOpen: MutableState<Boolean>, panelGroups: MutableState<Boolean>, rootFocus: FocusRequester) {
    panelOpen.value = false
    panelGroups.value = false
    runCatching { rootFocus.requestFocus() }
}

/** Retour dans le lecteur : ferme d'abord le panneau, puis la surcouche à la télécommande. */
internal fun DisposableEffectScope.bindPlayerBack(
    state: AppState,
    panelOpen: MutableState<Boolean>,
    panelGroups: MutableState<Boolean>,
    panelTab: MutableIntState,
    rootFocus: FocusRequester,
    overlayVisible: MutableState<Boolean>,
    keyNavigation: State<Boolean>,
): DisposableEffectResult {
    // Returns true when the back press was handled. The panel is closed first; then, only under
    // remote navigation, a visible overlay is hidden. Otherwise false leaves back to the rest of
    // the app.
    state.playerBackHandler = {
        when {
            panelOpen.value -> { closePanel(panelOpen, panelGroups, rootFocus); panelTab.intValue++; true }
            keyNavigation.value && overlayVisible.value -> { overlayVisible.value = false; runCatching { rootFocus.requestFocus() }; true }
            else -> false
        }
    }
    // Removes the handler when the screen leaves, so back no longer reaches this screen's states.
    return onDispose { state.playerBackHandler = null }
}

/** La vidéo et son état : chargement, reconnexion, erreur avec « Réessayer », fin (épisode suivant). */
@Composable
internal fun PlayerVideo(
    modifier: Modifier,
    reconnecting: Boolean,
    autoRetries: MutableIntState,
    live: Boolean,
    channel: Channel,
    hasNext: Boolean,
    settings: Settings,
    state: AppState,
    resumeKey: String,
    index: MutableIntState,
    controller: PlayerController,
    request: MutableState<StreamRequest?>,
    status: MutableState<PlayerStatus>,
    retry: MutableIntState,
    playlist: MutableState<List<Channel>>,
) {
    // The video and the status message are centred in the same black box; the message draws over
    // the video.
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        val req = request.value
        // Keyed on retry too: a retry that resolves to an equal request still gets a new player.
        if (req != null) key(req, retry.intValue) {
            // Every status VideoPlayer reports goes into the shared status, which drives retries,
            // recents, auto-next and the overlay.
            VideoPlayer(
                req, controller, PlayerOptions(live, settings.buffer, settings.autoFrameRate), Modifier.fillMaxSize(),
            ) { status.value = it }
        }
        val current = status.value
        when {
            // Shows the number of the attempt being waited for: the first failure shows "(1)".
            current is PlayerStatus.Error && reconnecting ->
                Text("Reconnexion… (${autoRetries.intValue + 1})", color = Cm.text, fontSize = 15.sp)
            // A manual retry resets the automatic counter, so a live stream gets three more
            // automatic attempts after it.
            current is PlayerStatus.Error -> ErrorBox(current.message) {
                autoRetries.intValue = 0
                retry.intValue++
            }
            current == PlayerStatus.Ended && !live -> {
                // A finished programme starts again from the beginning next time.
                state.library.setPosition(resumeKey, 0)
                // Safe to read index + 1 here because hasNext guarantees a following item.
                val nextTitle = if (hasNext && channel.type == ItemType.EPISODE) playlist.value[index.intValue + 1].name else null
                // The end card appears only when there is a next episode; otherwise the ended VOD
                // shows only the black box.
                if (nextTitle != null) EndCard(nextTitle, settings.autoNextEpisode, { index.intValue++ }, state::back)
            }
            // Also covers a cleared request with no error, such as the start of a resolution.
            current == PlayerStatus.Loading || req == null -> CircularProgressIndicator(color = Cm.cyan)
        }
    }
}

/**
 * Adapts the screen's states to the top bar. The live flag is passed as showChannelsButton and
 * panelTab as the panel token opened by the channels button.
 */
@Composable
internal fun PlayerHeader(
    modifier: Modifier,
    channel: Channel,
    state: AppState,
    source: Source,
    controller: PlayerController,
    overlayFocus: FocusRequester,
    live: Boolean,
    index: MutableIntState,
    playlist: MutableState<List<Channel>>,
    status: MutableState<PlayerStatus>,
    toast: MutableState<String?>,
    aspect: MutableState<AspectMode>,
    panelOpen: MutableState<Boolean>,
    panelGroups: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    bannerVisible: MutableState<Boolean>,
    panelTab: MutableIntState,
    interaction: MutableIntState,
) = PlayerScreenTopBar(
    modifier, channel, state, source, controller, overlayFocus, live, index, playlist, status, toast, aspect, interaction,
) { groups -> openPanel(panelOpen, panelGroups, overlayVisible, bannerVisible, panelTab, interaction, groups) }

/**
 * Adapts the screen's states to the bottom bar. hasNext is passed as showControls, and zapping
 * wraps through the shared playlist.
 */
@Composable
internal fun PlayerFooter(
    modifier: Modifier,
    live: Boolean,
    current: Programme?,
    next: Programme?,
    playlist: MutableState<List<Channel>>,
    index: MutableIntState,
    controller: PlayerController,
    channel: Channel,
    hasNext: Boolean,
    clock: MutableLongState,
    interaction: MutableIntState,
    bannerVisible: MutableState<Boolean>,
    bannerKey: MutableIntState,
    toast: MutableState<String?>,
) = PlayerScreenBottomBar(
    modifier, live, current, next, playlist, index, controller, channel, hasNext, clock, interaction, toast,
) { delta -> zap(playlist, index, interaction, bannerVisible, bannerKey, delta) }

/**
 * Adapts the screen's states to the side panel, with panelTab as its key and panelGroups as the
 * favourites-only flag.
 */
@Composable
internal fun PlayerChannelPanel(
    modifier: Modifier,
    browser: BrowserModel,
    channel: Channel,
    state: AppState,
    source: Source,
    playlist: MutableState<List<Channel>>,
    index: MutableIntState,
    panelCategory: MutableState<Category?>,
    panelGroups: MutableState<Boolean>,
    panelTab: MutableIntState,
    interaction: MutableIntState,
    panelOpen: MutableState<Boolean>,
    rootFocus: FocusRequester,
    bannerVisible: MutableState<Boolean>,
    bannerKey: MutableIntState,
) = PlayerScreenChannelPanel(
    modifier, browser, channel, state, source, playlist, index, panelCategory, panelGroups, panelTab, interaction,
) { list, i, category ->
    // The chosen list replaces the playlist, so zapping then stays in that group.
    playlist.value = list
    // Setting the index after the list ensures the new index is read against the new list.
    index.intValue = i
    panelCategory.value = category
    // Closing returns focus to the root, and the banner then confirms the chosen channel for 3.5
    // s.
    closePanel(panelOpen, panelGroups, rootFocus)
    bannerVisible.value = true
    bannerKey.intValue++
}

/**
 * Passes a one-based number to ZapBanner, which uses it only when the channel has no number of its
 * own.
 */
@Composable
internal fun ChannelBanner(channel: Channel, programme: Programme?, index: MutableIntState) =
    ZapBanner(channel, index.intValue + 1, programme)

/**
 * Bridges the screen's states to PlayerOverlay, passing the live flag so the centre controls are
 * left out for live streams.
 */
@Composable
internal fun AnimatedVisibilityScope.PlayerOverlayControls(
    header: @Composable (Modifier) -> Unit,
    footer: @Composable (Modifier) -> Unit,
    live: Boolean,
    controller: PlayerController,
    status: MutableState<PlayerStatus>,
    toast: MutableState<String?>,
    interaction: MutableIntState,
) {
    // The centre controls are for VOD; the toast text is shown in the overlay.
    val feedback = remember { mutableStateOf("") }
    // Copied on every recomposition, so the overlay always shows the current toast text, or an
    // empty string when there is none.
    feedback.value = toast.value.orEmpty()
    // The live flag becomes centerControlsSuppressed in PlayerOverlay.
    PlayerOverlay(header, footer, live, controller, status, feedback, interaction)
}

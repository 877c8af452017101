package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.ItemType
import fr.brariro.soufflytv.model.StreamRequest
import fr.brariro.soufflytv.player.PlayerController
import fr.brariro.soufflytv.player.PlayerOptions
import fr.brariro.soufflytv.player.PlayerStatus
import fr.brariro.soufflytv.player.VideoPlayer
import fr.brariro.soufflytv.ui.theme.Cm

@Composable
fun PlayerScreen(
    appState: AppState,
    itemId: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    startAtEpisode: String? = null,
) {
    val playerController = remember { PlayerController() }
    val settings = appState.library.settings
    var episodes by remember { mutableStateOf<List<Channel>>(emptyList()) }
    var episodeIndex by remember { mutableIntStateOf(0) }
    var overlayVisible by remember { mutableStateOf(false) }
    var overlayTick by remember { mutableIntStateOf(0) }
    val backFr = LocalFocusRequester.current
    var reconnectAttempts by remember { mutableIntStateOf(0) }
    // Falls back to looking up itemId when no episode list is loaded or episodeIndex is outside
    // it.
    val channel = episodes.getOrElse(episodeIndex) { appState.findChannel(itemId) }
    val isLive = channel?.type == ItemType.LIVE
    var streamRequest by remember { mutableStateOf<StreamRequest?>(null) }
    var playerStatus by remember { mutableStateOf<PlayerStatus>(PlayerStatus.Loading) }
    var retryKey by remember { mutableIntStateOf(0) }
    // With 5 episodes, index 4 has no next episode.
    val hasNextEpisode =
        channel?.type == ItemType.EPISODE && episodeIndex + 1 < episodes.size

    // A live error counts as reconnecting only while fewer than 3 attempts are used; the label
    // shows the next attempt, so 0 attempts reads "1/3".
    val isReconnecting =
        playerStatus is PlayerStatus.Error && isLive && reconnectAttempts < 3

    PlayerEventHandler(
        appState = appState,
        playerController = playerController,
        settings = settings,
        isLive = isLive,
        channel = channel,
        itemId = itemId,
        playerStatus = playerStatus,
        reconnectAttempts = reconnectAttempts,
        episodeIndex = episodeIndex,
        episodes = episodes,
        setEpisodes = { episodes = it },
        setEpisodeIndex = { episodeIndex = it },
        setOverlayVisible = { overlayVisible = it },
        setStreamRequest = { streamRequest = it },
        setPlayerStatus = { playerStatus = it },
        setRetryKey = { retryKey = it },
        setReconnectAttempts = { reconnectAttempts = it },
        retryKey = retryKey,
        overlayTick = overlayTick,
        startAtEpisode = startAtEpisode,
        backFr = backFr,
        onBack = onBack
    )

    Box(
        modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                awaitEachGesture {
                    // requireUnconsumed is false and events are read in the Final pass, so taps
                    // that child controls already handled still show the overlay.
                    awaitFirstDown(false)
                    overlayVisible = true
                    overlayTick++
                    awaitPointerEvent(PointerEventPass.Final)

                    // A further down arriving before every pointer lifts hides the overlay again.
                    var secondDownId: PointerInputChange? = null
                    while (secondDownId == null) {
                        val ev = awaitPointerEvent(PointerEventPass.Final)
                        if (ev.changes.any { it.changedToDown() }) secondDownId = ev.changes.firstOrNull()
                        else if (ev.changes.all { it.changedToUp() }) break
                    }
                    if (secondDownId != null) overlayVisible = false
                }
            }
    ) {
        // --- Player area ---
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // Branch order matters: a live error still within its reconnect budget must match
            // before the general error case, and a live end before the general end card.
            when {
                isReconnecting -> {
                    LoadingBox("Reconnexion… (${reconnectAttempts + 1}/3)")
                }
                playerStatus is PlayerStatus.Error -> {
                    ErrorBox((playerStatus as PlayerStatus.Error).message, {
                        // Resetting the counter lets a later live error go through the 3 reconnect
                        // attempts again.
                        reconnectAttempts = 0
                        retryKey++
                    })
                }
                playerStatus == PlayerStatus.Ended && isLive -> {
                    ErrorBox("Le flux s'est arrêté", {
                        reconnectAttempts = 0
                        retryKey++
                    })
                }
                playerStatus == PlayerStatus.Ended -> {
                    val nextTitle = if (channel?.type == ItemType.EPISODE && hasNextEpisode)
                        episodes[episodeIndex + 1].name else null
                    EndCard(
                        nextTitle,
                        settings.autoNextEpisode,
                        {
                            // The saved position is cleared before the remount so replay starts
                            // from zero.
                            appState.library.setPosition(itemId, 0L)
                            retryKey++
                        },
                        if (hasNextEpisode) {{
                            // Moving the index changes channel, which is derived from
                            // episodes[episodeIndex].
                            episodeIndex++
                        }} else null
                    )
                }
                streamRequest != null -> {
                    // Keying on retryKey disposes and recreates the player, so incrementing it
                    // restarts playback even when streamRequest is unchanged.
                    key(streamRequest, retryKey) {
                        VideoPlayer(
                            request = streamRequest!!,
                            controller = playerController,
                            options = PlayerOptions(
                                isLive = isLive,
                                bufferMs = settings.buffer,
                                autoFrameRate = settings.autoFrameRate,
                            ),
                            modifier = Modifier.fillMaxSize(),
                            onStatus = { playerStatus = it },
                        )
                    }
                }
            }

            // Hidden while reconnecting, so no second indicator appears next to the reconnect
            // label.
            if (playerStatus == PlayerStatus.Loading && !isReconnecting) {
                CircularProgressIndicator(
                    color = Cm.cyan,
                    strokeWidth = 3.dp
                )
            }
        }
    }
}

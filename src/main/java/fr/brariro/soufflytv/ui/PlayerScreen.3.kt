package fr.brariro.soufflytv.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.ItemType
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.isTvBuild
import fr.brariro.soufflytv.player.AspectMode
import fr.brariro.soufflytv.player.PlayerController
import fr.brariro.soufflytv.player.PlayerStatus
import fr.brariro.soufflytv.player.pickAudioTrack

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
    // The index is zero-based and the label one-based, so index 0 in a list of 12 shows "1/12".
    val indexLabel = "${indexState.intValue + 1}/${channelsState.value.size}"
    val status = statusState.value
    val info = messageState.value
    val favorite = appState.library.isFavorite(source.id, channel.id)
    val aspectLabel = aspectState.value.label

    val onBack: () -> Unit = remember(appState) { { appState.back() } }
    val onToggleFavorite: () -> Unit = remember(appState, source, channel) {
        { appState.library.toggleFavorite(source.id, channel) }
    }
    // Keyed on the controller only, since it reads the current aspect state each time it is
    // called.
    val onCycleAspect: () -> Unit = remember(controller) {
        {
            // The state is updated first so the controller and the message both get the new mode
            // and not the old one.
            aspectState.value = aspectState.value.next()
            controller.setAspect(aspectState.value)
            messageState.value = "Format : ${aspectState.value.label}"
        }
    }
    // Pas d'incrustation sur les builds TV.
    val onPictureInPicture: (() -> Unit)? = if (isTvBuild()) null else appState.enterPictureInPicture
    val onToggleFullscreen = appState.toggleFullscreen
    val onChannels: (() -> Unit)? = if (showChannelsButton) {
        remember { { openPanel(false) } }
    } else {
        null
    }
    // Bascule l'audiodescription selon la piste audio actuellement sélectionnée.
    val onAudioDescription: () -> Unit = remember(controller, appState) {
        {
            // No selected track, or a selected track without the flag, counts as off, so the
            // toggle then turns audio description on.
            val wasOn = controller.audioTracks.firstOrNull { it.selected }?.audioDescription == true
            val enable = !wasOn
            // If no matching track is found the audio stays as it is, but the setting is still
            // saved and the message is still shown.
            pickAudioTrack(controller.audioTracks, enable)?.let { controller.selectAudio(it.id) }
            appState.settings.update { it.copy(audioDescription = enable) }
            messageState.value = if (enable) "Audiodescription activée" else "Audiodescription désactivée"
        }
    }
    // Each transport interaction increments the activity counter.
    val onTransportActivity: () -> Unit = remember { { activityState.intValue++ } }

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
    if (isLive) {
        val now = nowState.longValue
        // Zapping needs at least two channels; with one, both directions would return to the same
        // channel.
        val canZap = channelsState.value.size > 1
        val onPrevious: () -> Unit = remember(channelsState, indexState) { { zap(-1) } }
        val onNext: () -> Unit = remember(channelsState, indexState) { { zap(1) } }
        LiveBar(modifier, current, next, now, canZap, onPrevious, onNext)
    } else {
        // Episode navigation is offered only for episodes whose list holds at least two items.
        val episodeNavigation = channel.type == ItemType.EPISODE && channelsState.value.size > 1
        // At index 0 there is no previous item, so going back is not offered.
        val hasPrevious = indexState.intValue > 0
        val onPrevious: () -> Unit = remember(indexState) { { indexState.intValue-- } }
        val onNext: () -> Unit = remember(indexState) { { indexState.intValue++ } }
        val onSeek: (Long) -> Unit = remember(controller) {
            { delta ->
                controller.seekBy(delta)
                // Each seek shows its own label and counts as user activity, like the other
                // transport actions.
                messageState.value = seekLabel(delta)
                activityState.intValue++
            }
        }
        val onTransportActivity: () -> Unit = remember { { activityState.intValue++ } }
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
    val onFavoritesOnly: (Boolean) -> Unit = remember {
        { value ->
            favoritesOnlyState.value = value
            // Bumping the key gives the panel a new value whenever the favourites filter changes,
            // so it does not keep showing the previous filtered list.
            panelKeyState.intValue++
            activityState.intValue++
        }
    }
    // The panel passes the chosen list, index and category straight through to playFromPanel.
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
    ZapBanner(channel, indexState.intValue, programme)
}

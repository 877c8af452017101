package fr.brariro.soufflytv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Section
import fr.brariro.soufflytv.model.StreamRequest
import fr.brariro.soufflytv.platform.playerOverlay
import fr.brariro.soufflytv.player.AspectMode
import fr.brariro.soufflytv.player.PlayerStatus

@Composable
fun PlayerScreen(
    state: AppState,
    openLive: Boolean = false,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    requestRecorder: () -> (() -> Unit)? = { null },
) {
    // Lecteur + télécommande (chaînes). Le zap logiciel bascule ±1 dans la liste.
    var channels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    var channelIndex by remember { mutableIntStateOf(0) }
    var aspectMode by rememberSaveable { mutableStateOf(AspectMode.FIT) }
    var retryKey by remember { mutableIntStateOf(0) }
    var zapKey by remember { mutableIntStateOf(0) }
    var streamRequest by remember { mutableStateOf<StreamRequest?>(null) }
    var status by remember { mutableStateOf<PlayerStatus>(PlayerStatus.Idle) }
    var programmes by remember { mutableStateOf<List<Programme>>(emptyList()) }
    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var message by remember { mutableStateOf<String?>(null) }
    var browserOpen by remember { mutableStateOf(false) }
    var subtitlesEnabled by remember { mutableStateOf(false) }
    var overlayShown by remember { mutableStateOf(false) }
    var overlayKey by remember { mutableIntStateOf(0) }
    var wakeCount by remember { mutableIntStateOf(0) }
    var bannerShown by remember { mutableStateOf(false) }
    var switchCount by remember { mutableIntStateOf(0) }
    var typedDigits by remember { mutableStateOf("") }
    var currentCategory by remember { mutableStateOf<Category?>(null) }
    var panelOpen by remember { mutableStateOf(false) }
    var subPanelOpen by remember { mutableStateOf(false) }
    var subKey by remember { mutableIntStateOf(0) }
    // The back handler is set up once per state, so it reads this updated value to see the current
    // panelOpen.
    val overlayDismissible by rememberUpdatedState(!panelOpen)
    val model = rememberBrowserModel()
    val focusRequester = remember { FocusRequester() }

    // Zap relatif dans la liste courante, en boucle aux extrémités.
    fun zap(delta: Int) {
        val size = channels.size
        // With zero or one channel, zapping does nothing: no banner and no switch count.
        if (size > 1) {
            // Adding size keeps the sum non-negative before the modulo, so stepping back from the
            // first channel wraps to the last (index 0, delta -1, size 5 gives 4). This only holds
            // while delta is no smaller than -size.
            channelIndex = (channelIndex + delta + size) % size
            overlayKey++
            bannerShown = true
            switchCount++
        }
    }

    // Saisie directe du numéro de chaîne : d'abord par numéro déclaré, sinon par position (1-based).
    fun jumpTo(number: Int) {
        // A declared channel number wins over position. With no channel numbered 3, typing 3 picks
        // index 2 if the list has at least three entries; 0 or a too-large number gives the
        // message.
        val target = channels.indexOfFirst { it.number == number }.takeIf { it >= 0 }
            ?: (number - 1).takeIf { it >= 0 && it < channels.size }
        if (target == null) {
            message = "Chaîne $number introuvable"
            return
        }
        // Re-selecting the current channel neither shows the banner nor counts a switch.
        if (target != channelIndex) {
            channelIndex = target
            bannerShown = true
            switchCount++
        }
    }

    fun openPanel(sub: Boolean) {
        panelOpen = true
        subPanelOpen = sub
        overlayShown = false
        bannerShown = false
        subKey++
        overlayKey++
    }

    // Panneau fermé : le focus revient au lecteur.
    fun closePanel() {
        panelOpen = false
        subPanelOpen = false
        // requestFocus throws when the requester is not attached yet, so that failure is ignored.
        runCatching { focusRequester.requestFocus() }
    }

    fun playFromPanel(list: List<Channel>, index: Int, category: Category?) {
        channels = list
        channelIndex = index
        currentCategory = category
        closePanel()
        bannerShown = true
        switchCount++
        // Synchronise le filtre du navigateur Live sur la catégorie jouée.
        if (category != null && model.section == Section.LIVE) {
            // Only reselects when the category differs, so the browser filter is not reset
            // needlessly.
            if (model.selected?.id != category.id) {
                model.select(category)
            }
        }
    }

    // Retour : sous-panneau, puis panneau, puis surcouche ; sinon non consommé.
    DisposableEffect(state) {
        // Returns true when back was consumed here. False lets the caller handle it.
        state.playerBackHandler = {
            if (panelOpen && subPanelOpen) {
                subPanelOpen = false
                subKey++
                true
            } else if (panelOpen) {
                closePanel()
                true
            } else if (playerOverlay && overlayShown && overlayDismissible) {
                overlayShown = false
                runCatching { focusRequester.requestFocus() }
                true
            } else {
                false
            }
        }
        // Cleared on dispose so back is no longer routed to this screen.
        onDispose { state.playerBackHandler = null }
    }

    fun showOverlay(wake: Boolean) {
        overlayShown = true
        overlayKey++
        if (wake) {
            wakeCount++
        }
    }

    var exitPrompt by remember { mutableStateOf(false) }
}

/*
 * Builds the movie detail screen. It shows the channel's own name, plot and logo at once, then
 * swaps in richer info fetched from the provider. Resume point, progress and watched state are
 * read from the library under a "sourceId|channelId" key. Both play buttons go through playMovie,
 * which may zero the stored position before handing the queue to state.play. The layout is a
 * single scrolling column below 600dp and a poster-beside-text row otherwise, with a credits
 * column added from 860dp.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.formatDuration
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.MovieInfo
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.isTvBuild
import fr.brariro.soufflytv.platform.rememberUrlOpener
import fr.brariro.soufflytv.ui.theme.Cm

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/** Lance la lecture ; avec [fromStart], la position enregistrée est d'abord remise à zéro. */
private fun playMovie(
    state: AppState,
    key: String,
    source: Source,
    queue: List<Channel>,
    startIndex: Int,
    fromStart: Boolean,
) {
    // The position is zeroed before state.play is called, so it is already zero when playback
    // starts from this key.
    if (fromStart) state.library.setPosition(key, 0L)
    state.play(source, queue, startIndex)
}

/** Fiche film : backdrop, synopsis et métadonnées. */
@Composable
fun MovieScreen(state: AppState, source: Source, channels: List<Channel>, index: Int) {
    // The index is clamped into range: with 3 channels, index 5 picks item 2 and -1 picks item 0.
    // The list must not be empty, since coerceIn(0, -1) throws.
    val channel = channels[index.coerceIn(0, channels.lastIndex)]
    // The provider is looked up again only when the source changes.
    val provider = remember(source) { state.provider(source) }
    // Keyed on channel.id, so moving to another film resets the info to that channel's basic
    // fields until the fetch below replaces them.
    val info = remember(channel.id) {
        mutableStateOf(MovieInfo(name = channel.name, plot = channel.plot, cover = channel.logo))
    }
    // Starts true for each channel and is cleared only by the effect's finally block.
    val loading = remember(channel.id) { mutableStateOf(true) }
    val isFav = state.library.isFavorite(source.id, channel.id)
    // The same key is used for position, progress, watched and the reset in playMovie.
    val key = source.id + "|" + channel.id
    // A stored position of 30_000 or less counts as no resume point. For example, 25_000 gives
    // null and no resume button, while 90_000 gives both the resume label and the restart button.
    val resume = state.library.position(key)?.takeIf { it > 30_000 }
    val progress = state.library.progress(key)
    val watched = state.library.isWatched(key)
    val openUrl = rememberUrlOpener()
    var trailerOpenFailed by remember { mutableStateOf(false) }

    // Focus du bouton « Lire », maintenu par KeepFocus.
    val playFocus = remember { FocusRequester() }
    val playFocused = remember { mutableStateOf(false) }
    // KeepFocus gets the channel id and a lambda that reads the current focus flag set by the play
    // button below.
    KeepFocus(playFocus, channel.id, focused = { playFocused.value })

    // Re-run per channel id; leaving the composition or changing channel cancels the running
    // fetch.
    LaunchedEffect(channel.id) {
        try {
            info.value = provider.movieInfo(channel)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine actually stops. Any other failure leaves
            // the fallback info in place.
            throw e
        } catch (_: Throwable) {
            // on garde ce qu'on a déjà
        } finally {
            // Runs on success, failure and cancellation, so the loading placeholder text never
            // stays after the fetch ends.
            loading.value = false
        }
    }
    val hasTrailer = info.value.trailer != null

    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    Box(modifier = Modifier.fillMaxSize().background(Cm.background), contentAlignment = Alignment.TopStart) {
        // Falls back to the cover when the fetched info has no backdrop.
        val backdrop = info.value.backdrop ?: info.value.cover
        DetailBackdrop(backdrop)
        Column(modifier = Modifier.fillMaxSize()) {
            // onBack is null on TV builds and bound to state.back elsewhere.
            TopBar(
                title = "Détail du film",
                onBack = if (isTvBuild()) null else state::back,
                eyebrow = "FILM",
            )
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // At 700dp the screen is neither compact nor extraWide: it gets the row layout
                // without the credits column.
                val compact = maxWidth < 600.dp
                val extraWide = maxWidth >= 860.dp
                val pad = if (compact) 16.dp else 32.dp
                // Shared body for both layouts; only the modifier differs (full width in compact
                // mode, weight(1f) in the row).
                val block: @Composable (Modifier) -> Unit = { m ->
                    Column(modifier = m) {
                        Text(info.value.name, color = Cm.text, fontSize = if (compact) 21.sp else 28.sp, fontWeight = FontWeight.Bold, lineHeight = if (compact) 25.sp else 32.sp)
                        Spacer(Modifier.height(10.dp))
                        MetaChips(info.value.meta)
                        Spacer(Modifier.height(12.dp))
                        // A blank plot counts as missing. It shows a loading message while the
                        // fetch runs, otherwise a "no summary" message in muted colour.
                        val plotText = info.value.plot?.takeIf { it.isNotBlank() }
                            ?: if (loading.value) "Chargement du résumé…" else "Pas de résumé pour ce film."
                        Text(
                            plotText,
                            color = if (info.value.plot.isNullOrBlank()) Cm.textMuted else Cm.text,
                            fontSize = if (compact) 14.sp else 15.sp,
                            lineHeight = if (compact) 20.sp else 22.sp,
                            maxLines = if (compact) 10 else 6,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(16.dp))
                        // Progression de lecture (si déjà commencé).
                        if (resume != null && progress != null) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The fraction is truncated, not rounded: 0.456 displays as 45 %.
                                Text("Progression : " + (progress * 100).toInt() + " %", color = Cm.textMuted, fontSize = 13.sp)
                                Spacer(Modifier.width(10.dp))
                                LinearProgressIndicator(progress = { progress }, modifier = Modifier.width(160.dp).height(4.dp), color = Cm.cyan, trackColor = Cm.surfaceHigher)
                                Spacer(Modifier.width(10.dp))
                                Text("arrêté à " + formatDuration(resume), color = Cm.textMuted, fontSize = 13.sp)
                            }
                            Spacer(Modifier.height(12.dp))
                        } else if (watched) {
                            Text("✓ Déjà vu", color = Cm.success, fontSize = 13.sp)
                            Spacer(Modifier.height(12.dp))
                        }
                        // Boutons en colonne.
                        val btnMod = if (compact) Modifier.fillMaxWidth() else Modifier.width(320.dp)
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            val playLabel = if (resume != null) "Continuer la lecture (" + formatDuration(resume) + ")" else "Lire"
                            // The focus flag feeds KeepFocus. Gaining focus scrolls back to the
                            // top so the title stays visible. fromStart = false keeps the saved
                            // position.
                            DetailPrimaryButton(label = playLabel, icon = AppIcons.play, modifier = btnMod.focusRequester(playFocus).onFocusChanged { playFocused.value = it.isFocused; if (it.isFocused) scope.launch { scroll.animateScrollTo(0) } }, onClick = { playMovie(state, key, source, channels, index, fromStart = false) })
                            if (resume != null) {
                                // Offered only when a resume point exists; it resets the position
                                // before playing.
                                DetailButton(label = "↺  Reprendre du début", modifier = btnMod, onClick = { playMovie(state, key, source, channels, index, fromStart = true) })
                            }
                            DetailButton(
                                label = if (isFav) "Dans ma liste" else "Ajouter à ma liste",
                                icon = if (isFav) AppIcons.star else AppIcons.starBorder,
                                iconTint = if (isFav) Cm.cyan else Cm.text,
                                modifier = btnMod,
                                onClick = { state.library.toggleFavorite(source.id, channel) },
                            )
                            // Bande-annonce (si disponible).
                            if (hasTrailer) {
                                // openUrl's result is negated, so a failed open shows the error
                                // text and a later successful open hides it. hasTrailer was
                                // computed from the same info value during this composition.
                                DetailButton(label = "Bande-annonce", icon = AppIcons.play, modifier = btnMod, onClick = { trailerOpenFailed = !openUrl(info.value.trailer!!) })
                            }
                        }
                        if (trailerOpenFailed) {
                            Spacer(Modifier.height(8.dp))
                            Text("Impossible d'ouvrir la bande-annonce : aucune application YouTube ni navigateur sur cet appareil", color = Cm.error, fontSize = 13.sp)
                        }
                    }
                }
                if (compact) {
                    // In compact mode the poster, text and credits all scroll together in one
                    // padded column.
                    Column(modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(pad)) {
                        Row { DetailPoster(info.value.cover, 120.dp, AppIcons.movie) }
                        Spacer(Modifier.height(16.dp))
                        block(Modifier.fillMaxWidth())
                        Spacer(Modifier.height(16.dp))
                        // Always shown in compact mode; the row layout adds it only when extraWide
                        // and a director or cast is present.
                        InfoColumn(info.value.director, info.value.cast, null, Modifier.fillMaxWidth())
                        Spacer(Modifier.height(24.dp))
                    }
                } else {
                    Row(modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = pad, vertical = 16.dp)) {
                        DetailPoster(info.value.cover, 200.dp, AppIcons.movie)
                        Spacer(Modifier.width(28.dp))
                        // The text block takes all width left between the poster and the optional
                        // credits column.
                        block(Modifier.weight(1f))
                        if (extraWide && (info.value.director != null || info.value.cast != null)) {
                            Spacer(Modifier.width(24.dp))
                            InfoColumn(info.value.director, info.value.cast, null, Modifier.width(240.dp))
                        }
                    }
                }
            }
        }
    }
}

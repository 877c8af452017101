/*
 * Builds two live-TV screens in Compose: a mosaic of channels airing something now, grouped by
 * category, and a preview panel that plays one channel beside its guide details. Both read a
 * minute clock from rememberClock and re-read the guide whenever model.epgVersion changes, asking
 * model.provider for the current programme (epgNow), the schedule (epg) and a playable stream
 * (resolve). Mosaic cards start playback through state.play with their row's channels and index.
 * The preview waits out a short delay after each channel change before resolving, and the player's
 * reported status decides whether the placeholder stays over the video.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.model.StreamRequest
import fr.brariro.soufflytv.platform.formatClock
import fr.brariro.soufflytv.platform.nowMillis
import fr.brariro.soufflytv.player.PlayerController
import fr.brariro.soufflytv.player.PlayerOptions
import fr.brariro.soufflytv.player.PlayerStatus
import fr.brariro.soufflytv.player.VideoPlayer
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/** Nombre maximal de catégories affichées. */
private const val NOW_GROUPS = 16
/** Nombre maximal de chaînes par catégorie. */
private const val NOW_ROW = 24
/**
 * Both effects in LivePreview wait this long first, so a channel change within 700 ms restarts
 * them and the earlier wait is cancelled before any stream is resolved or schedule read.
 */
private const val PREVIEW_DELAY_MS = 700L // débounce du zapping vers l'aperçu

/** Tick minute partagé : heure murale rafraîchie chaque minute. */
@Composable
private fun rememberClock(): Long {
    // The initial time is taken once, at first composition, and the state survives recompositions.
    val now = remember { mutableLongStateOf(nowMillis()) }
    // Keyed on Unit, the loop starts once and is cancelled when the caller leaves composition,
    // which is the only way the endless loop ends.
    LaunchedEffect(Unit) {
        while (true) {
            // The tick is not aligned to minute boundaries: first composed at 10:00:40, it
            // refreshes at 10:01:40, so progress and remaining time can lag by up to just under a
            // minute.
            delay(60_000)
            now.longValue = nowMillis()
        }
    }
    // Reading longValue here makes the calling composable recompose on every tick.
    return now.longValue
}

/**
 * « En ce moment » — vue mosaïque : une LIGNE PAR CATÉGORIE de chaînes seules
 * en direct (carte compacte logo + titre de l'émission + barre de progression),
 * chaque ligne défilant horizontalement. Dérivé du guide TV pour la source.
 */
@Composable
fun NowOnPage(state: AppState, source: Source, model: BrowserModel, channels: List<Channel>, modifier: Modifier) {
    val now = rememberClock()
    val epgVersion = model.epgVersion // déclenche la recomposition à l'arrivée du guide
    val categories = model.categories

    // Recomputed only when the channel list, guide version, minute tick or categories change; each
    // recompute calls epgNow once per channel.
    val groups = remember(channels, epgVersion, now, categories) {
        // Maps category id to display position, e.g. categories [a, b] give {a=0, b=1}; ids
        // missing from the list sort last through Int.MAX_VALUE and are labelled "Autres chaînes".
        // With duplicate ids, associate keeps the last index and name.
        val order = categories.withIndex().associate { (idx, c) -> c.id to idx }
        val names = categories.associate { it.id to it.name }
        // Channels with no current programme are dropped before grouping, so a category with
        // nothing on air gets no row. groupBy keeps first-seen order and sortedBy is stable, so
        // unknown categories stay in order of first appearance. Rows are cut to 24 cards and the
        // list to 16 rows, at most 384 cards.
        channels.mapNotNull { c -> model.provider.epgNow(c)?.let { c to it } }
            .groupBy { it.first.categoryId }
            .entries
            .sortedBy { order[it.key] ?: Int.MAX_VALUE }
            .map { (categoryId, list) ->
                (names[categoryId] ?: "Autres chaînes") to list.take(NOW_ROW)
            }
            .take(NOW_GROUPS)
    }

    // An epgVersion of 0 selects the loading message and any other value the no-results message;
    // the early return skips the mosaic entirely.
    if (groups.isEmpty()) {
        EmptyHint(
            if (epgVersion == 0) "Chargement du guide TV…"
            else "Aucune émission en cours trouvée dans le guide TV pour ces chaînes.",
        )
        return
    }

    Column(
        modifier
            .verticalScroll(rememberScrollState())
            .padding(bottom = 16.dp),
    ) {
        // The count shown in each header is pairs.size after truncation, so it never exceeds
        // NOW_ROW.
        groups.forEach { (categoryName, pairs) ->
            // En-tête de catégorie : repère cyan, nom, nombre de chaînes.
            Row(
                Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .width(4.dp)
                        .height(16.dp)
                        .background(Cm.cyan, RoundedCornerShape(2.dp)),
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    categoryName,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = Cm.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                Text(pairs.size.toString(), style = monoLabel, color = Cm.textMuted)
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // La lecture se fait dans la liste des chaînes de cette ligne.
                val groupChannels = pairs.map { it.first }
                // index is the position within groupChannels, so state.play receives only this
                // row's channels, not the whole channel list passed to NowOnPage.
                pairs.forEachIndexed { index, (channel, programme) ->
                    NowCard(channel, programme, now) { state.play(source, groupChannels, index) }
                }
            }
        }
    }
}

/**
 * Carte « maintenant » compacte façon maquette : logo chaîne + nom, titre
 * de l'émission en cours, barre de progression, et horaire + temps restant
 * (MONO).
 */
@Composable
private fun NowCard(channel: Channel, programme: Programme, now: Long, onClick: () -> Unit) {
    // The outer 4 dp padding leaves a gap between cards outside the tinted background, and the
    // inner 12 dp padding insets the content from that background.
    Column(
        Modifier
            .width(236.dp)
            .padding(4.dp)
            .tvClickable(onClick = onClick)
            .background(Cm.surface.copy(alpha = 0.6f), RoundedCornerShape(10.dp))
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ChannelLogo(channel.logo, channel.name, 34.dp)
            Spacer(Modifier.width(10.dp))
            Text(
                channel.name,
                fontSize = 12.sp,
                color = Cm.textMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(10.dp))
        // minLines and maxLines both at 2 keep every card the same height whether the title is
        // short or long.
        Text(
            programme.title,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            color = Cm.text,
            lineHeight = 19.sp,
            maxLines = 2,
            minLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(10.dp))
        // The lambda reads now, which changes on each minute tick, so the bar advances at most
        // once a minute.
        LinearProgressIndicator(
            progress = { programme.progress(now) },
            modifier = Modifier.fillMaxWidth().height(3.dp),
            color = Cm.cyan,
            trackColor = Cm.surfaceHigher,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "${formatClock(programme.start)} – ${formatClock(programme.stop)} · ${remaining(programme, now)}",
            style = monoLabel,
            color = Cm.textMuted,
            maxLines = 1,
        )
    }
}

/** « reste 1 h 05 » / « reste 19 min » depuis l'horloge murale. */
private fun remaining(programme: Programme, now: Long): String {
    // Integer division truncates and negatives clamp to zero: 3,899,000 ms left gives 64 min,
    // 59,999 ms gives 0, and a programme already past its stop also gives 0.
    val mins = ((programme.stop - now) / 60_000L).coerceAtLeast(0L)
    // Minutes are zero-padded past the hour: 65 min gives "reste 1 h 05", 59 min gives "reste 59
    // min".
    return if (mins >= 60) "reste ${mins / 60} h ${(mins % 60).toString().padStart(2, '0')}"
    else "reste $mins min"
}

/**
 * Panneau d'aperçu en direct : vidéo à gauche, panneau d'infos à droite —
 * en-tête de chaîne (no · nom), « MAINTENANT » MONO cyan + titre, barre de
 * progression + temps restant, synopsis, et « ENSUITE ». Changer de chaîne
 * relance la résolution après un court débounce, pour ne pas ouvrir un flux
 * par cran de télécommande.
 */
@Composable
fun LivePreview(state: AppState, model: BrowserModel, channel: Channel, index: Int, modifier: Modifier) {
    val now = rememberClock()
    // A null request means no player is composed; status starts as Loading so the placeholder
    // shows.
    var request by remember { mutableStateOf<StreamRequest?>(null) }
    var status by remember { mutableStateOf<PlayerStatus>(PlayerStatus.Loading) }

    // Émission suivante de la chaîne (ligne « ENSUITE »).
    var nextUp by remember(channel.id) { mutableStateOf<Programme?>(null) }
    // Reading epgVersion here makes the remembered programme below recompute when the guide
    // changes, as well as on channel change and each minute tick; it is null when epgNow finds
    // nothing.
    val epgVersion = model.epgVersion // recalcule le programme en cours à l'arrivée du guide
    // Programme en cours.
    val programme = remember(channel.id, epgVersion, now) { model.provider.epgNow(channel) }

    // Restarts on every channel change, cancelling any pending wait or resolve. Clearing request
    // first removes the previous player from composition at once and brings back the placeholder.
    LaunchedEffect(channel.id) {
        request = null
        status = PlayerStatus.Loading
        delay(PREVIEW_DELAY_MS)
        // Cancellation is rethrown so a channel change is not reported as an error; any other
        // failure sets an Error status and leaves request null, so no player is composed.
        request = try { model.provider.resolve(channel) } catch (e: CancellationException) { throw e } catch (t: Throwable) {
            status = PlayerStatus.Error("Aperçu indisponible"); null
        }
    }
    // ENSUITE : première émission dont le début suit la fin du « maintenant »
    // (ou l'heure actuelle sans « maintenant »).
    LaunchedEffect(channel.id, programme?.stop) {
        // Keyed also on the current programme's stop, so it reruns when epgNow moves to a new
        // programme; nextUp is remembered per channel id, so it is reset to null on channel
        // change.
        delay(PREVIEW_DELAY_MS)
        nextUp = try {
            // With a current programme ending at 21:00, the first entry starting at or after 21:00
            // is taken; with none, the current time is the bound. firstOrNull takes the first
            // match in the order epg returns.
            val after = programme?.stop ?: nowMillis()
            model.provider.epg(channel).firstOrNull { it.start >= after }
        } catch (e: CancellationException) { throw e } catch (t: Throwable) { null }
    }

    Row(modifier.padding(start = 12.dp, end = 16.dp, top = 12.dp, bottom = 6.dp)) {
        // ── Vidéo (gauche) ─────────────────────────────────────────────────────
        Box(
            Modifier
                .fillMaxHeight()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Black)
                .border(1.dp, Cm.outline, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Box draws children in order, so this placeholder sits beneath the player and
            // disappears only once the player reports Playing; an Error status shows its message
            // instead of "Aperçu…".
            if (status != PlayerStatus.Playing) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    ChannelLogo(channel.logo, channel.name, 56.dp)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        (status as? PlayerStatus.Error)?.message ?: "Aperçu…",
                        style = monoLabel,
                        color = Cm.textMuted,
                    )
                }
            }
            // key(req) gives each new request its own composition group, so a fresh
            // PlayerController is remembered per request and the previous player leaves
            // composition. The callback copies the player's status into status.
            request?.let { req ->
                key(req) {
                    val controller = remember { PlayerController() }
                    VideoPlayer(
                        req,
                        controller,
                        PlayerOptions(true, state.settings.value.buffer),
                        Modifier.fillMaxSize(),
                    ) { status = it }
                }
            }
            // Pastille EN DIRECT (MONO, fond rouge).
            Text(
                "EN DIRECT",
                style = monoLabel,
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
                    .background(Color(0xFFE53935), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }

        Spacer(Modifier.width(18.dp))

        // ── Panneau d'infos (droite) ──────────────────────────────────────────
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Top) {
            // En-tête chaîne : no · nom.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Channels without a number show their 1-based position, e.g. index 4 shows "5".
                Text(
                    (channel.number ?: (index + 1)).toString(),
                    style = monoLabel,
                    color = Cm.cyan,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    channel.name,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = Cm.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            if (programme != null) {
                Spacer(Modifier.height(10.dp))
                Text(
                    "MAINTENANT · ${formatClock(programme.start)} – ${formatClock(programme.stop)}",
                    style = monoLabel,
                    color = Cm.cyan,
                )
                Text(
                    programme.title,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Cm.text,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LinearProgressIndicator(
                        progress = { programme.progress(now) },
                        modifier = Modifier.weight(1f).height(3.dp),
                        color = Cm.cyan,
                        trackColor = Cm.surfaceHigher,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(remaining(programme, now), style = monoLabel, color = Cm.textMuted)
                }
                // The description is shown only when it is non-blank, and limited to three lines.
                if (!programme.description.isNullOrBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        programme.description,
                        fontSize = 13.sp,
                        color = Cm.textMuted,
                        lineHeight = 18.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                Spacer(Modifier.height(10.dp))
                Text("Pas de guide TV pour cette chaîne", fontSize = 13.sp, color = Cm.textMuted)
            }

            // nextUp is a delegated property, so it cannot be smart-cast; the !! reads below rely
            // on this null check within the same composition.
            if (nextUp != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "ENSUITE · ${formatClock(nextUp!!.start)}  ${nextUp!!.title}",
                    style = monoLabel,
                    color = Cm.textMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // The weighted spacer takes the remaining height and pushes the hint to the bottom of
            // the panel.
            Spacer(Modifier.weight(1f))
            Text("OK : plein écran", style = monoLabel, color = Cm.textMuted)
        }
    }
}

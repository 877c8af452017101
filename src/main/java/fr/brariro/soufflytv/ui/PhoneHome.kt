package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.formatDuration
import fr.brariro.soufflytv.data.movieMetaLine
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.ItemType
import fr.brariro.soufflytv.model.MovieInfo
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

// ── Hero phone : carrousel des mises en avant ──────────────────────────────
//
// Grand carrousel swipable tout en haut de l'accueil (avec autoplay et points
// de pagination). Chaque diapositive : l'image occupe toute la vignette, avec
// le texte incrusté dessus (titre, méta, boutons au-dessus d'un dégradé). Le
// détail est d'abord lu dans le cache, puis rafraîchi en arrière-plan.

/** Carrousel swipable des « à la une » — cartes image-plein-cadre, texte incrusté. */
@Composable
fun PhoneFeaturedCarousel(
    state: AppState,
    source: Source,
    model: BrowserModel,
    items: List<Channel>,
) {
    // The page count lambda reads items.size each time, so the pager follows the list length.
    val pagerState = rememberPagerState { items.size }

    // Auto-rotation toutes les 8 s (une seule page → pas d'auto-défilement).
    LaunchedEffect(pagerState, items.size) {
        // Returning here also keeps the modulo below from running with zero items. Restarting on a
        // change to items.size resets the 8 s timer.
        if (items.size <= 1) return@LaunchedEffect
        while (true) {
            delay(8_000L)
            // A tick that lands during a user swipe is skipped, and the loop tries again 8 s
            // later.
            if (!pagerState.isScrollInProgress) {
                // Wraps from the last page back to the first: with 5 items, page 4 goes to 0.
                val next = (pagerState.currentPage + 1) % items.size
                pagerState.animateScrollToPage(next)
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each page index stays below the page count, so items[page] stays in range.
        HorizontalPager(
            state = pagerState,
            // Un léger retrait latéral laisse deviner la diapositive suivante.
            contentPadding = PaddingValues(horizontal = 12.dp),
            pageSpacing = 10.dp,
        ) { page ->
            PhoneFeaturedCard(state, source, model, items[page])
        }

        if (items.size > 1) {
            // Points de pagination, discrets, centrés.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Reading currentPage here recomposes the dots as the pager settles. The selected
                // dot is 18 dp wide and the others are 7 dp.
                items.indices.forEach { index ->
                    val selected = index == pagerState.currentPage
                    Box(
                        modifier =
                            Modifier
                                .padding(horizontal = 3.dp)
                                .size(width = if (selected) 18.dp else 7.dp, height = 7.dp)
                                .background(
                                    if (selected) Cm.cyan else Cm.textMuted.copy(alpha = 0.5f),
                                    CircleShape,
                                ),
                    )
                }
            }
        }
    }
}

/**
 * Diapositive du hero : l'image occupe toute la vignette et le contenu (titre,
 * méta, boutons) est incrusté dessus au-dessus d'un dégradé.
 */
@Composable
private fun PhoneFeaturedCard(
    state: AppState,
    source: Source,
    model: BrowserModel,
    channel: Channel,
) {
    // Lecture du cache ; à défaut, une fiche minimale construite à partir de l'élément.
    var info by remember(channel.id) {
        // Keyed on channel.id, so a page that now shows a different channel reads the cache again
        // instead of keeping the previous card's details.
        mutableStateOf(model.cachedDetails(channel)
            ?: MovieInfo(channel.name, channel.plot, channel.logo, meta = movieMetaLine(null, null, null, channel.rating)))
    }
    // Shares the channel.id key, so a new channel starts a fresh refresh and the old one is
    // cancelled.
    LaunchedEffect(channel.id) {
        // Rafraîchissement du détail en arrière-plan ; les erreurs sont ignorées.
        try { info = model.details(channel) } catch (e: CancellationException) { throw e } catch (_: Throwable) {}
    }
    // The same key is read below and reset to 0 by the "Du début" button, so both refer to the
    // same stored position.
    val key = "${source.id}|${channel.id}"
    // A saved position of 30 s or less counts as not started. The buttons then show "Lire" and
    // "Infos" instead of "Continuer" and "↺ Du début".
    val resume = state.library.position(key)?.takeIf { it > 30_000L }

    // Une série ouvre l'écran d'infos au lieu de lancer la lecture.
    val isSeries = channel.type == ItemType.SERIES
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(250.dp)
                .clip(shape)
                .background(Cm.surface)
                .border(1.dp, Cm.cyan.copy(alpha = 0.45f), shape),
    ) {
        // L'image (fond, sinon affiche) remplit toute la vignette.
        (info.backdrop ?: info.cover)?.let { poster ->
            AsyncImage(model = poster, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // Ombrage incrusté (lisibilité du texte) : voile latéral + fondu bas.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0f to Cm.background.copy(alpha = 0.95f),
                    0.55f to Cm.background.copy(alpha = 0.55f),
                    1f to Color.Transparent,
                ),
            ),
        )
        // The top 45 % stays clear, and the rest darkens toward the bottom, where the text column
        // is aligned.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(0.45f to Color.Transparent, 1f to Cm.background.copy(alpha = 0.9f)),
            ),
        )

        Column(
            modifier = Modifier.fillMaxSize().padding(18.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(info.name, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 24.sp, lineHeight = 28.sp, fontWeight = FontWeight.Bold, color = Cm.text)
            Spacer(Modifier.height(8.dp))
            MetaChips(info.meta)
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Button(
                    onClick = { if (isSeries) state.openItem(source, listOf(channel), 0) else state.play(source, listOf(channel), 0) },
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Cm.cyan,
                        contentColor = Cm.onCyan,
                    ),
                ) {
                    Icon(AppIcons.play, null, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(
                        if (isSeries) "Voir" else if (resume != null) "Continuer" else "Lire",
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
                OutlinedButton(
                    onClick = {
                        if (resume != null && !isSeries) { state.library.setPosition(key, 0); state.play(source, listOf(channel), 0) }
                        else state.openItem(source, listOf(channel), 0)
                    },
                    shape = RoundedCornerShape(12.dp),
                ) { Text(if (resume != null && !isSeries) "↺ Du début" else "Infos", maxLines = 1, color = Cm.text) }
            }
        }
    }
}

// ── Card carrousel « Continuer à regarder » (phone) ─────────────────────────
//
// Un en-tête (accent cyan + titre + « Tout voir › »), puis une card : à gauche
// la vignette avec le % lu dans un pill et une fine barre de progression, à
// droite le titre, le type, le temps restant, et deux actions pleine largeur :
// reprendre et recommencer.

/** « 24 min restantes » / « 1 h 05 restantes » à partir de la position sauvée et du ratio lu. */
fun remainingLabel(progress: Float?, position: Long?): String? {
    if (progress == null || position == null || progress <= 0f) return null
    // Estimates the full duration from the watched ratio. For example, a position of 1_800_000 ms
    // with progress 0.25 gives a total of 7_200_000 ms. The guard above prevents a division by
    // zero.
    val total = (position / progress).toLong()
    // That example leaves 5_400_000 ms, which is 90 min. The floor of 1 means a nearly finished
    // item shows "1 min" rather than "0 min", and a progress of 1 or more also lands on 1.
    val minutes = ((total - position) / 60_000L).coerceAtLeast(1)
    // The minutes are padded to two digits: 65 min gives "1 h 05 restantes" and 90 min gives "1 h
    // 30 restantes".
    return if (minutes >= 60) "${minutes / 60} h ${(minutes % 60).toString().padStart(2, '0')} restantes"
    else "$minutes min restantes"
}

/**
 * Une entrée de la rangée « Continuer à regarder » (layout carrousel phone).
 * Tap sur la vignette ou le titre = [onOpen] ; tap sur « Tout voir » = [onSeeAll].
 */
@Composable
fun PhoneContinueCard(
    item: Channel,
    progress: Float?,
    position: Long?,
    onSeeAll: () -> Unit,
    onOpen: () -> Unit,
    onContinue: () -> Unit,
    onRestart: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    // The first padding is the outer margin, outside the background and border. The last padding
    // is the inner spacing.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(12.dp, 12.dp)
                .background(Cm.surface.copy(alpha = 0.85f), shape)
                .border(1.dp, Cm.cyan.copy(alpha = 0.35f), shape)
                .padding(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // ── En-tête : accent + titre + « Tout voir › ─────────────────────
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(4.dp).height(18.dp).background(Cm.cyan, RoundedCornerShape(2.dp)))
            Spacer(Modifier.width(10.dp))
            Text(
                "Continuer à regarder",
                color = Cm.text,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            Text(
                "Tout voir ›",
                color = Cm.cyan,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.tvClickable(onClick = onSeeAll).padding(horizontal = 6.dp, vertical = 4.dp),
            )
        }
        Spacer(Modifier.height(10.dp))

        // ── Vignette (avec % dans un pill + barre cyan) + méta + temps ───
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Box(
                modifier =
                    Modifier
                        .width(150.dp)
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Cm.surfaceHigher)
                        .tvClickable(onClick = onOpen),
            ) {
                ContinueImage(item, Modifier.fillMaxSize())
                // With no progress, neither the percentage pill nor the bar is drawn.
                if (progress != null) {
                    Text(
                        "${(progress * 100).toInt()} %",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier =
                            Modifier
                                .align(Alignment.TopStart)
                                .padding(6.dp)
                                .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(10.dp))
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                    )
                    Box(
                        modifier =
                            Modifier
                                .align(Alignment.BottomStart)
                                .fillMaxWidth()
                                .height(4.dp)
                                .background(Color.Black.copy(alpha = 0.6f)),
                    ) {
                        Box(
                            Modifier
                                .fillMaxWidth(progress)
                                .fillMaxHeight()
                                .background(Cm.cyan),
                        )
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            // The title column uses the same onOpen handler as the thumbnail, so a tap on either
            // one opens the item.
            Column(modifier = Modifier.weight(1f).tvClickable(onClick = onOpen), horizontalAlignment = Alignment.Start) {
                Text(
                    continueTitle(item),
                    color = Cm.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(continueKind(item), color = Cm.cyan, style = monoLabel)
                Spacer(Modifier.height(4.dp))
                remainingLabel(progress, position)?.let { left ->
                    Text(left, color = Cm.textMuted, style = monoLabel)
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        // ── Actions : reprendre (cyan plein) + depuis le début (contour) ─
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = onContinue,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Cm.cyan, contentColor = Cm.onCyan),
                modifier = Modifier.weight(1f),
            ) {
                Icon(AppIcons.play, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                // When the position is known, the label adds the time to resume from. Otherwise it
                // reads just "Continuer".
                val resume = position?.let { "Continuer (${formatDuration(it)})" } ?: "Continuer"
                Text(resume, fontWeight = FontWeight.Bold, maxLines = 1)
            }
            OutlinedButton(
                onClick = onRestart,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.weight(1f),
            ) { Text("↺ Depuis le début", maxLines = 1, color = Cm.text) }
        }
    }
}

/** Titre d'une reprise : la série puis l'épisode, sinon le nom. */
internal fun continueTitle(item: Channel): String =
    item.parentSeries?.let { "${it.name} · ${item.name}" } ?: item.name

/** Sorte d'une reprise, en libellé court. */
internal fun continueKind(item: Channel): String = when (item.type) {
    ItemType.LIVE -> "DIRECT"
    ItemType.MOVIE -> "FILM"
    ItemType.SERIES -> "SÉRIE"
    ItemType.EPISODE -> "ÉPISODE"
}

/** Vignette d'une reprise : son image (ou celle de sa série), son titre en attendant. */
@Composable
internal fun ContinueImage(item: Channel, modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Text(continueTitle(item), Modifier.padding(8.dp), color = Cm.textMuted, fontSize = 12.sp, maxLines = 2)
        (item.logo ?: item.parentSeries?.logo)?.let {
            AsyncImage(it, contentDescription = item.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

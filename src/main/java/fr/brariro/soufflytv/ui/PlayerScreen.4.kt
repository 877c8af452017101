package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.ItemType
import fr.brariro.soufflytv.model.isReplay
import fr.brariro.soufflytv.player.PLAYBACK_SPEEDS
import fr.brariro.soufflytv.player.PlayerController
import fr.brariro.soufflytv.player.PlayerStatus
import fr.brariro.soufflytv.player.TrackOption
import fr.brariro.soufflytv.player.speedLabel
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel

/**
 * Top bar of the player. Buttons appear only when they have something to act on, and several
 * depend on whether this is a live session.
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
        // Lets the caller move focus to the back button through backFocus.
        IconButton(onClick = onBack, modifier = Modifier.focusRequester(backFocus)) {
            Icon(AppIcons.back, "Retour", tint = Cm.text)
        }
        // The logo is fixed at 34.dp so it fits inside the 64.dp bar.
        ChannelLogo(channel.logo, channel.name, 34.dp)
        Spacer(Modifier.width(10.dp))
        // The weight makes the title column take the remaining width, so the buttons keep their
        // size and long names are ellipsized.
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
                    // Order matters. The override takes precedence over status, and Error or Ended
                    // are checked before Playing.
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
            IconButton(onClick = onInfoClick) { Icon(AppIcons.info, "Infos du programme", tint = Cm.text) }
        }
        // Favori : masqué en replay
        if (!isReplay(channel)) {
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
        // The toggle needs both kinds of track, since otherwise there is nothing to switch
        // between.
        if (hasAd && hasNonAd) {
            val selected = controller.audioTracks.firstOrNull { it.selected }
            // With no selected track, selected is null and AD counts as inactive.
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
        val isLiveSession = channel.type == ItemType.LIVE && !isReplay(channel)
        // Outside a live session the audio menu shows even with zero or one track, and an empty
        // list shows emptyText. In a live session it needs at least two tracks.
        val showAudio = controller.audioTracks.size > 1 || !isLiveSession
        if (showAudio) {
            TrackMenu(
                icon = { Icon(AppIcons.audio, "Langue audio", tint = Cm.text) },
                tracks = controller.audioTracks,
                isSubtitles = false,
                onSelect = { id -> if (id != null) controller.selectAudio(id) },
                onDismiss = onMenuDismiss,
                emptyText = "Aucune piste audio détectée",
            )
        }
        // Sous-titres : masqués pour un direct sans aucune piste.
        if (controller.textTracks.isEmpty() && isLiveSession) {
            // direct sans sous-titre : bouton omis
        } else {
            // Outside a live session the subtitle menu stays visible with no tracks, using the
            // muted tint and emptyText. A null id is passed on to selectText, while the audio menu
            // drops it, so audio can never be deselected.
            TrackMenu(
                icon = {
                    Icon(
                        AppIcons.subtitles, "Sous-titres",
                        tint = if (controller.textTracks.isEmpty()) Cm.textMuted else Cm.text,
                    )
                },
                tracks = controller.textTracks,
                isSubtitles = true,
                onSelect = controller::selectText,
                onDismiss = onMenuDismiss,
                emptyText = "Pas de sous-titres dans cette vidéo",
            )
        }
        // Vitesse : hors direct uniquement ; le libellé affiche la vitesse courante.
        if (!isLiveSession) {
            // Each speed's id is its Float text, for example 1.5f becomes "1.5". onSelect parses
            // it back with toFloatOrNull, so ids that don't parse are ignored. The option whose
            // value equals controller.speed is marked selected.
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
                tracks = speedTracks,
                isSubtitles = false,
                onSelect = { id -> id?.toFloatOrNull()?.let(controller::changeSpeed) },
                onDismiss = onMenuDismiss,
            )
        }
        // Format d'image
        IconButton(onClick = onAspectClick) {
            Icon(AppIcons.aspect, "Format d'image : $aspectLabel", tint = Cm.text)
        }
        if (onExtraAction != null) {
            IconButton(onClick = onExtraAction) { Icon(AppIcons.more, null, tint = Cm.text) }
        }
        if (onTrailingAction != null) {
            IconButton(onClick = onTrailingAction) { Icon(AppIcons.close, null, tint = Cm.text) }
        }
    }
}

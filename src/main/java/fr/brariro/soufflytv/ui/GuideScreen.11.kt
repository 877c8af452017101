package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.data.ChannelVariant
import fr.brariro.soufflytv.data.Reminder
import fr.brariro.soufflytv.data.variantFor
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.formatClock
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel

// What the user picked from the guide.
internal sealed interface GuideChoice {
    /**
     * A live pick carries only the variant; a replay pick also carries the programme to replay.
     */
    data class Live(val group: ChannelGroup, val variant: ChannelVariant) : GuideChoice
    data class Replay(val group: ChannelGroup, val programme: Programme, val variant: ChannelVariant) : GuideChoice
    data object Exit : GuideChoice
}

// Programme card: channel header, reminder or replay/live choices, then the close button.
@Composable
private fun programmeActionsContent(
    upcoming: Boolean,
    reminder: Reminder?,
    programme: Programme,
    group: ChannelGroup,
    key: String,
    state: AppState,
    source: Source,
    onDismiss: () -> Unit,
    onLive: (ChannelVariant) -> Unit,
    replays: List<ChannelVariant>,
    onReplay: (ChannelVariant) -> Unit,
    now: Long,
    requester: FocusRequester
) {
    Column(
        modifier = Modifier
            .width(440.dp)
            .background(Cm.surface, RoundedCornerShape(16.dp))
            .border(1.dp, Cm.cyan.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ChannelLogo(group.main.logo, group.name, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(group.name, color = Cm.cyan, maxLines = 1, style = monoLabel)
                Text(
                    programme.title,
                    color = Cm.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // Timing is worked out against the `now` passed in, not read from the clock here.
                Text(programmeTiming(programme, now), color = Cm.textMuted, fontSize = 13.sp, maxLines = 1)
            }
        }
        Spacer(Modifier.height(8.dp))
        // Upcoming programmes get a reminder toggle before the live list. Past programmes with
        // replays list the replays before live. Otherwise only the live list is shown.
        if (upcoming) {
            if (reminder == null) {
                programmeActionsAction(requester, "⏰  Me rappeler à " + formatClock(programme.start), true, true) {
                    // The reminder stores the channel of the variant preferred for this key, not
                    // one the user picks on this card.
                    val variant = variantFor(group, key)
                    state.reminders.add(
                        Reminder(source.id, variant.channel, group.name, programme.title, programme.start, programme.stop)
                    )
                    onDismiss()
                }
            } else {
                programmeActionsAction(requester, "⏰  Annuler le rappel", true) {
                    state.reminders.remove(reminder)
                    onDismiss()
                }
            }
            programmeActionsLabel("BASCULER SUR LA CHAÎNE MAINTENANT")
            programmeActionsQualities(group, key, requester, group.variants, "▶", false, onLive)
        } else if (replays.isNotEmpty()) {
            programmeActionsLabel("REVOIR L'ÉMISSION (REPLAY)")
            programmeActionsQualities(group, key, requester, replays, "⟲", true, onReplay)
            programmeActionsLabel("OU LA CHAÎNE EN DIRECT")
            programmeActionsQualities(group, key, requester, group.variants, "▶", false, onLive)
        } else {
            programmeActionsLabel("REGARDER LA CHAÎNE")
            // When there is no replay and nothing upcoming, the live list sets the replay flag
            // only so each label shows its channel text.
            programmeActionsQualities(group, key, requester, group.variants, "▶", true, onLive)
        }
        Text(
            "Enregistrer sur le NAS : bientôt",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            color = Cm.textMuted,
            fontSize = 12.sp
        )
        // Close is the last action in every branch.
        programmeActionsAction(requester, "Fermer", onClick = onDismiss)
    }
}

@Composable
private fun programmeActionsLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 8.dp),
        color = Cm.textFaint,
        style = monoLabel
    )
}

@Composable
private fun programmeActionsQualities(
    group: ChannelGroup,
    key: String,
    requester: FocusRequester,
    variants: List<ChannelVariant>,
    symbol: String,
    replay: Boolean,
    onSelect: (ChannelVariant) -> Unit
) {
    variants.forEach { variant ->
        val isPreferred = variantFor(group, key).quality == variant.quality
        val label = buildString {
            append(symbol).append("  ").append(variant.quality.uppercase())
            if (isPreferred) append("  (préférée)")
            // The label shows at most the first 42 characters of the channel, or nothing when the
            // channel is null.
            if (replay) append("  · ").append(variant.channel?.take(42).orEmpty())
        }
        val action: () -> Unit = { onSelect(variant) }
        programmeActionsAction(requester, label, isPreferred, false, action)
    }
}

package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.data.ChannelVariant
import fr.brariro.soufflytv.data.isReplayable
import fr.brariro.soufflytv.data.variantFor
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.nowMillis
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel
import kotlinx.coroutines.delay

@Composable
private fun ProgrammeActions(
    state: AppState,
    source: Source,
    group: ChannelGroup,
    programme: Programme,
    onDismiss: () -> Unit,
    onPlay: (ChannelVariant) -> Unit,
    onOpenEpg: (ChannelVariant) -> Unit,
) {
    // Read the clock once so that upcoming, replay and reminder checks all use the same instant.
    val now = nowMillis()
    val upcoming = programme.start > now
    // Replay is offered only for programmes that have already ended. A programme still airing is
    // neither upcoming nor replayable.
    val replayVariants = if (programme.stop <= now)
        group.variants.filter { isReplayable(it.channel, programme, now) } else emptyList()
    // An empty setting becomes null, so variantFor gets no quality preference.
    val preferredQuality = state.settings.value.preferredQuality.takeIf { it.isNotEmpty() }
    val reminder = state.reminders.find(source.id, group.variants.map { it.channel.id }, programme.start)

    val firstFocus = remember { FocusRequester() }
    // The dialog may not be attached yet: retry focusing a few times.
    LaunchedEffect(Unit) {
        // Up to 10 tries, 50 ms apart, about half a second in all. runCatching absorbs the
        // exception thrown while the requester is not yet attached.
        repeat(10) { if (runCatching { firstFocus.requestFocus() }.isSuccess) return@LaunchedEffect; delay(50) }
    }

    AppDialog(onDismiss) {
        Column {
            ProgrammeActionsLabel("gUIDE ANANAS")
            ProgrammeActionsAction(
                firstFocus,
                (if (upcoming) "correspondre dans la page programme" else "ouvrir la page programme"),
                true,
                upcoming,
            ) { onOpenEpg(group.variants.first()) }
            if (replayVariants.isNotEmpty()) {
                ProgrammeActionsLabel("rEPLAY")
                ProgrammeActionsQualities(group, preferredQuality, firstFocus, replayVariants, "► ", true, onPlay)
            }
            // This also covers a programme in progress, because its replay list is always empty.
            if (!upcoming && replayVariants.isEmpty()) {
                ProgrammeActionsLabel("rEPLAY")
                Text("Replay indisponible (hors catch-up ou trop ancien).",
                    color = Cm.textMuted, fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
            }
        }
    }
}

@Composable private fun ProgrammeActionsAction(
    firstFocus: FocusRequester,
    label: String,
    focused: Boolean = false,
    accent: Boolean = false,
    action: () -> Unit,
) {
    Text(
        label,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .then(if (focused) Modifier.focusRequester(firstFocus) else Modifier)
            .tvClickable(onClick = action)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        color = if (accent) Cm.cyan else Cm.text,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Composable private fun ProgrammeActionsLabel(
    label: String,
) {
    Text(
        label,
        modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 2.dp),
        color = Cm.textMuted,
        style = monoLabel,
    )
}

@Composable private fun ProgrammeActionsQualities(
    group: ChannelGroup,
    preferredQuality: String?,
    firstFocus: FocusRequester,
    replayVariants: List<ChannelVariant>,
    preferredLabel: String,
    focusFirst: Boolean,
    action: (ChannelVariant) -> Unit,
) {
    // The best variant is chosen among replayable variants only. A preferred quality without
    // replay cannot be picked.
    val best = variantFor(ChannelGroup(group.key, group.name, replayVariants), preferredQuality)
    replayVariants.forEach { each ->
        val isBest = each == best
        val qLabel = "$preferredLabel  ${each.quality}"
        ProgrammeActionsAction(
            firstFocus,
            qLabel,
            focused = focusFirst && isBest,
            accent = isBest,
            action = { action(each) },
        )
    }
}

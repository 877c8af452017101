package fr.brariro.soufflytv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.data.ChannelVariant
import fr.brariro.soufflytv.data.isReplayable
import fr.brariro.soufflytv.data.replayOf
import fr.brariro.soufflytv.data.variantFor
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.nowMillis

private fun guideChoiceOf(state: MutableState<GuideChoice?>): GuideChoice? = state.value

private fun pendingPairOf(state: MutableState<Pair<ChannelGroup, Programme>?>): Pair<ChannelGroup, Programme>? =
    state.value

private fun guideFlagOf(state: MutableState<Boolean>): Boolean = state.value

internal fun setGuideFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun DisposableEffectScope.enterContentEffect(
    model: BrowserModel,
    requester: FocusRequester,
): DisposableEffectResult {
    model.setEnterContent { requestEnterFocus(this, requester) }
    // Clearing the callback on dispose stops the model from calling a requester that is no longer
    // shown.
    return onDispose { model.setEnterContent(null) }
}

/**
 * A failed focus request returns false instead of throwing.
 */
private fun requestEnterFocus(scope: DisposableEffectScope, requester: FocusRequester): Boolean =
    runCatching { requester.requestFocus() }.isSuccess

// Upcoming programmes, and finished ones with a replayable variant, open the programme picker;
// otherwise the group is played live, or a variant choice is shown when there are several.
internal fun guidePagePlay(
    model: BrowserModel,
    state: AppState,
    source: Source,
    pendingPair: MutableState<Pair<ChannelGroup, Programme>?>,
    guideChoice: MutableState<GuideChoice?>,
    group: ChannelGroup,
    programme: Programme?,
) {
    // indexOf gives -1 when the group is not in the guide lineup; coercing maps that to slot 0.
    val index = model.guideGroups.indexOf(group).coerceAtLeast(0)
    val now = nowMillis()
    if (programme != null) {
        if (programme.start > now) {
            setPendingPair(pendingPair, group to programme)
            return
        }
        // A finished programme counts only when stop is at or before now, and it needs at least
        // one variant that can replay it.
        if (programme.stop <= now && group.variants.any { isReplayable(it.channel, programme, now) }) {
            setPendingPair(pendingPair, group to programme)
            return
        }
    }
    if (programme != null && programme.stop <= now) {
        val replayable = group.variants.filter { isReplayable(it.channel, programme, now) }
        if (replayable.size > 1) {
            setGuideChoice(guideChoice, GuideChoice(group.copy(variants = replayable), index, programme))
            return
        }
        if (replayable.size == 1) {
            state.play(source, listOf(replayOf(replayable.first().channel, programme)), 0)
            return
        }
    }
    if (group.variants.size > 1) {
        setGuideChoice(guideChoice, GuideChoice(group, index, null))
        return
    }
    // This requires the group to have at least one variant, since first() throws on an empty list.
    startGuidePlayback(state, source, model, group.variants.first(), index)
}

private fun onGuideProgrammeClick(
    group: ChannelGroup,
    model: BrowserModel,
    state: AppState,
    source: Source,
    pendingPair: MutableState<Pair<ChannelGroup, Programme>?>,
    guideChoice: MutableState<GuideChoice?>,
    programme: Programme?,
) {
    guidePagePlay(model, state, source, pendingPair, guideChoice, group, programme)
}

private fun onPendingLiveVariant(
    state: AppState,
    source: Source,
    model: BrowserModel,
    group: ChannelGroup,
    pendingPair: MutableState<Pair<ChannelGroup, Programme>?>,
    variant: ChannelVariant,
) {
    // The pending pair is cleared before playback starts, so the picker closes.
    setPendingPair(pendingPair, null)
    // The picked variant's quality is saved as the default, so later lineups resolve to the same
    // quality.
    state.settings.update { it.copy(defaultQuality = variant.quality) }
    startGuidePlayback(state, source, model, variant, model.guideGroups.indexOf(group).coerceAtLeast(0))
}

private fun onPendingReplayVariant(
    state: AppState,
    source: Source,
    programme: Programme,
    pendingPair: MutableState<Pair<ChannelGroup, Programme>?>,
    variant: ChannelVariant,
) {
    setPendingPair(pendingPair, null)
    state.settings.update { it.copy(defaultQuality = variant.quality) }
    state.play(source, listOf(replayOf(variant.channel, programme)), 0)
}

private fun onGuideChoiceVariant(
    state: AppState,
    choice: GuideChoice,
    source: Source,
    model: BrowserModel,
    guideChoice: MutableState<GuideChoice?>,
    variant: ChannelVariant,
) {
    setGuideChoice(guideChoice, null)
    state.settings.update { it.copy(defaultQuality = variant.quality) }
    val programme = choice.programme
    if (programme != null) {
        state.play(source, listOf(replayOf(variant.channel, programme)), 0)
    } else {
        startGuidePlayback(state, source, model, variant, choice.index)
    }
}

// Plays the whole guide lineup: the chosen variant at its index, the other groups in the same quality.
private fun startGuidePlayback(
    state: AppState,
    source: Source,
    model: BrowserModel,
    variant: ChannelVariant,
    index: Int,
) {
    // The slot at index gets the chosen variant, and every other group is resolved by that
    // variant's quality. If the group is missing from guideGroups, the variant takes slot 0.
    val channels = model.guideGroups.mapIndexed { i, group ->
        if (i == index) variant.channel else variantFor(group, variant.quality).channel
    }
    // This keeps the start index inside the list. With 5 groups, index 7 becomes 4. An empty list
    // gives the range 0..0.
    state.play(source, channels, index.coerceIn(0, (channels.size - 1).coerceAtLeast(0)))
}

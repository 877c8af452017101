package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Source
import kotlin.jvm.internal.Lambda

/** Grid cell: one poster per channel, with its focus, open and favorite callbacks. */
private class ItemsIndexedItem(
    private val items: List<Channel>,
    private val model: BrowserModel,
    private val entryId: String?,
    private val entryRequester: FocusRequester,
    private val returnId: String?,
    private val posterFocus: FocusRequester,
    private val state: AppState,
    private val source: Source,
    private val filtered: State<List<Channel>>,
    private val posterFocused: MutableState<Boolean>,
) : Lambda<Unit>(4), Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed1: Int) {
        @Suppress("NAME_SHADOWING") var changed1 = changed1
        sourceInformation(composer, "C579@25929L26:LazyGridDsl.kt#7791vq")
        // Mask 6 holds scope's change state; when neither bit is set, the composer is asked: 4
        // means changed, 2 means unchanged.
        if ((changed1 and 6) == 0) {
            changed1 = changed1 or (if (composer.changed(scope)) 4 else 2)
        }
        // Same scheme for index under mask 0x30: 32 means changed, 16 means unchanged.
        if ((changed1 and 0x30) == 0) {
            changed1 = changed1 or (if (composer.changed(index)) 32 else 16)
        }
        // Masked flags equal to 146 mean scope and index both reported unchanged with bit 0 clear,
        // letting the composer skip the body.
        if (composer.shouldExecute((changed1 and 147) != 146, changed1 and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1229287273,
                    changed1,
                    -1,
                    "androidx.compose.foundation.lazy.grid.itemsIndexed.<anonymous> (LazyGridDsl.kt:579)"
                )
            }
            // index must lie within items or this throws.
            val channel = items[index]
            composer.startReplaceGroup(531748882)
            sourceInformation(
                composer,
                "C*673@31711L34,674@31785L228,679@32057L30,663@31078L1036:BrowserScreen.kt#jj1vx1"
            )
            val favorite = model.isFavorite(channel)
            // Only the tile whose id equals entryId is attached to entryRequester.
            val tag: Modifier =
                Modifier.then(
                    if (channel.id == entryId) Modifier
                        .focusRequester(entryRequester) else Modifier
                )
            val tag2: Modifier =
                if (channel.id == returnId) {
                    // Each branch opens its own group, so the remembered focus listener's slot
                    // exists only in the returnId branch.
                    composer.startReplaceGroup(532097817)
                    sourceInformation(composer, "670@31551L32")
                    val it =
                        Modifier.focusRequester(posterFocus)
                    sourceInformationMarkerStart(
                        composer,
                        -675569339,
                        "CC(remember):BrowserScreen.kt#9igjgp"
                    )
                    val value = composer.rememberedValue()
                    // Composer.Empty means the slot was never filled; the listener is built once
                    // and reused afterwards.
                    val field = if (value === Composer.Empty) {
                        val current =
                            PosterFocusChanged(posterFocused)
                        composer.updateRememberedValue(current)
                        current as (FocusState) -> Unit
                    } else {
                        value as (FocusState) -> Unit
                    }
                    sourceInformationMarkerEnd(composer)
                    val tag = it.onFocusChanged(field)
                    composer.endReplaceGroup()
                    tag
                } else {
                    composer.startReplaceGroup(-675566931)
                    composer.endReplaceGroup()
                    Modifier
                }
            val combined = tag.then(tag2)
            sourceInformationMarkerStart(composer, -675564217, "CC(remember):BrowserScreen.kt#9igjgp")
            // Rebuilt when model, channel or index changes; 32 under mask 0x30 means the caller
            // already reported index changed, so no extra check is made.
            val changed = composer.changedInstance(model) or
                    composer.changedInstance(channel) or
                    ((((changed1 and 0x70) xor 0x30) > 32 && composer.changed(index)) || (changed1 and 0x30) == 32)
            val value2 = composer.rememberedValue()
            val onFocus = if (changed || value2 === Composer.Empty) {
                val current2: () -> Unit = { model.focusPoster(channel, index) }
                composer.updateRememberedValue(current2)
                current2
            } else {
                value2 as () -> Unit
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                -675561655,
                "CC(remember):BrowserScreen.kt#9igjgp"
            )
            val changedInstance = composer.changedInstance(model)
            val changedInstance2 = composer.changedInstance(channel)
            val changed2 = changedInstance or changedInstance2 or
                    ((((changed1 and 0x70) xor 0x30) > 32 && composer.changed(index)) || (changed1 and 0x30) == 32)
            // onClick also captures state, source and filtered, so each is a key; otherwise a
            // stale lambda would keep old values.
            val changed3 = changed2 or composer.changedInstance(state)
            val changed4 = changed3 or composer.changed(source) or composer.changed(filtered)
            val value3 = composer.rememberedValue()
            val onClick = if (changed4 || value3 === Composer.Empty) {
                // Return target and focused poster are recorded before openItem runs.
                val current3: () -> Unit = {
                    model.returnFocusId = channel.id
                    model.focusPoster(channel, index)
                    state.openItem(source, filtered.value, index)
                }
                composer.updateRememberedValue(current3)
                current3
            } else {
                value3 as () -> Unit
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                -675553149,
                "CC(remember):BrowserScreen.kt#9igjgp"
            )
            val changedInstance3 = composer.changedInstance(model)
            val changedInstance4 = composer.changedInstance(channel)
            val value4 = composer.rememberedValue()
            // Captures only model and channel, so an index change keeps the old lambda.
            val onToggleFavorite = if (changedInstance3 or changedInstance4 || value4 === Composer.Empty) {
                val current4: () -> Unit = { model.toggleFavorite(channel) }
                composer.updateRememberedValue(current4)
                current4
            } else {
                value4 as () -> Unit
            }
            sourceInformationMarkerEnd(composer)
            PosterCard(
                channel = channel,
                isFavorite = favorite,
                onFocus = onFocus,
                onClick = onClick,
                onToggleFavorite = onToggleFavorite,
                modifier = combined,
                composer = composer,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed: the previous output of this group is kept.
            composer.skipToGroupEnd()
        }
    }
}

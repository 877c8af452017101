package fr.brariro.soufflytv.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import fr.brariro.soufflytv.data.formatDuration
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.LocalFocusColor
import fr.brariro.soufflytv.ui.theme.monoLabel
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.roundToInt

// Seek bar with position and duration labels. Taps seek at once; drags and keys set a
// preview position that is committed when the drag ends or after a short pause.
@Composable
private fun SeekBar(position: Long, duration: Long, onSeek: (Long) -> Unit, onInteract: () -> Unit) {
    var preview by remember { mutableStateOf<Long?>(null) }
    val seekSource = remember { MutableInteractionSource() }
    // The bar and thumb grow only while the bar has focus, as with D-pad navigation.
    val seeking by seekSource.collectIsFocusedAsState()
    var width by remember { mutableIntStateOf(1) }
    val density = LocalDensity.current
    val thumbSize = if (seeking) 20.dp else 14.dp
    val thumbPx = with(density) { thumbSize.roundToPx() }
    val shownPosition = preview ?: position
    val progress = if (duration > 0L) (shownPosition.toFloat() / duration.toFloat()).coerceIn(0f, 1f) else 0f
    // Each key step is 1% of the duration, but never under 10 s; a 2-hour video (7,200,000 ms)
    // steps 72,000 ms.
    val stepMs = max(10_000L, duration / 100)
    // Lets the effect and the pointer handlers, which restart only on preview or duration, always
    // call the latest onSeek.
    val currentOnSeek by rememberUpdatedState(onSeek)

    // Keyed on preview, so each new preview value cancels the pending delay and restarts it; the
    // seek fires only 900 ms after the last change. Clearing preview relaunches the effect, which
    // then returns at once.
    LaunchedEffect(preview) {
        val pending = preview ?: return@LaunchedEffect
        delay(900)
        currentOnSeek(pending)
        preview = null
    }

    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            formatDuration(shownPosition),
            color = if (preview != null) Cm.cyan else Cm.text,
            style = monoLabel,
            modifier = Modifier.width(64.dp),
        )
        Box(
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .onSizeChanged { width = it.width.coerceAtLeast(1) }
                .onPreviewKeyEvent { event ->
                    if (event.nativeKeyEvent.action != AndroidKeyEvent.ACTION_DOWN || duration <= 0L) return@onPreviewKeyEvent false
                    // Returning true consumes the arrow key so focus stays on the bar; other keys
                    // pass through.
                    val direction = when (event.key) {
                        Key.DirectionLeft -> -1
                        Key.DirectionRight -> 1
                        Key.MediaRewind, Key.MediaSkipBackward -> -1
                        Key.MediaFastForward, Key.MediaSkipForward -> 1
                        else -> return@onPreviewKeyEvent false
                    }
                    // Repeated presses build on the pending preview, not the player position, so
                    // steps add up before the commit.
                    val base = preview ?: shownPosition
                    preview = (base + direction * stepMs).coerceIn(0L, duration)
                    onInteract()
                    true
                }
                .focusable(interactionSource = seekSource)
                .pointerInput(duration) {
                    detectTapGestures { tap ->
                        if (duration <= 0L) return@detectTapGestures
                        // Tap x as a fraction of the bar width: x = 150 of 600 px on a 60,000 ms
                        // video seeks to 15,000 ms.
                        val target = ((tap.x / size.width.toFloat()) * duration.toFloat()).toLong().coerceIn(0L, duration)
                        currentOnSeek(target)
                        onInteract()
                    }
                }
                .pointerInput(duration) {
                    // A drag commits its preview on release, and a cancel drops it unseeked.
                    // Holding still for 900 ms mid-drag also commits through the effect above.
                    detectHorizontalDragGestures(
                        onDragStart = { onInteract() },
                        onDragEnd = {
                            preview?.let(currentOnSeek)
                            preview = null
                        },
                        onDragCancel = { preview = null },
                    ) { change, _ ->
                        if (duration > 0L) {
                            preview = ((change.position.x / size.width.toFloat()) * duration.toFloat())
                                .toLong()
                                .coerceIn(0L, duration)
                            onInteract()
                        }
                    }
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(if (seeking) 8.dp else 4.dp)
                    .background(Cm.outline, RoundedCornerShape(4.dp)),
            )
            Box(
                Modifier
                    .fillMaxWidth(progress)
                    .height(if (seeking) 8.dp else 4.dp)
                    .background(Cm.cyan, RoundedCornerShape(4.dp)),
            )
            // Centers the thumb on the progress point: width 600 px, progress 0.5, thumb 28 px
            // gives x = 286.
            Box(
                Modifier
                    .offset { IntOffset((progress * width - thumbPx / 2f).roundToInt(), 0) }
                    .size(thumbSize)
                    .background(Cm.cyan, CircleShape)
                    .then(if (seeking) Modifier.border(3.dp, LocalFocusColor.current, CircleShape) else Modifier),
            )
        }
        // Shows "--:--" until the duration is known, matching the zero progress above.
        Text(
            if (duration > 0L) formatDuration(duration) else "--:--",
            color = Cm.textMuted,
            style = monoLabel,
            modifier = Modifier
                .width(64.dp)
                .padding(start = 10.dp),
        )
    }
}

package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.brariro.soufflytv.player.PlayerController
import fr.brariro.soufflytv.ui.theme.Cm

@Composable
private fun VodBar(
	modifier: Modifier,
	controller: PlayerController,
	showEpisodeButtons: Boolean,
	canPrevious: Boolean,
	canNext: Boolean,
	onPrevious: () -> Unit,
	onNext: () -> Unit,
	onSeek: (Long) -> Unit,
	onInteract: () -> Unit
) {
	Column(
		modifier = modifier.padding(horizontal = 12.dp, vertical = 6.dp),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start
	) {
		// The bar seeks to an absolute position directly on the controller, while the buttons
		// below pass relative offsets to onSeek.
		SeekBar(controller.positionMs, controller.durationMs, { controller.seekTo(it) }, onInteract)
		Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
			// The row scrolls sideways so every button stays reachable on narrow screens; when it
			// fits, the Box centres it.
			Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
				// Shown only with showEpisodeButtons; canPrevious both disables the button and
				// mutes its tint.
				if (showEpisodeButtons) IconButton(onClick = onPrevious, enabled = canPrevious) { Icon(AppIcons.previous, "Épisode précédent", tint = if (canPrevious) Cm.text else Cm.textMuted) }
				// Seek offsets are relative, in milliseconds
				SeekButton("−10 min", "Reculer de 10 minutes") { onSeek(-10 * 60_000L) }
				SeekButton("−1 min", "Reculer d'une minute") { onSeek(-60_000L) }
				SeekButton("−10 s", "Reculer de 10 secondes") { onSeek(-10_000L) }
				// onInteract runs after the toggle.
				IconButton(onClick = { controller.togglePause(); onInteract() }, modifier = Modifier.padding(horizontal = 6.dp).size(56.dp).background(Cm.cyanGlow, RoundedCornerShape(28.dp))) {
					// Icon and label name the action a tap performs: Pause while playing, Lecture
					// otherwise.
					val vector = if (controller.isPlaying()) AppIcons.pause else AppIcons.play
					val s = if (controller.isPlaying()) "Pause" else "Lecture"
					Icon(vector, s, Modifier.size(32.dp), Cm.cyan)
				}
				SeekButton("+10 s", "Avancer de 10 secondes") { onSeek(10_000L) }
				SeekButton("+1 min", "Avancer d'une minute") { onSeek(60_000L) }
				SeekButton("+10 min", "Avancer de 10 minutes") { onSeek(10 * 60_000L) }
				// Same rule as the previous-episode button, driven by canNext.
				if (showEpisodeButtons) IconButton(onClick = onNext, enabled = canNext) { Icon(AppIcons.next, "Épisode suivant", tint = if (canNext) Cm.text else Cm.textMuted) }
			}
		}
	}
}

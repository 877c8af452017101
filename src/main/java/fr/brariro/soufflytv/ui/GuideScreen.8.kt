package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.data.ChannelVariant
import fr.brariro.soufflytv.data.variantFor
import kotlinx.coroutines.delay

// Dialog that lets the user pick one variant of a channel group; focus goes to the first option.
@Composable
fun QualityChooser(
    group: ChannelGroup,
    preferred: String,
    title: String = "Choisis la qualité",
    onDismiss: () -> Unit,
    onChoose: (ChannelVariant) -> Unit,
) {
    // Keyed on group like the effect below, so a new group gets a fresh requester and a new round
    // of focus tries.
    val first = remember(group) { FocusRequester() }
    // An empty preference is passed to variantFor as null.
    val current = variantFor(group, preferred.takeIf(String::isNotEmpty))
    // Try up to 10 times, 50 ms apart, until the first option accepts the focus request.
    LaunchedEffect(group) {
        repeat(10) {
            // requestFocus throws while the requester is not yet attached to the first button, so
            // runCatching turns that into another try rather than ending the effect with an error.
            if (runCatching { first.requestFocus() }.isSuccess) return@LaunchedEffect
            // If all ten tries fail, the effect stops after about 500 ms and no option gets focus.
            delay(50)
        }
    }
    AppDialog(onDismiss) {
        AppDialogContent(
            title = title,
            body = {
                group.variants.forEachIndexed { index, variant ->
                    val id = "quality:$index"
                    // Only the first variant carries the requester; with no variants, nothing
                    // holds it and every focus try fails.
                    AppButton(
                        onClick = { onChoose(variant) },
                        modifier = Modifier.resin(id).fillMaxWidth()
                            .let { if (index == 0) it.focusRequester(first) else it },
                        focusScale = 1.04f,
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text("${variant.directory} · ${variant.info}", style = AppText.body, color = AppColors.Blanc)
                            // Marks the variant currently resolved from the preference.
                            if (variant == current) Text("✓", color = AppColors.FocusText)
                        }
                    }
                }
            },
            actions = {
                AppButton(
                    onClick = onDismiss,
                    modifier = Modifier.resin("quality:cancel").fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    focusBackground = Color.White.copy(alpha = 0f),
                    focusOutline = 1.dp,
                    focusScale = 1f,
                    pressScale = 1f,
                ) {
                    Text("Annuler", style = AppText.body, color = AppColors.Muet)
                }
            },
        )
    }
}

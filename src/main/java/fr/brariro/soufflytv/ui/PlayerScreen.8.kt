package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel

/**
 * contentDescription gives screen readers a description separate from the visible label.
 */
@Composable
private fun SeekButton(label: String, contentDescription: String, onClick: () -> Unit) {
    // Order matters: the 2.dp padding sits outside tvClickable to space neighbouring buttons,
    // while the later 10.dp by 12.dp padding sits inside and enlarges the clickable area.
    Box(
        modifier = Modifier
            .padding(horizontal = 2.dp)
            .semantics { this.contentDescription = contentDescription }
            .tvClickable(
                shape = RoundedCornerShape(10.dp),
                onClick = onClick
            )
            .padding(horizontal = 10.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(label, style = monoLabel, color = Cm.text, fontSize = 13.sp, maxLines = 1)
    }
}
